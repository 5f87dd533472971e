package com.elvonia.core.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvonia.iTutor2.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's Google sign-in: refused without an account on the device, the email with one. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginActivityTest {

    @After
    public void noAccount() {
        GoogleSignInApi.setDeviceAccount(null);
    }

    private String signIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        return shadowOf(main.getWebview()).getLastLoadedUrl();
    }

    @Test
    public void signInFailsWithoutAnAccount() {
        assertEquals("javascript:onSocialLoginFailed('Login cancelled')", signIn());
    }

    @Test
    public void signInGivesTheAccountsEmail() {
        GoogleSignInApi.setDeviceAccount("learner@example.com");

        assertEquals("javascript:onSocialLoginSuccess(\"learner@example.com\")", signIn());
    }
}
