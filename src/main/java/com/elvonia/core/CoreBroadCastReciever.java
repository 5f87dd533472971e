/*
 * Receives system broadcasts and does their work off the main thread in an AsyncTask: the action
 * is recorded, the bootstrap layer is initialized, and the intent is passed in turn to the
 * media-mount relaunch, the connectivity handler and the screen-event handler. A connectivity
 * change is checked against the device's networks and an internet probe. The result is reported to
 * the visible web page by calling onInternetAvailable() or onInternetNotAvailable() in JavaScript
 * on the UI thread. Which WebView gets the call depends on the top activity's short class name and
 * on whether the web fragment is shown.
 */
package com.elvonia.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.WebView;

import com.elvonia.core.activity.WebViewActivity;
import com.elvonia.core.services.InternetStateService;
import com.elvonia.core.webshell.BrowserShell;

import java.util.List;

import app.LogHolder;

import app.webshell.WebViewFragment;

import app.config.AppConfig;

import app.bootstrap.BootstrapManager;

public class CoreBroadCastReciever extends BroadCastReciever {

    /**
     * Last action taken up by a task, shared by all receivers; empty until the first broadcast
     * arrives while a logger is present. relaunchOnMediaMounted reads it instead of its own
     * intent.
     */
    static String currentAction = "";

    @Override
    public void onReceive(Context context, Intent intent) {

            // The receiver returns as soon as the task is queued, because processing can sleep for
            // a second and query several system services.
            BroadcastWorkTask task = new BroadcastWorkTask(context, intent);
            task.execute();
    }

    /**
     * Static bridge that lets the inner task reach the instance-only screen handler of the
     * receiver that created it.
     */
    static void dispatchReceive(CoreBroadCastReciever reciever, Context context, Intent intent) {
        reciever.handleScreenEvent(context, intent);
    }

    /**
     * Non-static inner class, so it can hand its enclosing receiver, CoreBroadCastReciever.this,
     * to dispatchReceive.
     */
    public class BroadcastWorkTask extends AsyncTask<String, Integer, String> {
        Context context;
        Intent intent;

        BroadcastWorkTask(Context pContext , Intent pIntent) {
            context = pContext;
            intent = pIntent;
        }

        @Override
        protected String doInBackground(String... strings) {
            return processBroadcast(strings);
        }

        /**
         * Does nothing unless a logger is registered, since the connectivity step reads device
         * info through LogHolder. Any exception from the steps, such as a MEDIA_MOUNTED intent
         * with no data, is printed and swallowed. The result is an empty string in every case.
         */
        protected String processBroadcast(String... strings) {

            try{
                 BootstrapManager bootstrapManager = null;
                 if( LogHolder.getLogger()!=null){

                     // Must be stored before relaunchOnMediaMounted runs, because that method
                     // checks currentAction rather than its intent argument.
                     currentAction = intent.getAction();

                     bootstrapManager = BootstrapManager.getInstance();
                     bootstrapManager.initialize(context);

                     if(isAppInForeground(context)){
                         relaunchOnMediaMounted(context, intent);
                     }

                     // Every action goes through both the connectivity and the screen handler;
                     // each ignores actions it does not handle.
                     handleConnectivityAction(context, intent);

                     dispatchReceive(CoreBroadCastReciever.this, context, intent);

                 }

             }catch(Exception e){
                e.printStackTrace();
              }

            return "";
         }
    }

    /**
     * Treats the app as in the foreground when the first entry of getRunningAppProcesses has a
     * process name equal, ignoring case, to the package name. A null manager, a null or empty
     * list, or an empty name all give false.
     */
    static boolean isAppInForeground(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String appProcessInfoProcessName = "";
        if (mActivityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = mActivityManager.getRunningAppProcesses();
            if (runningAppProcessInfos != null && runningAppProcessInfos.size() > 0) {
                ActivityManager.RunningAppProcessInfo myProcess = mActivityManager.getRunningAppProcesses().get(0);
                appProcessInfoProcessName = myProcess.processName;
            }
        }

        return (appProcessInfoProcessName != null && appProcessInfoProcessName.length() > 0 && context.getPackageName().equalsIgnoreCase(appProcessInfoProcessName));
    }

    static void handleConnectivityAction(Context context, Intent intent) {
        handleConnectivityChange(context, intent);
    }

    /**
     * Acts only on CONNECTIVITY_CHANGE and WIFI_STATE_CHANGED, and only while the app is in the
     * foreground. If some network reports connected and InternetStateService confirms internet, it
     * stores the private IP under "privateip" in AppConfig, starts the background service and
     * sends the available callback. Every other outcome sends the unavailable callback.
     */
    private static void handleConnectivityChange(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") || 
            action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            
            if (!isAppInForeground(context)) {
                return;
            }
            
            // short pause before checking the connection state
            try {
                // Blocks the AsyncTask thread for one second so the network state can settle after
                // the broadcast; an interrupt only cuts the wait short.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            boolean isNetworkConnected = isNetworkConnected(context);

            if (isNetworkConnected) {
                if (InternetStateService.isInternetAvailable()) {
                    String myInternalIpAddress = LogHolder.getLogger().getDeviceInfo().getPrivateIp();
                    AppConfig.getInstance().putValue("privateip", myInternalIpAddress);

                    BootstrapManager.getInstance().startBackgroundService();

                    dispatchInternetAvailable(context);
                } else {
                    dispatchInternetUnavailable(context);
                }
            } else {
                dispatchInternetUnavailable(context);
            }
        } else {
             new StringBuilder().append("Action not relevant for connectivity: ").append(action);
        }
    }

    /**
     * Only USER_PRESENT, which is sent on unlock, reaches the page: it calls onScreenLocked() on
     * the BrowserShell WebView through runOnUiThread, since WebView calls must run on the UI
     * thread. A null action or a missing BrowserShell throws, and the exception is caught here.
     */
    private void handleScreenEvent(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                isScreenLocked(context);

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                isScreenLocked(context);

            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

                isScreenLocked(context);

                BrowserShell browserShell = (BrowserShell)BrowserShell.getBorwserShellActivity();
                browserShell.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView webView = ((BrowserShell)BrowserShell.getBorwserShellActivity()).getWebview();
                        webView.loadUrl("javascript:onScreenLocked()");
                    }
                });

            }

        } catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Reports locked when the keyguard restricts input. Otherwise it asks PowerManager, so a
     * screen that is off but not yet keyguarded also counts as locked.
     */
    public static boolean isScreenLocked(Context context) {
        boolean locked;

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        locked = keyguardManager.inKeyguardRestrictedInputMode();

        if (!locked) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            locked = !pm.isInteractive();
        }

        return locked;
    }

    /**
     * Returns true as soon as any network's NetworkInfo reports connected. A null manager or an
     * empty network list gives false.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used when WebViewActivity is on top; does nothing while that activity has no WebView.
     */
    private static void notifyWebViewInternetAvailable() {
        WebView webView = WebViewActivity.getWebView();
        if (webView != null) {
            webView.loadUrl("javascript:onInternetAvailable()");
        }
    }

    /**
     * Prefers the fragment's WebView when the fragment is attached and not hidden. Otherwise it
     * falls back to the BrowserShell activity's WebView, and skips the call when neither exists.
     */
    private static void notifyActivityInternetAvailable() {
        WebViewFragment webViewFragment = WebViewFragment.getInstance();
        if (webViewFragment != null && webViewFragment.isAdded() && !webViewFragment.isHidden()) {
            WebView webView = webViewFragment.webFragment;
            if (webView != null) {
                webView.loadUrl("javascript:onInternetAvailable()");
            }
        } else {
            
            BrowserShell browserShell = (BrowserShell)BrowserShell.getBorwserShellActivity();
                 if (browserShell != null) {
                         WebView webView = browserShell.getWebview();
                         if (webView != null) {
                         webView.loadUrl("javascript:onInternetAvailable()");
                        }
                 }
            
        }

    }

    private static void notifyWebViewInternetUnavailable() {
        WebView webView = WebViewActivity.getWebView();
        if (webView != null) {
            webView.loadUrl("javascript:onInternetNotAvailable()");
        }
    }

    /**
     * Picks its target the same way as notifyActivityInternetAvailable: the visible fragment
     * first, then BrowserShell.
     */
    private static void notifyActivityInternetUnavailable() {
        WebViewFragment webViewFragment = WebViewFragment.getInstance();
        if (webViewFragment!=null && webViewFragment.isAdded() && !webViewFragment.isHidden()) {
            WebView webView = webViewFragment.webFragment;
            if (webView != null) {
                webView.loadUrl("javascript:onInternetNotAvailable()");
            }
        } else {
            BrowserShell browserShell = (BrowserShell)BrowserShell.getBorwserShellActivity();
            if (browserShell != null ) {
                WebView webView = browserShell.getWebview();
                if (webView != null) {
                    webView.loadUrl("javascript:onInternetNotAvailable()");
                }
            }
        }

    }

    public static void relaunchOnMediaMounted(Context context, Intent intent) {
    	//this help to get app relaunched as media(SdCard) is available.
    	if (currentAction.equals("android.intent.action.MEDIA_MOUNTED")) {
        	 String packageName = context.getPackageName();
             Intent intent1 = new Intent(packageName);
             intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             intent1.setComponent(ComponentName.unflattenFromString(packageName + "/" + packageName+".MainActivity"));
             intent1.setAction(Intent.ACTION_MAIN);
             intent1.addCategory(Intent.CATEGORY_LAUNCHER);
             Bundle bundle = new Bundle();
             bundle.putString("SDCARDPATH", intent.getData().toString().replace("file://", ""));
             intent1.putExtras(bundle);
             context.startActivity(intent1);
    	}      	
    }

    /**
     * Picks the target by the short class name of the top task's activity. WebViewActivity goes to
     * its own WebView, and anything else goes to the activity held by CoreApplication. The call is
     * posted with runOnUiThread because this code runs on the AsyncTask thread, and a null
     * activity drops the notice.
     */
    private static void dispatchInternetAvailable(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        
        // Takes the short class name of the top activity, for example
        // "com.elvonia.core.activity.WebViewActivity" becomes "WebViewActivity". An empty task
        // list throws here.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentName = taskInfo.get(0).topActivity;
        String currentActivity = componentName.getClassName().substring(
            componentName.getClassName().lastIndexOf('.') + 1);
        
        // Only the short name is compared, so an activity class named WebViewActivity in any
        // package matches.
        if (currentActivity.equalsIgnoreCase("WebViewActivity")) {
            final Activity activity = WebViewActivity.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> notifyWebViewInternetAvailable());
            }
        } else {
            final Activity activity = CoreApplication.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> notifyActivityInternetAvailable());
            }
        }
    }

    /**
     * Mirrors dispatchInternetAvailable for the unavailable callback, with the same top-activity
     * choice and the same failure on an empty task list.
     */
    private static void dispatchInternetUnavailable(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentName = taskInfo.get(0).topActivity;
        String currentActivity = componentName.getClassName().substring(
            componentName.getClassName().lastIndexOf('.') + 1);
        
        if (currentActivity.equalsIgnoreCase("WebViewActivity")) {
            final Activity activity = WebViewActivity.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> notifyWebViewInternetUnavailable());
            }
        } else {
            final Activity activity = CoreApplication.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> notifyActivityInternetUnavailable());
            }
        }
    }

}
