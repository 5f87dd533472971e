package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Sign-In's GoogleSignInApi (play-services-auth 20.7.0, see Auth). The
 * sign-in screen is Play services' own, reached through getSignInIntent; it returns the account
 * the user chose under "googleSignInAccount", and no account when the sign-in failed or was
 * cancelled. Here the host (a test) plays that screen.
 */
public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(data == null ? null : (GoogleSignInAccount) data.getParcelableExtra("googleSignInAccount"));
    }
}
