package com.google.android.play.core.install;

/** Stand-in for Play In-App Update's InstallState: the status of an update being installed. */
public class InstallState {
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
