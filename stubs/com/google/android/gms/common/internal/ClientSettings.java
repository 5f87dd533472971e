package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' ClientSettings (play-services-basement, not served): the
 * account and scopes a GmsClient connects with.
 */
public final class ClientSettings {
    private final String accountName;

    public ClientSettings(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
