package com.google.android.gms.auth.api;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Stand-in for Google Play services' Auth (play-services-auth 20.7.0, left out of the build: its
 * sign-in API client connects to the Play services app, which Robolectric's device has not, so an
 * auto-managed GoogleApiClient fails at once). Here the sign-in API's client is connected as soon
 * as the GoogleApiClient connects it; the sign-in itself is Play services' screen (GoogleSignInApi).
 */
public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.AbstractClientBuilder<SignInClient, GoogleSignInOptions>() {
                @Override
                public SignInClient buildClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
                                                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new SignInClient(context, looper, settings, callbacks, listener);
                }
            }, new Api.ClientKey<>());
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }

    static final class SignInClient extends GmsClient<IInterface> {
        private final GoogleApiClient.ConnectionCallbacks callbacks;

        SignInClient(Context context, Looper looper, ClientSettings settings,
                     GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, 0, settings, callbacks, listener);
            this.callbacks = callbacks;
        }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            // Reports success and onConnected(null) on the client's looper without binding
            // anything; Play services' client binds to its sign-in service and can fail to
            // connect.
            new Handler(getLooper()).post(() -> {
                progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                callbacks.onConnected(null);
            });
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.auth.api.signin.internal.ISignInService";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return null;
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.auth.api.signin.service.START";
        }
    }
}
