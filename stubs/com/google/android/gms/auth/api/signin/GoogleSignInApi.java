package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Sign-In's GoogleSignInApi. No Google account service exists here: the
 * device has no Google account unless setDeviceAccount gives it one (a test does that), so a
 * sign-in fails by default. The sign-in screen is the intent from getSignInIntent; a sign-in
 * succeeds when that screen returned data and the device has an account.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static String deviceAccountEmail;

    public static void setDeviceAccount(String email) {
        deviceAccountEmail = email;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage("com.google.android.gms");
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || deviceAccountEmail == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(deviceAccountEmail));
    }
}
