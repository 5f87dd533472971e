/*
 * Adapts BrowserShell for the launcher. onCreate hands this activity to the dialog helpers, puts
 * the splash over the WebView, and registers one receiver for screen and connectivity broadcasts,
 * which onDestroy unregisters. The splash goes when the WebView reports its first completed load.
 * doPostPlatformInitActions runs the integrity, developer-option and system-date checks, stores
 * the install date once, picks the first page, and starts the in-app update check and
 * InternetStateService. A new intent updates the SD card path and, if it carries a notification
 * URL, stores it and reloads.
 */
package com.elvonia.core.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.elvonia.core.CoreBroadCastReciever;
import com.elvonia.core.services.InternetStateService;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.WebviewLoadCallback;

import java.io.File;

import org.json.JSONObject;

import app.LogHolder;
import app.bootstrap.BootstrapManager;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.FileManager;
import app.dialogs.DeviceAlertDialog;
import app.dialogs.LoaderDialogManager;
import app.dialogs.ProgressDialogHelper;
import app.sync.InAppUpdate;
import guard.DeveloperOptionsChecker;
import guard.SecurityChecker;

/**
 * The launcher activity's base: a BrowserShell that shows the app's splash while the platform
 * starts, runs the start-up checks, and loads the first page once the app's own start-up is done.
 * The subclass sets splashScreen (layout), report_btn (id), splash_tag (string: the tag of the
 * loader animation in the splash) and loaderResourceDrawable (raw Lottie JSON) before its
 * super.onCreate.
 */
public class CoreActivity extends BrowserShell {

    private static final String TAG = CoreActivity.class.getSimpleName();
    /**
     * A value of 0 turns off the matching step in showSplash: no splash, no loader animation, or
     * no report button.
     */
    protected int splashScreen, report_btn, splash_tag, loaderResourceDrawable;
    /**
     * Screen on/off can only be received by a registered receiver, and connectivity changes no
     * longer reach a manifest receiver.
     */
    private CoreBroadCastReciever receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // showSplash below uses frameLayout and getWebview from BrowserShell, so the base onCreate
        // runs first.
        super.onCreate(savedInstanceState);
        ProgressDialogHelper.getInstance().setActivity(this);
        // Reset first and then given this activity, so the manager points at this launcher
        // instance.
        LoaderDialogManager.getInstance().reset();
        LoaderDialogManager.getInstance().activity = this;
        showSplash();
        setSdcardPath(getIntent());

        receiver = new CoreBroadCastReciever();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // RECEIVER_EXPORTED lets the system's screen and connectivity broadcasts reach this
        // dynamically registered receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * The splash stays over the WebView until the first page has loaded.
     */
    private void showSplash() {
        if (splashScreen == 0)
            return;
        splashGif = splashScreen;
        showGifDialog();
        // The splash is taken to be the last child of frameLayout, that is, the view showGifDialog
        // has just added.
        View splash = frameLayout.getChildAt(frameLayout.getChildCount() - 1);
        if (splash_tag != 0) {
            // findViewWithTag returns null when no view has the tag, and the instanceof check then
            // skips the animation.
            View loader = splash.findViewWithTag(getString(splash_tag));
            if (loader instanceof LottieAnimationView && loaderResourceDrawable != 0) {
                ((LottieAnimationView) loader).setAnimation(loaderResourceDrawable);
                ((LottieAnimationView) loader).setRepeatCount(LottieDrawable.INFINITE);
                ((LottieAnimationView) loader).playAnimation();
            }
        }
        View report = report_btn == 0 ? null : splash.findViewById(report_btn);
        if (report != null) {
            // A start that hangs can be reported with the database dump.
            report.setOnClickListener(v -> new Thread(() -> FileManager.mailDatabase(false)).start());
        }
        // Replaces any load callback set before; onloadStart is left empty.
        getWebview().setLoadCallback(new WebviewLoadCallback() {
            @Override
            public void onloadStart() {
            }

            @Override
            public void onloadComplete() {
                // Only the first page takes the splash away; later splashes are the page's own.
                getWebview().setLoadCallback(null);
                removeGifDialog();
            }
        });
    }

    /**
     * An SD card mounted while the app ran relaunches it with the card's path.
     */
    private void setSdcardPath(Intent intent) {
        String sdcardPath = intent == null ? null : intent.getStringExtra("SDCARDPATH");
        // e.g. SDCARDPATH /storage/card with package app.pkg gives
        // /storage/card/app.pkg/Application as sdcarddocumentroot; an empty or missing extra
        // leaves the config unchanged.
        if (!CommonUtils.isNullOrEmptyValue(sdcardPath)) {
            AppConfig.getInstance().putValue("sdcarddocumentroot", sdcardPath + File.separator + getPackageName() + File.separator + "Application");
        }
    }

    /**
     * True when the local server runs (BrowserShell has already started the platform).
     */
    protected boolean initializePlatform() {
        return BootstrapManager.getInstance().initialize(getApplicationContext());
    }

    /**
     * The start-up checks, then the first page: the notification's URL when the app was opened
     * from one, the product-expiry page when the product has expired, otherwise the default page.
     */
    protected void doPostPlatformInitActions() {
        // The integrity and developer-option checks run before any page is loaded.
        new SecurityChecker(this).checkAppIntegrity();
        new DeveloperOptionsChecker(this).check();
        // The date alert is only shown: start-up continues and a page still loads.
        if (BootstrapManager.getInstance().isSystemDateInvalid()) {
            new DeviceAlertDialog(this, AppConfig.getInstance().getValue("ERROR_SYSTEMDATE")).show();
        }
        // Written only when no install date is stored, so the first launch's date is kept.
        if (CommonUtils.isNullOrEmptyValue(LogHolder.getLogger().getPreferences().getString("KEY_INSTALL_DATE"))) {
            storeInstallDate(this);
        }
        // Stored before the page is chosen, so loadUrl can open the notification's URL.
        setPendingUrl(getIntent());
        if (BootstrapManager.getInstance().isProductExpired()) {
            // An expired product gets the base path plus the ERROR_PRODUCTEXPIRY config value
            // instead of the normal first page.
            loadErrorURL(Constants.StorageLocations.getBasePath() + AppConfig.getInstance().getValue("ERROR_PRODUCTEXPIRY"));
        } else {
            loadUrl();
        }
        // A failure here is only logged, so the in-app update check and InternetStateService below
        // still start.
        try {
            new DynamicLinkHandler().retrieveDynamicLink(getIntent());
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " retrieveDynamicLink " + e.getMessage());
        }
        InAppUpdate.getInstance().init(this);
        startService(new Intent(this, InternetStateService.class));
    }

    private void setPendingUrl(Intent intent) {
        String notificationUrl = intent == null ? null : intent.getStringExtra("NOTIFICATION_URL");
        if (!CommonUtils.isNullOrEmptyValue(notificationUrl)) {
            // An empty or missing extra leaves any earlier pending URL in place.
            LogHolder.getLogger().getPreferences().setPendingUrl(notificationUrl);
        }
    }

    /**
     * An app link opened in the app is handed to the page.
     */
    public void handleShareIntent(String url) {
        // JSONObject.quote makes the URL an escaped script string, e.g. a"b becomes "a\"b", so
        // quotes in the link cannot end the call early.
        getWebview().loadUrl("javascript:onLaunchAppByURL(" + JSONObject.quote(url) + ")");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent rather than the launch one.
        setIntent(intent);
        setSdcardPath(intent);
        // Only an intent carrying NOTIFICATION_URL reloads the page; any other intent only updates
        // the card path.
        if (intent.hasExtra("NOTIFICATION_URL")) {
            setPendingUrl(intent);
            loadUrl();
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            // Set to null after unregistering, so the receiver is not unregistered twice, which
            // would throw.
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}
