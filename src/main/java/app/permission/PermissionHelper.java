/*
 * Asks the user for runtime permissions on an activity, either with the system dialog or after a
 * custom explanation dialog. requestPermissions builds a permission list from the SDK level and
 * the "custom_permission" config value, appends it as one group to the static permissionGroups
 * list, then passes every stored group to requestGroup. requestGroup acts on the first permission
 * in a group that is not yet granted and sends one request for the whole group. The phone helpers
 * instead build one-permission groups with dialog text, title and icon, so they can reach the
 * custom dialog.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvonia.core.CoreApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.common.DrawableRes;
import app.common.StringResources;
import app.config.AppConfig;
import app.dialogs.PermissionRequestDialog;

public abstract class PermissionHelper {


    /**
     * Gains one group per buildPermissionGroups call and is not cleared in this class, so a second
     * requestPermissions call walks the earlier group again as well.
     */
    private static List permissionGroups = new ArrayList();
    private static final List pendingGroups = new ArrayList();


    public static void buildPermissionGroups() {
        try {
            // If this value is null the contains calls below throw; the catch prints the trace and
            // no group is added.
            String str = AppConfig.getInstance().getValue("custom_permission");
            List asList = new ArrayList();
            // From SDK 34 only notifications are always asked; camera and microphone join when the
            // config text contains their full names, matched as substrings. Example: a value
            // holding only the CAMERA name on SDK 34 gives [POST_NOTIFICATIONS, CAMERA].
            if (Build.VERSION.SDK_INT >= 34) {
                asList.add("android.permission.POST_NOTIFICATIONS");
                if (str.contains("android.permission.CAMERA")) {
                    asList.add("android.permission.CAMERA");
                }
                if (str.contains("android.permission.RECORD_AUDIO")) {
                    asList.add("android.permission.RECORD_AUDIO");
                }
            } else if (Build.VERSION.SDK_INT > 32) {
                asList.add("android.permission.POST_NOTIFICATIONS");
                asList.add("android.permission.READ_EXTERNAL_STORAGE");
                if (str.contains("android.permission.CAMERA")) {
                    asList.add("android.permission.CAMERA");
                }
                if (str.contains("android.permission.RECORD_AUDIO")) {
                    asList.add("android.permission.RECORD_AUDIO");
                }
            } else {
                // SDK 32 and below ask for both storage permissions and no notification
                // permission.
                asList.add("android.permission.WRITE_EXTERNAL_STORAGE");
                asList.add("android.permission.READ_EXTERNAL_STORAGE");
                if (str.contains("android.permission.CAMERA")) {
                    asList.add("android.permission.CAMERA");
                }
                if (str.contains("android.permission.RECORD_AUDIO")) {
                    asList.add("android.permission.RECORD_AUDIO");
                }
            }
            // The group has no description or icon, so requestGroup sends it straight to the
            // system dialog and never to the custom one.
            permissionGroups.add(new PermissionGroup((String[]) asList.toArray(new String[asList.size()])));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the activity held by CoreApplication has the permission at the moment
     * of the call.
     */
    public static boolean isPermissionGranted(String permission) {
        Activity mContext = CoreApplication.getActivity();
        if (mContext.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED) {
            new StringBuilder().append(permission).append(" Permission is granted");
            return true;
        }
        new StringBuilder().append(permission).append(" Permission is revoked");
        return false;
    }

    /**
     * Sends one request for all the group's permissions with code i (Android drops a request
     * made while another is still pending).
     */
    private static void requestEachPermission(PermissionGroup group, Activity activity, int i) {
        ActivityCompat.requestPermissions(activity, group.getPermissions(), i);
    }

    /**
     * Wraps GET_ACCOUNTS with the phone title, request text and icon, so requestGroup may show the
     * custom dialog before the system one; the request code is 1.
     */
    public static void requestPhonePermission() {
        Context activity = CoreApplication.getActivity();
        PermissionGroup permissionGroup = new PermissionGroup(activity.getResources().getString(StringResources.phone_permission),
                activity.getResources().getString(StringResources.phone_permission_request_text), DrawableRes.phone,
                new String[]{"android.permission.GET_ACCOUNTS"});
        requestGroup(CoreApplication.getActivity(), permissionGroup, 1);
    }

    /**
     * Adds a group built from SDK level and config, then requests every stored group with code 1;
     * any exception here is only printed.
     */
    public static void requestPermissions(Activity activity) {
        try {
            new StringBuilder().append("requestPermission ").append(activity.getResources().getConfiguration().locale);
            buildPermissionGroups();
            requestGroups(activity, permissionGroups, 1);

        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
    }

    private static void requestGroups(Activity activity, List list, int i) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            requestGroup(activity, (PermissionGroup) it.next(), i);
        }
    }

    /**
     * Scans the permissions in array order and acts on the first one not granted (a result other
     * than PERMISSION_GRANTED, which is 0); the group is then handled once and the method returns,
     * so a fully granted group does nothing. Example: a group [CAMERA, RECORD_AUDIO] with only
     * CAMERA granted acts on RECORD_AUDIO but still requests both.
     */
    private static void requestGroup(Activity activity, final PermissionGroup group, final int i) {
        for (String str : group.getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, str) != 0) {
                // The rationale is checked for the group's first permission, whichever one was
                // found missing; when it is true the method returns with no request and no dialog.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, group.getPermissions()[0])) {
                    return;
                }
                boolean hasDialogContent = group.getDescription() != null && group.getIcon() != 0;
                if (!hasDialogContent) {
                    // Groups without description or icon go to the system dialog with the caller's
                    // code i.
                    ActivityCompat.requestPermissions(activity, group.getPermissions(), i);
                    return;
                }
                // Any setting other than "false", in any letter case, leads on to the custom
                // dialog; this branch sends code 1 whatever i the caller gave.
                if (AppConfig.getInstance().getValue("show_custom_permission_dailog").equalsIgnoreCase("false")) {
                    // Custom dialog is disabled: ask for the permissions with the system dialog
                    ActivityCompat.requestPermissions(activity, group.getPermissions(), 1);
                    return;
                }
                PermissionRequestDialog permissionRequestDialog = new PermissionRequestDialog(activity, group);
                // Nothing is requested until the dialog calls this listener; then the whole group
                // is requested with the caller's code i.
                permissionRequestDialog.setListener(() -> requestEachPermission(group, activity, i));
                permissionRequestDialog.show();
                return;
            }
        }
    }

    /**
     * Requests one permission with code 1, with no grant check or dialog; any exception is
     * dropped.
     */
    public static void requestSinglePermission(String permission) {
        try {
            ActivityCompat.requestPermissions(CoreApplication.getActivity(),
                    new String[]{permission},
                    1);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Works like requestSinglePermission but with the caller's code, so onRequestPermissionsResult
     * can tell which request came back.
     */
    public static void requestSinglePermissionWithCode(String permission, int requestCode) {
        try {
            ActivityCompat.requestPermissions(CoreApplication.getActivity(),
                    new String[]{permission},
                    requestCode);
        } catch (Exception e) {
            e.getMessage();
        }
    }


    /**
     * Same pattern as requestPhonePermission for CALL_PHONE, reusing the phone title, request text
     * and icon.
     */
    public static void requestCallPhonePermission() {
        Context activity = CoreApplication.getActivity();
        PermissionGroup permissionGroup = new PermissionGroup(activity.getResources().getString(StringResources.phone_permission),
                activity.getResources().getString(StringResources.phone_permission_request_text), DrawableRes.phone,
                new String[]{"android.permission.CALL_PHONE"});
        requestGroup(CoreApplication.getActivity(), permissionGroup, 1);
    }


}
