/*
 * Hosts the app's web interface in an activity that loads a local or remote start page into a
 * CustomWebView and connects native device features to page JavaScript. Page code asks for native
 * actions through handleEvents, whose integer keys run on the UI thread. Results from the camera,
 * file chooser, recorders, barcode scan and photo picker come back through onActivityResult or the
 * picker launcher. They go either to the WebView's pending upload callback in CustomWebView or to
 * the page's resultcallback function. onCreate must run first, because it sets the static log,
 * config and activity fields that URL building and result routing read. Screen capture rules,
 * system bar visibility, splash overlays and back navigation are also controlled here, with config
 * values and the stored user record deciding whether capture is blocked.
 */
package com.elvonia.core.webshell;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.activity.CrashReportHandler;
import com.elvonia.core.activity.MediaPlayerService;
import com.google.android.gms.vision.barcode.Barcode;
import com.yalantis.ucrop.UCrop;

import app.support.AppUtils;
import app.support.AudioRecorderDialog;
import app.support.LocaleHelper;
import app.LogHolder;
import app.common.IdRes;
import app.common.LayoutRes;
import app.webshell.WebViewFragment;
import app.photo.PhotoPicker;
import app.dialogs.FileChooserDialog;
import app.bootstrap.BootstrapManager;
import app.platform.ServiceRegistry;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.Constants;
import app.config.FileManager;
import app.config.Logger;
import app.form.ContentStore;
import app.permission.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other code reaches the current instance statically through getBorwserShellActivity. The class
 * implements OnTouchListener so it can watch taps on its own WebView, which initializeUI
 * registers.
 */
public class BrowserShell extends FragmentActivity implements View.OnTouchListener {
    private static final String TAG = BrowserShell.class.getSimpleName();
    /**
     * Request code used by openFileExplorer; onActivityResult hands the chosen Uri to a pending
     * upload or to resultcallback.
     */
    public static final int FILECHOOSER_RESULTCODE = 13;
    public static final int CAMERA_CAPTURE_RESULTCODE = 18;
    /**
     * Serves both as the handleEvents key that starts takePicture and as the request code
     * takePicture uses to launch the camera.
     */
    public static final int TAKE_SNAPSHOT = 0;
    public static final int CAMERA_CODE = 101;
    /**
     * handleEvents key that opens a local file in an external viewer; onActivityResult also
     * matches this value as a request code.
     */
    public static final int OPEN_PDF = 1;
    /**
     * Fragment tag under which the audio recorder dialog is shown; toggleAudioManager compares its
     * argument with REMOVE_DIALOG_BOX to decide whether to dismiss the dialog.
     */
    public static final String DIALOG_BOX = "Dialog_Box";
    public static final String REMOVE_DIALOG_BOX = "Remove_Dialog_Box";
    public static final int CROPING_CODE = 301;
    public static final int GALLERY_CODE = 201;
    private static final boolean IMMERSIVE_MODE = true;
    public static final int RELOAD_PAGE = 2;
    public static final int PIC_CROP = 7;
    public static final int CHANGE_ORIENTATION = 3;
    public static final int CLEAR_CACHE = 4;
    public static final int RECORD_AUDIO = 5;
    public static final int WEBVIEW_VIDEO_LAYER_FLAG = 6;
    public static final int ADD_WEBVIEW_ZOOM = 8;
    public static final int REMOVE_WEBVIEW_ZOOM = 9;
    public static final int SHOW_STATUS_BAR = 10;
    public static final int HIDE_STATUS_BAR = 11;
    /**
     * handleEvents key that opens the image chooser through openFileExplorer; the result returns
     * under FILECHOOSER_RESULTCODE, not under this value.
     */
    public static final int RESULT_GALLERY = 12;
    public static final int OPEN_FILE_EXPLORER = 15;
    /**
     * Request codes matched in onActivityResult for recordings; audio results arrive as a filepath
     * extra or a data Uri, and video results arrive as a data Uri.
     */
    public static final int VOICE_RECORDER_RESULTCODE = 16;
    public static final int VIDEO_RECORDER_RESULTCODE = 17;
    public static final int VIDEO_RECORDER_FOR_SPECIFIC_DURATION = 19;
    /**
     * Request code for a barcode scan; the Barcode parcelable in the result supplies displayValue
     * to the page.
     */
    public static final int BARCODE_RESULTCODE = 20;
    /**
     * handleEvents key whose value is parsed as a boolean: true applies FLAG_SECURE when the
     * capture rules require it, and any other value clears the flag unless config forbids capture.
     */
    public static final int TOGGLE_SCREEN_CAPTURE = 14;
    /**
     * Set in onCreate to the newest instance. onActivityResult uses it for FileProvider lookups,
     * so it is null before the first onCreate has run.
     */
    private static Activity activity;
    /**
     * Static, so the path from the last TAKE_SNAPSHOT event is shared by every instance.
     */
    public static String url = "";
    /**
     * When true, onBackPressed lets page JavaScript handle back first. The flag is static, so it
     * outlives a recreated activity.
     */
    public static boolean customHistoryBack = false;
    /**
     * Application-context inflater, created at the end of onCreate and used by the splash overlay
     * methods.
     */
    LayoutInflater inflater;
    /**
     * Layout resource ids that showGifDialog and showGroupGif inflate; this class does not assign
     * them.
     */
    protected int splashGif, groupChangeGif;
    /**
     * The overlay currently added to frameLayout, or null. Both splash kinds share it, so only one
     * can be shown at a time. While custom history back is on, onBackPressed does nothing as long
     * as this field is non-null.
     */
    View splashLayout;
    /**
     * Set once by initializeUI from the layout. webSettings and webchromeClient come from this
     * CustomWebView, so the zoom events in handleEvents change its live settings.
     */
    protected CustomWebView webview;
    protected WebSettings webSettings;
    protected WebChromeClient webchromeClient;
    protected FrameLayout frameLayout;
    /**
     * Static AppConfig set in onCreate; getDefaultURL, loadErrorURL, loadUrl and takePicture read
     * LOCALDOMAIN and documentroot from it.
     */
    protected static AppConfig config;
    private static Logger log;
    /**
     * JPEG quality bounds and step for compressImage: quality starts at 50 and drops by 5 while
     * the output is larger than TARGET_SIZE_KB.
     */
    private static final int MAX_QUALITY = 50;
    private static final int MIN_QUALITY = 10;
    private static final int QUALITY_STEP = 5;
    private static final int TARGET_SIZE_KB = 300; // e.g., 300 KB
    private View mRootView;
    public static final int SHOW_SPLASH_GIF = 20;
    public static final int REMOVE_SPLASH_GIF = 21;
    public static final int SHOW_GROUP_SPLASH_GIF = 22;
    public static final int REMOVE_GROUP_SPLASH_GIF = 23;
    /**
     * States of the onTouch tracker, which tells a tap apart from a drag.
     */
    private static final int FINGER_RELEASED = 0;
    private static final int FINGER_TOUCHED = 1;
    private static final int FINGER_DRAGGING = 2;
    private static final int FINGER_UNDEFINED = 3;
    /**
     * The view that keyBoardListener measures; initializeUI sets it to the WebView before
     * registering the listener.
     */
    private View activityRootView = null;
    /**
     * The last height difference keyBoardListener saw, in pixels, so repeated layouts with the
     * same value are skipped.
     */
    private int lastValue = 0;
    /**
     * true gives the status and navigation bars a light appearance; initializeUI and showStatusBar
     * apply it, while hideStatusBar turns it off.
     */
    private boolean isAppGenerallyLightThemed = true;
    /**
     * Set by openPhotoPicker for the current pick request.
     */
    private boolean shouldCrop = false;
    /**
     * Camera output Uri chosen by takePicture and passed to the camera as EXTRA_OUTPUT.
     */
    private Uri picUri;
    
    private int fingerState = FINGER_RELEASED;
    
    private static ServiceRegistry of;

    /**
     * Registered from onCreate through initializePhotoPicker. Registering later would throw,
     * because AndroidX requires registerForActivityResult to be called before the activity reaches
     * STARTED.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * Excludes the whole window, including the WebView's form fields, from autofill; the call
     * needs Android O, and exceptions are logged.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void disableAutoFill() {
        try {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " disableAutoFill " + e.getMessage());
        }
    }

    /**
     * Clears FLAG_SECURE unless the config value disable_screen_capture is exactly "true"; in that
     * case any secure flag already set stays in place.
     */
    private void enableScreenCapture() {
        try {
            String disableScreenCapture = AppConfig.getInstance().getValue("disable_screen_capture");
            if("true".equals(disableScreenCapture)){
                return;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e){
            LogHolder.getLogger().getLogger().logError(TAG + " enableScreenCapture " + e.getMessage());
        }
    }

    /**
     * Returns the instance stored by the latest onCreate, or null before one has run.
     */
    public static Activity getBorwserShellActivity() {
        return activity;
    }

    public static boolean isValidProxy(Context context) {
        String host = new String();
        try {
            host = Proxy.getHost(context);
            if (host == null || host.equals("")) {
                host = System.getProperty("http.proxyHost");
            }
            // A configured proxy outside the 192.* range is cleared and rejected
            if (host != null && !host.equals("") && !host.startsWith("192.")) {
                System.setProperty("http.proxyHost", "");
                System.setProperty("http.proxyPort", "");
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Calls the page's onTap() 100 ms after the system bars become fully visible again. The
     * Handler is created on the listener's thread, which is the UI thread, so the delayed call
     * runs there too.
     */
    private void setOnSystemUiVisibilityChangeListener() {
        mRootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(final int visibility) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println(visibility);
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            getWebview().loadUrl("javascript:onTap()");
                        }
                    }
                }, 100);
            }
        });
    }

    /**
     * Saves the current time from CommonUtils.getNowSeconds as a string under KEY_INSTALL_DATE;
     * each call overwrites the earlier value.
     */
    public static void storeInstallDate(Context context) {
        long preference = CommonUtils.getNowSeconds();
        LogHolder.getLogger().getPreferences().putString("KEY_INSTALL_DATE", String.valueOf(preference));
    }

    /**
     * Sets FLAG_SECURE only when shouldBlockScreenRecording returns true. It never clears the
     * flag; enableScreenCapture does that.
     */
    @SuppressWarnings("deprecation")
    protected void blockScreenCapture() {
        try {
            if (shouldBlockScreenRecording()) {
                //Disable Capture
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " blockScreenCapture " + e.getMessage());
        }
    }

    /**
     * Runs the framework's default back behaviour and skips this class's onBackPressed override;
     * false does nothing.
     */
    public void doBack(boolean goBack) {
        if (goBack) {
            super.onBackPressed();
        }
    }

    /**
     * Builds the start page under the storage base path: html/index.html by default, or index.html
     * when ui_unified_platform is true, with urlParams added after "?" unless they are null. When
     * the device locale is empty and LOCALDOMAIN is missing from the URL, that domain is prefixed.
     * Example: base /b with params a=1 gives /b/html/index.html?a=1, which then goes through
     * AppUtils.appendAuthParams. The local url hides the static field, which stays unchanged.
     */
    public String getDefaultURL(String urlParams) {
        String url = Constants.StorageLocations.getBasePath() + "/html/index.html" + (urlParams == null ? "" : ("?" + urlParams));
        String enableNewUI = config.getValue("ui_unified_platform");
        if (!CommonUtils.isNullOrEmptyValue(enableNewUI) && enableNewUI.equalsIgnoreCase("true"))
            url = Constants.StorageLocations.getBasePath() + "/index.html" + (urlParams == null ? "" : ("?" + urlParams));
        if ("".equalsIgnoreCase(LogHolder.getLogger().getDeviceInfo().getLocale()) && !url.contains(config.getValue("LOCALDOMAIN")))
            url = config.getValue("LOCALDOMAIN") + url;
        log.logInfo("Url Loaded = " + url);
        return AppUtils.appendAuthParams(url);
    }

    /**
     * Entry point for native actions, each named by an int key plus a string value. The work is
     * posted to the UI thread, so this method can be called from any thread. Unknown keys do
     * nothing. Any exception inside a branch is printed and swallowed, so it never reaches the
     * caller.
     */
    @SuppressLint("NewApi")
    public void handleEvents(final int key, final String value) {

        runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    switch (key) {
                        case TAKE_SNAPSHOT:
                            url = value;
                            takePicture(url);
                            break;
                        case OPEN_PDF:
                            // Shares the file through the FileProvider authority from
                            // AppUtils.getPackageName and sets a MIME type from the file's
                            // extension. If the Uri cannot be built or no viewer can start, a
                            // market: store page is opened instead.
                            try {
                                Uri path = FileProvider.getUriForFile(BrowserShell.this, AppUtils.getPackageName(), new File(value));
                                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Example: /a/report.pdf gives the extension pdf, which
                                // MimeTypeMap maps to application/pdf.
                                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(new File(value).getAbsolutePath())).toString());
                                pdfIntent.setDataAndType(path, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension));
                                startActivity(pdfIntent);

                            } catch (Exception e) {
                                Intent intentpdf = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
                                startActivity(intentpdf);
                            }
                            break;
                        case RELOAD_PAGE:
                            webview.reload();
                            break;
                        case CHANGE_ORIENTATION:
                            // The three checks are independent substring tests, so a value
                            // containing several words applies each match in order and the last
                            // one wins. portrait alone lets the screen turn off; landscape and
                            // remove keep it on.
                            if (value.contains("portrait")) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                            if (value.contains("landscape")) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                            if (value.contains("remove")) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                            break;
                        case CLEAR_CACHE:
                            getWebview().clearCache(true);
                            break;
                        case RECORD_AUDIO:
                            toggleAudioManager(value);
                            break;
                        case ADD_WEBVIEW_ZOOM:
                            webSettings.setSupportZoom(true);
                            webSettings.setBuiltInZoomControls(true);
                            break;
                        case REMOVE_WEBVIEW_ZOOM:
                            webSettings.setSupportZoom(false);
                            webSettings.setBuiltInZoomControls(false);
                            break;
                        case SHOW_STATUS_BAR: {
                            runOnUiThread(() -> {
                                showStatusBar();
                            });
                            break;
                        }
                        case HIDE_STATUS_BAR: {
                            runOnUiThread(() -> {
                                hideStatusBar();
                            });
                            break;
                        }
                        case RESULT_GALLERY:
                            openFileExplorer();
                            break;
                        case TOGGLE_SCREEN_CAPTURE:
                            if (Boolean.parseBoolean(value)) {
                                blockScreenCapture();
                            } else {
                                enableScreenCapture();
                            }
                            break;
                        // Both splash branches share splashLayout. Showing one while the other is
                        // visible does nothing, and either remove call clears whichever overlay is
                        // shown.
                        case SHOW_SPLASH_GIF: {
                            showGifDialog();
                            break;
                        }
                        case REMOVE_SPLASH_GIF: {
                            removeGifDialog();
                            break;
                        }
                        case SHOW_GROUP_SPLASH_GIF: {
                            showGroupGif();
                            break;
                        }
                        case REMOVE_GROUP_SPLASH_GIF: {
                            removeGroupGif();
                            break;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("" + e.getMessage());
                }
            }
        });
    }

    /**
     * Hides the status and navigation bars and paints frameLayout black behind them. Light bar
     * appearance is switched off while the bars are hidden. Errors are printed, not thrown.
     */
    public void hideStatusBar(){
        runOnUiThread(() -> {
            try{
                if (frameLayout != null)
                    frameLayout.setBackgroundColor(Color.BLACK);
                
                WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
                if (insetsController != null) {
                    // Configure the behavior of the hidden system bars
                    // Hide the system bars.
                    insetsController.hide(WindowInsetsCompat.Type.systemBars());
                    insetsController.setSystemBarsBehavior(2);
                    insetsController.setAppearanceLightStatusBars(false);
                    if(Build.VERSION.SDK_INT >= 29)
                        insetsController.setAppearanceLightNavigationBars(false);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Asks the chrome client to leave the full-screen custom video view; does nothing before
     * initializeUI has set the client.
     */
    public void hideVideoView() {
        if(webchromeClient != null)
            webchromeClient.onHideCustomView();
    }

    /**
     * Must run after super.onCreate. It inflates the layout, takes the WebView's chrome client and
     * settings, and wires insets, cookies, touch, layout and crash handling. Most other methods
     * use webview, webSettings or frameLayout and depend on it having run.
     */
    @SuppressLint("NewApi")
    protected void initializeUI() {

        setContentView(LayoutRes.activity_browser_shell);
        LocaleHelper.applySavedLocale(CoreApplication.getActivity());
        frameLayout = (FrameLayout) findViewById(IdRes.framelayout);
        webview = (CustomWebView) findViewById(IdRes.webview);
        webchromeClient = webview.getChromeWebview();
        webSettings = webview.getWebsettings();
        webview.setLongClickable(true);
        try {
            // Pads frameLayout by the system bars and display cutout, and at the bottom by the
            // taller of the bar inset and the keyboard, which keeps page content above the
            // keyboard. Example: a bar bottom of 48 and a keyboard of 800 give a bottom padding of
            // 800. Returning CONSUMED keeps child views from applying the same insets again.
            ViewCompat.setOnApplyWindowInsetsListener(frameLayout, (view, insets) -> {
                Insets systemDim = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets imeDim = insets.getInsets(WindowInsetsCompat.Type.ime());
                view.setPadding(systemDim.left, systemDim.top, systemDim.right, Math.max(systemDim.bottom, imeDim.bottom));

                // A zero IME inset means the keyboard is closed. The reset is posted so it runs
                // after the new padding is laid out; it scrolls the WebView back to the top and
                // drops input focus.
                if(imeDim.bottom == 0){
                    webview.post(() -> {
                        webview.scrollTo(0,0);
                        webview.clearFocus();
                        webview.requestLayout();
                    });
                }
                return WindowInsetsCompat.CONSUMED;
            });

            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (insetsController != null) {
                insetsController.setAppearanceLightStatusBars(isAppGenerallyLightThemed);

                if (Build.VERSION.SDK_INT >= 29) {
                    insetsController.setAppearanceLightNavigationBars(isAppGenerallyLightThemed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are a per-WebView setting, so they are enabled on this instance,
        // while setAcceptCookie applies to the whole process.
        cookieManager.setAcceptThirdPartyCookies(webview, true);
        // keyBoardListener reads activityRootView, so it has to be assigned before the listener is
        // added.
        activityRootView = webview;
        keyBoardListener();
        // Installs a process-wide handler for uncaught exceptions on every thread, replacing the
        // previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
        webview.setOnTouchListener(this);
        disableAutoFill();
        PhotoPicker.getInstance().init(this, this);

    }

    /**
     * Acts only when the capture rules apply. If the window is already secure, it just prints to
     * stdout. Otherwise, on the UI thread, it sets FLAG_SECURE, finishes the activity held by
     * CoreApplication and ends the process with System.exit(0).
     */
    public void isScreenBeingRecoreded() {

        if (shouldBlockScreenRecording()) {
            int flags = getWindow().getAttributes().flags;
            boolean secureWindow = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;

            if ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                String message = "Hello";
                System.out.println(message);

            } else {
                runOnUiThread(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        //Disable Capture
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                        CoreApplication.getActivity().finish();
                        System.exit(0);
                    }
                });

            }
        }
    }

    /**
     * On every global layout, compares the root view height with the visible window frame and
     * stores the hidden height in lastValue when it changes. Example: a 2400 px root with a
     * visible frame from 0 to 1500 gives 900.
     */
    public void keyBoardListener() {
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff != lastValue) {
                    if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                        //keyboard is open
                    }
                    lastValue = heightDiff;
                }
            }
        });
    }

    /**
     * Loads the start page built by getDefaultURL, using action as its query string.
     */
    public void loadDefaultUrl(String action) {
        String url = getDefaultURL(action);
        getWebview().loadUrl(url);
    }

    /**
     * When free usage is allowed, a productexpiry URL is not shown; loadUrl runs instead and loads
     * a pending URL or the start page. Other URLs get LOCALDOMAIN prefixed under the same
     * empty-locale rule as getDefaultURL, and auth parameters are appended before loading.
     */
    public void loadErrorURL(String url) {
        if ("true".equalsIgnoreCase(AppConfig.getInstance().getValue("ALLOW_USER_FREE_USAGE"))
                && url != null && url.contains("productexpiry")){
            loadUrl();
            return;
        }
        if ("".equalsIgnoreCase(LogHolder.getLogger().getDeviceInfo().getLocale()) && !url.contains(config.getValue("LOCALDOMAIN")))
            url = config.getValue("LOCALDOMAIN") + url;
        log.logInfo("Url Loaded = " + url);
        String enocodedURl = AppUtils.appendAuthParams(url);
        getWebview().loadUrl(enocodedURl);
    }

    /**
     * The pending URL in preferences is cleared before it is loaded, so it is used once. A single
     * framework back-stack entry is popped first. With a non-empty locale, LOCALDOMAIN is
     * stripped, which is the reverse of the prefix rule in getDefaultURL. An empty pending URL
     * falls back to the start page with the parameters from AppUtils.getUrlParams.
     */
    public void loadUrl() {
        String url = LogHolder.getLogger().getPreferences().getPendingUrl();
        if (url.length() > 0) {
            LogHolder.getLogger().getPreferences().setPendingUrl("");
            if (getFragmentManager().getBackStackEntryCount() == 1) {
                getFragmentManager().popBackStack();
            }
            if (!"".equalsIgnoreCase(LogHolder.getLogger().getDeviceInfo().getLocale()) && url.contains(config.getValue("LOCALDOMAIN")))
                url = url.replace(config.getValue("LOCALDOMAIN"), "");
            log.logInfo("Url Loaded = " + url);
            String enocodedURl = AppUtils.appendAuthParams(url);
            getWebview().loadUrl(enocodedURl);
        } else {
            loadDefaultUrl(AppUtils.getUrlParams());
        }
    }

    /**
     * Routes each returned result by request code. Uploads started by the WebView's file chooser
     * are answered through CustomWebView.mUploadMessageArray. WebView expects exactly one value on
     * that callback and will not open another chooser until it gets one, so the cancel and error
     * paths below pass null and clear it. When no upload is pending, the file path goes to the
     * page's resultcallback as a quoted string.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            PhotoPicker photoPicker = PhotoPicker.getInstance();
            // A photo taken for PhotoPicker: its stored path is shared through FileProvider and
            // handed to cropping. This needs the static activity field that onCreate sets.
            if (requestCode == CAMERA_CODE) {
                final File file = new File(photoPicker.getPhotoPath());
                photoPicker.startCrop(FileProvider.getUriForFile(activity, activity.getPackageName(), file));
            } else if (requestCode == 102) {
                if (data != null && data.getData() != null)
                    photoPicker.startCrop(data.getData());
            } else if (requestCode == UCrop.REQUEST_CROP) {
                if (data != null) {
                    final Uri resultUri = UCrop.getOutput(data);
                    if (resultUri != null) {
                        photoPicker.handleImageUri(resultUri);
                        return;
                    }
                }

                if (CustomWebView.mUploadMessageArray != null) {
                    CustomWebView.mUploadMessageArray.onReceiveValue(null);
                    CustomWebView.mUploadMessageArray = null;
                    CustomWebView.mUploadMessage = null;
                }

                return;
            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
            }
            // A scan from BarCodeActivity goes to the page as the code's value.
            if (requestCode == BARCODE_RESULTCODE) {
                // Only a successful scan with data reaches the page, and handling always ends
                // here. toJsString quotes the value, so quotes inside the code stay part of one
                // string argument.
                if (resultCode == Activity.RESULT_OK && data != null)
                    getWebview().loadUrl("javascript:resultcallback(" + toJsString(((Barcode) data.getParcelableExtra("Barcode")).displayValue) + ")");
                return;
            }
            if (requestCode == CAMERA_CAPTURE_RESULTCODE) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri result = null;

                    // When the camera returns no intent or no Uri, the output Uri that
                    // FileChooserDialog stored earlier is used instead.
                    if (data == null) {
                        result = FileChooserDialog.cameraOutputUri;
                    } else {
                        result = data.getData();
                    }
                    if (result == null) {
                        result = FileChooserDialog.cameraOutputUri;
                    }
                    if (CustomWebView.mUploadMessageArray != null) {
                        CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{result});
                        CustomWebView.mUploadMessageArray = null;
                    } else {
                        getWebview().loadUrl("javascript:resultcallback(" + toJsString(AppUtils.resolveFilePath(result)) + ")");
                    }
                }
                // Also reached after a success, but by then a delivered callback has already been
                // set to null, so this only answers a cancelled or failed capture.
                if (CustomWebView.mUploadMessageArray != null) {
                    CustomWebView.mUploadMessageArray.onReceiveValue(null);
                    CustomWebView.mUploadMessageArray = null;
                    CustomWebView.mUploadMessage = null;
                }
                return;
            }
            if (requestCode == FILECHOOSER_RESULTCODE) {
                // data is read on RESULT_OK without a null check, so an OK result with no intent
                // throws into the outer catch, which cancels the upload.
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    Uri result = data.getData();
                    if (CustomWebView.mUploadMessageArray != null) {
                        CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{result});
                        CustomWebView.mUploadMessageArray = null;
                    } else {
                        getWebview().loadUrl("javascript:resultcallback(" + toJsString(AppUtils.resolveFilePath(result)) + ")");
                    }
                    return;
                }
                if (CustomWebView.mUploadMessageArray != null) {
                    CustomWebView.mUploadMessageArray.onReceiveValue(null);
                    CustomWebView.mUploadMessageArray = null;
                    CustomWebView.mUploadMessage = null;
                }
                return;
            }
            if (requestCode == VOICE_RECORDER_RESULTCODE) {
                // Two success shapes are accepted: a filepath extra, which is turned into a
                // FileProvider Uri for uploads, or a plain data Uri. A cancel sends an empty
                // string to resultcallback and then cancels any pending upload.
                if (resultCode == Activity.RESULT_OK && data.getExtras() != null && data.getExtras().getString("filepath") != null) {
                    String result = data.getExtras().getString("filepath");
                    final Uri uri = FileProvider.getUriForFile(CoreApplication.getAppContext(), AppUtils.getPackageName(), new File(result));
                    if (CustomWebView.mUploadMessageArray != null) {
                        CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{uri});
                        CustomWebView.mUploadMessageArray = null;
                    } else {
                        getWebview().loadUrl("javascript:resultcallback(" + toJsString(result) + ")");
                    }
                    return;
                } else if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    data.getData().toString();
                    final Uri uri = Uri.parse(data.getData().toString());
                    if (CustomWebView.mUploadMessageArray != null) {
                        CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{uri});
                        CustomWebView.mUploadMessageArray = null;
                    } else {
                        getWebview().loadUrl("javascript:resultcallback(" + toJsString(AppUtils.resolveFilePath(uri)) + ")");
                    }
                    return;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    getWebview().loadUrl("javascript:resultcallback('')");
                }
                if (CustomWebView.mUploadMessageArray != null) {
                    CustomWebView.mUploadMessageArray.onReceiveValue(null);
                    CustomWebView.mUploadMessageArray = null;
                    CustomWebView.mUploadMessage = null;
                }
            }
            // On Android Q and later the returned Uri is passed on directly. Earlier versions
            // resolve a file path and wrap it in a FileProvider Uri. Any exception is printed and
            // falls through to cancelling the pending upload.
            if (requestCode == VIDEO_RECORDER_RESULTCODE) {

                try {
                    if (resultCode == Activity.RESULT_OK) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (CustomWebView.mUploadMessageArray != null) {
                                CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{data.getData()});
                                CustomWebView.mUploadMessageArray = null;
                            } else {
                                String path = AppUtils.resolveFilePath(data.getData());
                                System.out.println("Video Path = " + path);
                                getWebview().loadUrl("javascript:resultcallback(" + toJsString(path) + ")");
                            }

                        } else {
                            String path = AppUtils.getPathFromUri(CoreApplication.getAppContext(), data.getData());
                            final Uri uri = FileProvider.getUriForFile(CoreApplication.getAppContext(), AppUtils.getPackageName(), new File(path));

                            if (CustomWebView.mUploadMessageArray != null) {
                                CustomWebView.mUploadMessageArray.onReceiveValue(new Uri[]{uri});
                                CustomWebView.mUploadMessageArray = null;
                            } else {
                                getWebview().loadUrl("javascript:resultcallback(" + toJsString(path) + ")");
                            }

                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (CustomWebView.mUploadMessageArray != null) {
                        CustomWebView.mUploadMessageArray.onReceiveValue(null);
                        CustomWebView.mUploadMessageArray = null;
                        CustomWebView.mUploadMessage = null;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    return;
                }

            }
            try {
                // Role-play recordings report to getRolePlayRecFileFromMobile instead of
                // resultcallback, with an empty string on cancel; no upload callback is involved.
                if (requestCode == VIDEO_RECORDER_FOR_SPECIFIC_DURATION) {
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            String path = AppUtils.resolveFilePath(data.getData());
                            System.out.println("Video Path = " + path);
                            getWebview().loadUrl("javascript:getRolePlayRecFileFromMobile(" + toJsString(path) + ")");
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        getWebview().loadUrl("javascript:getRolePlayRecFileFromMobile('')");
                    }

                }
                // Sends the first entry of RecognizerIntent.EXTRA_RESULTS to resultcallback. A
                // missing list throws at requireNonNull, and the exception is only printed.
                if (requestCode == OPEN_PDF) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (requestCode == OPEN_PDF) {

                            if (data != null) {
                                try {
                                    ArrayList<String> items = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                                    Objects.requireNonNull(items);
                                    getWebview().loadUrl("javascript:resultcallback(" + toJsString(items.get(0)) + ")");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }

        } catch (Exception e) {
            e.getMessage();
            if (CustomWebView.mUploadMessageArray != null) {
                CustomWebView.mUploadMessageArray.onReceiveValue(null);
                CustomWebView.mUploadMessageArray = null;
                CustomWebView.mUploadMessage = null;
            }
        }
    }

    /**
     * With custom history back on and no splash overlay, the page's handleBackClick() is evaluated
     * first: in the WebView fragment when it is attached, otherwise in the main WebView. Only a
     * JavaScript result of "null", as from a function with no return value, lets native back run.
     * The fragment then goes back in history or is removed, and the main WebView goes back. An
     * exception reloads through loadUrl. With custom history back off, WebView history is used,
     * and the default back action runs when that history is empty.
     */
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        if (getCustomHistoryBack()) {

            try {
                if (splashLayout == null) {
                    WebViewFragment webViewFragment = WebViewFragment.getInstance();
                    if (webViewFragment.isAdded() && !webViewFragment.isDetached()) {
                        webViewFragment.webFragment.evaluateJavascript("handleBackClick()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                                if (s.equalsIgnoreCase("null")) {
                                    if (webViewFragment.webFragment.canGoBack()) {
                                        webViewFragment.webFragment.goBack();
                                    } else {

                                        getSupportFragmentManager().beginTransaction().
                                                remove(webViewFragment)
                                                .commit();
                                    }

                                }
                            }
                        });

                    } else {
                        getWebview().evaluateJavascript("handleBackClick()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                if (s.equalsIgnoreCase("null")) {
                                    getWebview().goBack();
                                    log.logError("getCustomHistoryBack =" + s);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {

                loadUrl();
            }
        } else {
            if (getWebview().canGoBack()) {

                getWebview().goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles; other
     * changes recreate the activity. The change is forwarded to the single rotate listener, if one
     * is set.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOnRotateListener != null) {
            mOnRotateListener.onRotate(newConfig);
        }
    }

    /**
     * EdgeToEdge.enable is called before super.onCreate so the window is set up before any
     * content. log and config are assigned before initializeUI and any URL method that reads them.
     * inflater and the picker launcher are created last, and the splash and picker methods depend
     * on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);

        BootstrapManager.getInstance().initialize(this.getApplicationContext());
        log = LogHolder.getLogger().getLogger();
        config = AppConfig.getInstance();
        initializeUI();
        activity = BrowserShell.this;
        PermissionHelper.requestPermissions(this);
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initializePhotoPicker();
    }

    /**
     * Scales the bitmap so its longer side is 1024 px, keeping the aspect ratio; a square bitmap
     * takes the portrait branch. It then JPEG-encodes at quality 50, 45, 40 and lower until the
     * output is at most 300 KB or quality reaches the floor, and decodes those bytes into a new
     * bitmap. Example: 4000x3000 becomes 1024x768, and a large photo may be encoded down to
     * quality 15 by the loop. The original bitmap is not recycled here.
     */
    public static Bitmap compressImage(Bitmap originalBitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int quality = MAX_QUALITY;
        Bitmap bitmap = originalBitmap;

        // Resize the bitmap to a smaller dimension if needed
        int maxSize = 1024;
        if (originalBitmap.getWidth() > maxSize || originalBitmap.getHeight() > maxSize) {
            float aspectRatio = (float) originalBitmap.getWidth() / originalBitmap.getHeight();
            if (aspectRatio > 1) { // Landscape mode
                bitmap = Bitmap.createScaledBitmap(originalBitmap, maxSize, Math.round(maxSize / aspectRatio), true);
            } else { // Portrait mode
                bitmap = Bitmap.createScaledBitmap(originalBitmap, Math.round(maxSize * aspectRatio), maxSize, true);
            }
        }

        // Reduce quality iteratively
        do {
            bos.reset(); // Clear the ByteArrayOutputStream
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            quality -= QUALITY_STEP;
        } while (bos.toByteArray().length > TARGET_SIZE_KB * 1024 && quality > MIN_QUALITY);

        // If we go below MIN_QUALITY, ensure the final compression step is at that quality
        if (quality < MIN_QUALITY) {
            bos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, MIN_QUALITY, bos);
        }

        // Decode the compressed bitmap
        byte[] byteArray = bos.toByteArray();
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Clears the ismediaplaying flag, which onPause reads to decide whether to start background
     * media. It then destroys the WebView and stops the media foreground service if an instance
     * exists.
     */
    @Override
    protected void onDestroy() {
        LogHolder.getLogger().getPreferences().putString("ismediaplaying", "false");
        super.onDestroy();
        if (webview != null) {
            webview.destroy();
        }

        MediaPlayerService mediaPlayerService = MediaPlayerService.getInstance();
        if (mediaPlayerService != null) {
            mediaPlayerService.stopForegroundService();
        }
    }

    /**
     * The WebView is paused only when show_media_controller is empty or false; otherwise page
     * media keeps running in the background. If the page marked ismediaplaying as true, an
     * existing MediaPlayerService is told to start, or a foreground service is started with
     * action_start_foreground. Start failures are ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        String showMediaController = AppConfig.getInstance().getValue("show_media_controller").trim();
        if (CommonUtils.isNullOrEmptyValue(showMediaController) || showMediaController.equalsIgnoreCase("false")) {
            webview.onPause();
        }
        String isMediaPlaying = LogHolder.getLogger().getPreferences().getString("ismediaplaying");
        if (!CommonUtils.isNullOrEmptyValue(isMediaPlaying) && isMediaPlaying.equalsIgnoreCase("true")) {
            MediaPlayerService mediaPlayerService = MediaPlayerService.getInstance();
            if (mediaPlayerService != null) {
                mediaPlayerService.startMediaService();
            } else {
                try {
                    Intent intent = new Intent(this, MediaPlayerService.class);
                    intent.setAction("action_start_foreground");
                    startForegroundService(intent);
                } catch (Exception error) {
                }
            }
        }
    }

    /**
     * Stops the background media service, since the page is visible again. The custom user agent
     * is re-applied when the current one lacks the examplehttpmobileclient token.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (webview != null) {
            webview.onResume();
            MediaPlayerService mediaPlayerService = MediaPlayerService.getInstance();
            if (mediaPlayerService != null) {
                mediaPlayerService.stopForegroundService();
            }
            String agent = CustomWebView.getUserAgent(webSettings);
            if (!CommonUtils.isNullOrEmptyValue(agent) && !agent.contains("examplehttpmobileclient")) {
                CustomWebView.setCustomUserAgent(webSettings);
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A down followed by an up with no move counts as a tap and calls the page's onTap(). Any move
     * turns the gesture into a drag, and an up after a drag only resets the state. Any other
     * action value sets the state to undefined, and an up from that state still resets it and
     * counts as a tap.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:{
                if(fingerState == FINGER_RELEASED)
                    fingerState = FINGER_TOUCHED;
                else{
                    fingerState = FINGER_UNDEFINED;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING)
                    fingerState = FINGER_DRAGGING;
                else{
                    fingerState = FINGER_UNDEFINED;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (fingerState != FINGER_DRAGGING) {
                    fingerState = FINGER_RELEASED;
                    if(view.getId() == IdRes.webview)
                        getWebview().loadUrl("javascript:onTap()");
                }
                else if (fingerState == FINGER_DRAGGING) {
                    fingerState = FINGER_RELEASED;
                }
                else{
                    fingerState = FINGER_UNDEFINED;
                }
                break;
            default:
                fingerState = FINGER_UNDEFINED;
                break;
        }

        return false;
    }

    /**
     * Lets the user pick from external image media through a chooser; the result comes back under
     * FILECHOOSER_RESULTCODE.
     */
    public void openFileExplorer() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Start the Intent
        startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), FILECHOOSER_RESULTCODE);
    }

    /**
     * Launches the system photo picker for images only; the callback registered in
     * initializePhotoPicker receives the result. A launch failure, including a null pickMedia, is
     * swallowed.
     */
    public void openPhotoPicker(boolean shouldCrop){
        try {
            this.shouldCrop = shouldCrop;
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void performCrop() {
    }

    /**
     * Removes whichever overlay splashLayout holds and clears the field; with no overlay shown, it
     * only resets the field.
     */
    public void removeGifDialog() {
        if (frameLayout != null) {
            if (splashLayout != null) {
                frameLayout.removeView(splashLayout);
                frameLayout.invalidate();
            }
        }
        splashLayout = null;
    }

    /**
     * Does the same as removeGifDialog on the shared splashLayout, so either method removes either
     * kind of overlay.
     */
    public void removeGroupGif() {
        if (frameLayout != null) {
            if (splashLayout != null) {
                frameLayout.removeView(splashLayout);
                frameLayout.invalidate();
            }
        }
        splashLayout = null;
    }

    /**
     * Writes the bitmap as a JPEG at quality 50 into the app's external files directory,
     * overwriting any file with the same name.
     */
    public static void saveBitmapToFile(Context context, Bitmap bitmap, String fileName) throws IOException {
        File file = new File(context.getExternalFilesDir(null), fileName);
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50 /* quality */, fos);
        fos.close();
    }

    /**
     * Writes the static flag, so the change affects every instance and lasts until it is set
     * again.
     */
    public void setCustomHistoryBack(boolean value) {
        customHistoryBack = value;
    }

    public void setOnRotateListner(OnRotateListener onRotateListner) {
        this.mOnRotateListener = onRotateListner;
    }

    /**
     * Returns true, meaning block capture, unless a rule allows it. allow_screen_capture set to
     * "true" or disable_screen_capture set to "false" allows capture outright. Otherwise the
     * current user's stored record is read. When allow_trainer_to_screen_capture is true, only a
     * user whose role under key "10" is trainer and whose email ends with an excluded domain is
     * allowed. Without that setting, any user with an excluded email domain is allowed. Missing
     * fields or parse errors leave the result true.
     */
    public boolean shouldBlockScreenRecording() {
        try {
            String isAllowScreenCapture = AppConfig.getInstance().getValue("allow_screen_capture");
            if ("true".equals(isAllowScreenCapture)) {
                return false;
            }
            String allowTrainerToScreenCapture = AppConfig.getInstance().getValue("allow_trainer_to_screen_capture");
            String disableScreenCapture = AppConfig.getInstance().getValue("disable_screen_capture");
            if("false".equals(disableScreenCapture)){
                return false;
            }

            //Get Current User details.
            String userId = LogHolder.getLogger().getPreferences().getUid();
            JSONObject data = new JSONObject(ContentStore.getContentJson("user", userId, "content"));
            if (!CommonUtils.isNullOrEmptyValue(allowTrainerToScreenCapture) && allowTrainerToScreenCapture.equalsIgnoreCase("true")) {
                try {
                    JSONObject roleObject = data.getJSONObject("roles");
                    String roleId = roleObject.getString("10");
                    if (roleId.equalsIgnoreCase("trainer")) {

                        String userEmail = data.getString("email");
                        for (String emailDomain : Constants.excludedEmailDomains) {
                            if (userEmail.endsWith(emailDomain)) {
                                return false;
                            }
                        }

                    }
                } catch (JSONException e) {
                    LogHolder.getLogger().getLogger().logError(TAG + " blockScreenCapture " + e.getMessage());
                }
            } else {
                String userEmail = data.getString("email");
                for (String emailDomain : Constants.excludedEmailDomains) {
                    if (userEmail.endsWith(emailDomain)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " blockScreenCapture " + e.getMessage());
        }
        return true;

    }

    /**
     * Inflates the splashGif layout into frameLayout only when no overlay is shown, so repeated
     * calls add a single view. It needs the inflater created in onCreate.
     */
    public void showGifDialog() {

        if (splashLayout == null) {

            splashLayout = inflater.inflate(splashGif, null);
            frameLayout.addView(splashLayout);
        }
    }

    public void showGroupGif() {
        if (splashLayout == null) {

            splashLayout = inflater.inflate(groupChangeGif, null);
            frameLayout.addView(splashLayout);
        }
    }

    /**
     * Reverses hideStatusBar: the bars are shown again, the background becomes transparent, and
     * the bar appearance from isAppGenerallyLightThemed is restored.
     */
    public void showStatusBar(){
        runOnUiThread(() -> {
            try{
                if (frameLayout != null)
                    frameLayout.setBackgroundColor(Color.TRANSPARENT);
                
                WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
                if (insetsController != null) {
                    insetsController.show(WindowInsetsCompat.Type.systemBars());
                    insetsController.setAppearanceLightStatusBars(isAppGenerallyLightThemed);

                    if (Build.VERSION.SDK_INT >= 29) {
                        insetsController.setAppearanceLightNavigationBars(isAppGenerallyLightThemed);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * A picked image goes to PhotoPicker.startCrop. A cancelled pick sends an empty string to
     * resultcallback and cancels any pending upload with null.
     */
    private void initializePhotoPicker() {
        try {
            pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    PhotoPicker.getInstance().startCrop(uri);
                }else{
                    getWebview().loadUrl("javascript:resultcallback('')");
                    if (CustomWebView.mUploadMessageArray != null) {
                        CustomWebView.mUploadMessageArray.onReceiveValue(null);
                        CustomWebView.mUploadMessageArray = null;
                        CustomWebView.mUploadMessage = null;
                    }
                }
            });
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Normalises the path under the document root: LOCALDOMAIN is stripped, documentroot is
     * prefixed when it is absent, and FileManager.appendToFileName adds the _temp. marker. The
     * camera then writes to the temp Uri built from that path. Nothing starts when no camera app
     * resolves the intent.
     */
    public void takePicture(String url) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (url.contains(config.getValue("LOCALDOMAIN")))
            url = url.replace(config.getValue("LOCALDOMAIN"), "");
        if (!url.contains(config.getValue("documentroot")))
            url = config.getValue("documentroot") + url;
        url = FileManager.appendToFileName(url, "_temp.");
        picUri = AppUtils.getTempFileUri(url);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, BrowserShell.TAKE_SNAPSHOT);
        }


    }

    /**
     * REMOVE_DIALOG_BOX dismisses the recorder dialog found under DIALOG_BOX, and any other value
     * opens a new dialog with that value as filePath. The tag lookup stops a second dialog from
     * opening and turns a dismiss with no dialog shown into a no-op.
     */
    public void toggleAudioManager(String filePath) {

        if (REMOVE_DIALOG_BOX.equals(filePath) && getFragmentManager().findFragmentByTag(BrowserShell.DIALOG_BOX) != null) {
            ((DialogFragment) getFragmentManager().findFragmentByTag(BrowserShell.DIALOG_BOX)).dismiss();
        } else if (!REMOVE_DIALOG_BOX.equals(filePath) && getFragmentManager().findFragmentByTag(BrowserShell.DIALOG_BOX) == null) {
            AudioRecorderDialog dialog = new AudioRecorderDialog();
            Bundle bundle = new Bundle();
            bundle.putString("filePath", filePath);
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), BrowserShell.DIALOG_BOX);
        }

    }

    /**
     * Only one listener is kept: setOnRotateListner replaces the previous one, and null turns
     * forwarding off.
     */
    private OnRotateListener mOnRotateListener;

    public interface OnRotateListener {
        void onRotate(Configuration newConfig);
    }

    public WebChromeClient getChromeWebview(){
        return webchromeClient;
    }

    /**
     * Turns a value into a JSON string literal that can be placed inside a javascript: call.
     * Example: a"b becomes "a\"b". A null value becomes the quoted text "null", not JavaScript
     * null.
     */
    private static String toJsString(String value) {
        return JSONObject.quote(value == null ? "null" : value);
    }

    public CustomWebView getWebview() {
        return webview;
    }

    public boolean getCustomHistoryBack() {
        return customHistoryBack;
    }
}
