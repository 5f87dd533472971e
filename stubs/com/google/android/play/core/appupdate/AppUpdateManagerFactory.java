package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play In-App Update's AppUpdateManagerFactory. No store is reached: the store's
 * listing is the version code set by setStoreVersionCode (none unless a test sets one), so the
 * answer is "no update" until then. An update is offered when that version is above the
 * installed one; starting the flow downloads it at once, and completing it installs it,
 * each step reported to the registered listeners.
 */
public final class AppUpdateManagerFactory {
    private static int storeVersionCode;

    private AppUpdateManagerFactory() {
    }

    /** Sets the version code the store offers; 0 means the store offers nothing. */
    public static void setStoreVersionCode(int versionCode) {
        storeVersionCode = versionCode;
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
            private int installStatus = InstallStatus.UNKNOWN;

            private long installedVersionCode() {
                try {
                    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                } catch (PackageManager.NameNotFoundException e) {
                    return 0;
                }
            }

            private void report(int status) {
                installStatus = status;
                for (InstallStateUpdatedListener l : new ArrayList<>(listeners)) {
                    l.onStateUpdate(new InstallState(status));
                }
            }

            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                boolean available = storeVersionCode > installedVersionCode() && installStatus != InstallStatus.INSTALLED;
                return Tasks.forResult(new AppUpdateInfo(available ? storeVersionCode : 0,
                        available ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE, installStatus));
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
                if (info == null || !info.isUpdateTypeAllowed(appUpdateType)) {
                    return false;
                }
                report(InstallStatus.DOWNLOADING);
                report(InstallStatus.DOWNLOADED);
                return true;
            }

            @Override
            public Task<Void> completeUpdate() {
                if (installStatus != InstallStatus.DOWNLOADED) {
                    return Tasks.forException(new IllegalStateException("no downloaded update"));
                }
                report(InstallStatus.INSTALLED);
                return Tasks.forResult(null);
            }

            @Override
            public void registerListener(InstallStateUpdatedListener listener) {
                listeners.add(listener);
            }

            @Override
            public void unregisterListener(InstallStateUpdatedListener listener) {
                listeners.remove(listener);
            }
        };
    }
}
