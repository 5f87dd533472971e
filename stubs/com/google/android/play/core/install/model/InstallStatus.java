package com.google.android.play.core.install.model;

/** Stand-in for Play In-App Update's InstallStatus codes. */
public final class InstallStatus {
    public static final int UNKNOWN = 0;
    public static final int DOWNLOADING = 2;
    public static final int INSTALLED = 4;
    public static final int DOWNLOADED = 11;

    private InstallStatus() {
    }
}
