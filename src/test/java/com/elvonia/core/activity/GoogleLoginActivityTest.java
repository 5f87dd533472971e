/*
 * Drives GoogleLoginActivity through the Play services sign-in round trip without the real sign-in
 * screen. signIn builds MainActivity first, because its web view receives the outcome, and then
 * starts the login activity. It takes the sign-in request launched with request code 9001 and
 * answers it with the given intent. An intent without an account makes the page's failure callback
 * run with a cancellation message. An intent carrying a GoogleSignInAccount under the
 * googleSignInAccount extra yields the success callback with the account's email as a
 * double-quoted string.
 */
package com.elvonia.core.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.elvonia.iTutor2.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's Google sign-in: refused when Play services' sign-in screen returns no account, the email with one. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginActivityTest {

    private String signIn(Intent answer) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, answer);
        return shadowOf(main.getWebview()).getLastLoadedUrl();
    }

    @Test
    public void signInFailsWithoutAnAccount() {
        assertEquals("javascript:onSocialLoginFailed('Login cancelled')", signIn(new Intent()));
    }

    @Test
    public void signInGivesTheAccountsEmail() {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("learner@example.com", "com.google"));

        assertEquals("javascript:onSocialLoginSuccess(\"learner@example.com\")", signIn(new Intent().putExtra("googleSignInAccount", account)));
    }
}
