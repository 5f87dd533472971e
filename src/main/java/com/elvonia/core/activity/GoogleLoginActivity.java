/*
 * Runs a Google sign-in that requests the account's email and reports the outcome to the page in
 * the BrowserShell WebView. onStart launches the sign-in intent once, onActivityResult reads the
 * result for the matching request code, and handleSignInResult calls onSocialLoginSuccess with the
 * email or onSocialLoginFailed in that page before finishing. A connection failure of the
 * auto-managed API client, or any other request code, also ends with onSocialLoginFailed. The
 * layout's sign-in button can start the flow again by hand.
 */
package com.elvonia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.BrowserShell;

import app.common.IdRes;
import app.common.LayoutRes;
import app.support.LocaleHelper;

import org.json.JSONObject;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleLoginActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /**
     * Client used to interact with Google APIs.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Set when onStart first launches sign-in, so later onStart calls, such as on return from the
     * sign-in screen, do not launch it again.
     */
    private boolean signInLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.google_login_activity);

        //  set activity Locale
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());

        // set the click listener for the sign-in Button
        findViewById(IdRes.sign_in_button).setOnClickListener(this);

        // configure the sign-in options
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail().build();

        // build the API client used to start the sign-in requests
        googleApiClient =
                new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                        .build();

        // customize the SignInButton
        SignInButton button = (SignInButton) findViewById(IdRes.sign_in_button);
        button.setSize(SignInButton.SIZE_STANDARD);
        // The button takes its scopes from the same options the client was built with, so both ask
        // for the same access.
        button.setScopes(signInOptions.getScopeArray());
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        ((BrowserShell) BrowserShell.getBorwserShellActivity())
                .getWebview()
                .loadUrl("javascript:onSocialLoginFailed('Login Failed')");
        finish();
        new StringBuilder().append("onConnectionFailed:").append(connectionResult);
    }

    // Method to initiate the sign-in process
    private void signIn() {
        // The result comes back to onActivityResult under request code 9001, the value checked
        // there; the two must stay equal.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 9001);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Limits the automatic launch to one per activity instance.
        if (!signInLaunched) {
            signInLaunched = true;
            signIn();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder().append("onActivityResult.  ").append(requestCode).append(" resCode ").append(resultCode);

        // Check if the request code is from the sign-in flow
        if (requestCode == 9001) {
            // read the sign-in result from the returned data
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            // any other request code is reported as a failed login
            ((BrowserShell) BrowserShell.getBorwserShellActivity())
                    .getWebview()
                    .loadUrl("javascript:onSocialLoginFailed('Login Failed')");
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks bypass the signInLaunched guard, so each one starts another sign-in intent.
        if (view.getId() == IdRes.sign_in_button) {
            signIn();
        }
    }

    /**
     * On success the email goes to onSocialLoginSuccess; JSONObject.quote wraps it in double
     * quotes and escapes characters such as quotes and backslashes, so a value holding a double
     * quote becomes backslash-quote inside one string argument. Any unsuccessful result, a
     * cancelled sign-in included, calls onSocialLoginFailed with 'Login cancelled'. Both paths
     * finish the activity.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        new StringBuilder().append("handleSignInResult:").append(result.isSuccess());
        new StringBuilder().append("handleSignInResult:").append(result.isSuccess());

        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            new StringBuilder().append("acct.getEmail():").append(acct.getEmail());
            ((BrowserShell) BrowserShell.getBorwserShellActivity())
                    .getWebview()
                    .loadUrl(
                            "javascript:onSocialLoginSuccess(" + JSONObject.quote(acct.getEmail()) + ")");
            finish();
        } else {
            ((BrowserShell) BrowserShell.getBorwserShellActivity())
                    .getWebview()
                    .loadUrl(
                            "javascript:onSocialLoginFailed('Login cancelled')");
            finish();
        }
    }
}
