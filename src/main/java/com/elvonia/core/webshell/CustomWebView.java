/*
 * A WebView subclass that configures itself when constructed. It installs its own page client and
 * chrome client, enables JavaScript and storage, prefixes the user agent, registers the
 * IJavascript bridge and turns downloads into a script URL. Navigations are checked against a
 * comma-separated domain list read from AppConfig, and localhost URLs with a port always pass.
 * intent: URLs are started as activities or sent to a market listing. The page client drives a
 * progress dialog, an optional WebviewLoadCallback and a retry alert. The chrome client keeps
 * upload callbacks in static fields and swaps the view for a fullscreen custom view.
 */
package com.elvonia.core.webshell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elvonia.core.CoreApplication;

import app.support.AppUtils;

import app.LogHolder;

import app.common.LogStore;
import app.common.StyleRes;
import app.common.DrawableRes;

import app.dialogs.FileChooserDialog;
import app.dialogs.LoaderDialogManager;
import app.dialogs.ProgressDialogHelper;

import app.config.AppConfig;
import app.config.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomWebView extends WebView {


    /**
     * The custom view that onShowCustomView attached to the activity decor, kept so a later call
     * can remove it and onHideCustomView can hide it.
     */
    View fullscreen = null;

    /**
     * Optional listener told when a page starts and finishes loading; while null, no notifications
     * are sent.
     */
    WebviewLoadCallback callback;

    /**
     * Always this same instance, assigned in doSettings; the download listener and the chrome
     * client reach the view through it.
     */
    WebView mWebView ;

    private WebSettings webSettings;
    private WebViewClient webviewClient;
    private WebChromeClient webchromeClient;
    /**
     * Static, so the callback stored by onShowFileChooser outlives the call until something hands
     * it the chosen files; it is shared by every instance and overwritten by each new chooser
     * request.
     */
    public static ValueCallback<Uri[]> mUploadMessageArray;

    /**
     * Returns the static single-URI callback set by the legacy openFileChooser overloads, or null
     * if none has been opened.
     */
    public ValueCallback<Uri> ValueCallback()
    {
        return mUploadMessage;
    }

    public static ValueCallback<Uri> mUploadMessage;
    /**
     * Overwritten with every non-intent URL seen online in shouldOverrideUrlLoading, including
     * URLs that are then blocked.
     */
    private String strLoadedURL = "";

    public WebChromeClient getChromeWebview()
    {
        return webchromeClient;
    }

    public WebSettings getWebsettings()
    {
        return webSettings;
    }

    /**
     * All three constructors run the same setup after super, so views created in code and inflated
     * from XML are configured alike.
     */
    public CustomWebView(Context context) {
        super(context);
        doSettings(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doSettings(context);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doSettings(context);
    }

    @SuppressLint("NewApi")
    private void doSettings(Context context) {
        mWebView = this;

        if (webviewClient == null) {
            this.setWebViewClient(webviewClient = new CustomWebViewClient());
        }

        if (webchromeClient == null) {
            this.setWebChromeClient(webchromeClient = new CustomWebChromeClient(context));
        }

        // A 1 percent initial scale, together with the wide viewport and overview mode set below,
        // makes pages start zoomed out to their full width.
        this.setInitialScale(1);
        this.setActivated(true);

        webSettings = this.getSettings();

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        //set light touch enabled/disabled
        webSettings.setLightTouchEnabled(false);

        //set support zoom
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        //use wide view port
        webSettings.setUseWideViewPort(true);

        //loads image
        webSettings.setLoadsImagesAutomatically(true);

        //set cache
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // The WebView stores neither form entries nor passwords.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // Must run after webSettings is read, because it prefixes the current agent string;
        // calling it again would add the prefix twice.
        setCustomUserAgent(webSettings);
        this.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // The bridge is registered twice, as two separate instances, so page script can call it as
        // either Platform or Android.
        this.addJavascriptInterface(new IJavascript(context),"Platform");
        this.addJavascriptInterface(new IJavascript(context),"Android");
        // Every download, whatever its MIME type, size or disposition, is handed to IJavascript
        // with a path from AppUtils, and the returned string is loaded as a URL into this same
        // view.
        mWebView.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String fileName = AppUtils.getPdfDownloadPath();
                mWebView.loadUrl(IJavascript.getBase64StringFromBlobUrl(url, fileName));
            }
        });


        // Debugging is turned on only when the value is exactly "true"; the switch is static and
        // applies to every WebView in the process.
        if ("true".equals(AppConfig.getInstance().getValue("enable_debug")))
            WebView.setWebContentsDebuggingEnabled(true);



    }

    /**
     * Returns the current agent string, or an empty string when ws is null or reading it throws.
     */
    public static String getUserAgent(WebSettings ws) {
        String strAgent="";
        try {
            if (ws != null) {
                strAgent = ws.getUserAgentString();
            }
        }
        catch (Exception exp)
        {
            exp.getMessage();
        }
        return strAgent;
    }
    /**
     * Builds "examplehttpmobileclient/android/<appVersion>/<osVersion>/<model> android
     * <osVersion>/" and puts it before the existing agent; with version 2.1, OS 13 and model X
     * this gives ".../android/2.1/13/X android 13/" followed by the default string. On failure the
     * agent is left unchanged.
     */
    public static void setCustomUserAgent(WebSettings ws){


            try {
                if (ws != null) {
                    String strAgent = ws.getUserAgentString();
                    String appVersion = AppUtils.getAppVersionName(CoreApplication.getAppContext());
                    String osVersion = Build.VERSION.RELEASE;
                    String model = Build.MODEL;
                    String strAppend = "examplehttpmobileclient/android/" + appVersion + "/" + osVersion + "/" + model + " android " + osVersion + "/";
                    ws.setUserAgentString(strAppend + strAgent);
                }
            }
            catch (Exception exp)
            {
                exp.getMessage();
            }
    }

    /**
     * Checks in order: a localhost URL with a port passes; an empty or missing
     * webview_allowed_domain value allows every URL; otherwise the URL passes only if its host
     * matches an entry. Any exception, such as a null url reaching toLowerCase, gives false.
     */
    public static boolean isDomainWhitelisted(String url) {
        boolean blnRet = false;
        try {
            try {
                if (url.toLowerCase().startsWith("http://localhost:"))
                    return true;

                String strTemp = AppConfig.getInstance().getValue("webview_allowed_domain");
                if (CommonUtils.isNullOrEmptyValue(strTemp))
                    return true;
                // Entries are not trimmed here; isHostInDomain trims and lowercases each one.
                String[] arrDomains = strTemp.split(",");
                blnRet = false;
                for (String strDomain : arrDomains) {
                    if (isHostInDomain(url, strDomain)) {
                        blnRet = true;
                        break;
                    }
                }

            } catch (Exception e) {
                e.getMessage();
            }
        }
        catch (Exception exp)
        {
            exp.getMessage();
        }
        return blnRet;
    }

    private static boolean isHostInDomain(String url, String strDomain) {
        String host = Uri.parse(url).getHost();
        // URLs with no host, such as about:blank or data: URLs, never match.
        if (host == null || strDomain == null)
            return false;
        String domain = strDomain.trim().toLowerCase();
        // Entries with a scheme are parsed as URIs; entries without one lose any path after '/'
        // and any port after ':'.
        if (domain.contains("://")) {
            domain = Uri.parse(domain).getHost();
            if (domain == null)
                return false;
        } else {
            int slash = domain.indexOf('/');
            if (slash >= 0)
                domain = domain.substring(0, slash);
            int colon = domain.indexOf(':');
            if (colon >= 0)
                domain = domain.substring(0, colon);
        }
        if (domain.startsWith("."))
            domain = domain.substring(1);
        // An entry left empty, such as a lone ".", is rejected before any host comparison.
        if (domain.isEmpty())
            return false;
        host = host.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Unlike doSettings, equals is called on the returned value, so the enable_debug value must
     * not be null here.
     */
    public static void setDebugMode() {
        String debugMode = AppConfig.getInstance().getValue("enable_debug");
        if (!debugMode.equals("true"))
            return;
        WebView.setWebContentsDebuggingEnabled(true);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Hidden and invisible window states are not passed on to the WebView.
        if (visibility != GONE && visibility != INVISIBLE)
            super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Replaces any earlier callback; passing null stops notifications.
     */
    public void setLoadCallback(WebviewLoadCallback callback) {
        this.callback = callback;
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * The callback fires before the domain check, so it also sees starts for pages that are
         * then stopped; for those, no loader is shown and super is not called.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (callback != null)
                callback.onloadStart();
            if (!isDomainWhitelisted(url)) {
                view.stopLoading();
                return;
            }

            // No loader for localhost URLs or for any URL containing showLoader=false anywhere,
            // including its query.
            if (!url.toLowerCase().startsWith("http://localhost:") && !url.contains("showLoader=false"))
                ProgressDialogHelper.getInstance().showOnUiThread("Loading...");

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (isDomainWhitelisted(url)) {
                super.onPageFinished(view, url);
            }
            if (!(url.toLowerCase().startsWith("http://localhost:")) && !url.contains("showLoader=false"))
                ProgressDialogHelper.getInstance().dismissOnUiThread();
            view.requestFocus();

            if (callback != null)
                callback.onloadComplete();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The handler is neither told to proceed nor to cancel.
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if(LogHolder.getLogger().getDeviceInfo().isConnected())
            {
                if (url.startsWith("intent")) {
                    if (!url.contains("package")) {
                        LogHolder.getLogger().getLogger().logError("shouldOverrideUrlLoading: package missing in intent");
                        // Returning false lets the WebView try to load the intent URL itself.
                        return false;
                    }

                    Intent intent = null;
                    try {
                        // This Intent is discarded; only the parsed one below is used.
                        new Intent();
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // With component and selector cleared, the activity is resolved only from
                        // action, data and categories.
                        intent.setComponent(null);
                        intent.setSelector(null);
                    } catch (URISyntaxException e) {
                        LogHolder.getLogger().getLogger().logError("shouldOverrideUrlLoading: error parsing uri " + e.getMessage());
                        return true;
                    }

                    if (BrowserShell.getBorwserShellActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        BrowserShell.getBorwserShellActivity().startActivity(intent);
                    } else {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        String[] packageParts = url.split("package=");
                        String packagePart = packageParts.length > 1 ? packageParts[1] : "";
                        String packageName = packagePart.split(";")[0];

                        // Empty when "package=" is followed directly by ';' or ends the URL, since
                        // split then drops the trailing empty part.
                        if (packageName == null || packageName.length() == 0) {
                            LogHolder.getLogger().getLogger().logError("shouldOverrideUrlLoading: error getting package name");
                            return false;
                        }

                        marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                        BrowserShell.getBorwserShellActivity().startActivity(marketIntent);
                    }
                    return true;
                } else {

                    strLoadedURL = url;
                    // Allowed URLs go to the base class, which returns false so the WebView loads
                    // them; returning true for others stops the load.
                    if (isDomainWhitelisted(url))
                        return super.shouldOverrideUrlLoading(view, url);
                    else
                        return true;
                }
            }
            else
            {
                //Show alert button.
                showalert("Alert","Internet Not Available..",url);
                LogHolder.getLogger().getLogger().logInfo("Url Loaded - " + url);
                return true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            String strMessage;
            strMessage="Internet Not Available..";
            //Show alert button.
            LogHolder.getLogger().getLogger().logInfo("Url Loaded - " + failingUrl);
            LoaderDialogManager.getInstance().dismissOnUiThread();

            showalert("Alert",strMessage,failingUrl);
        }

    }

    public void showalert(String headlineText,String widgetCaption,final String strurl)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(BrowserShell.getBorwserShellActivity(),StyleRes.AlertAppTheme);
            builder.setTitle(headlineText).setMessage(widgetCaption).setCancelable(false)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            boolean blnIsLocal = strurl.toLowerCase().startsWith("http://localhost:");
                            if(blnIsLocal == true){
                                ProgressDialogHelper.getInstance().dismissOnUiThread();
                                dialog.cancel();
                            }
                            else
                            {
                                // Calls this view's loadUrl, so the retry goes through
                                // shouldOverrideUrlLoading's online check again only if the page
                                // navigates further; the load itself starts here.
                                loadUrl(strurl);
                            }

                        }
                    });

            AlertDialog.Builder alert = builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ProgressDialogHelper.getInstance().dismissOnUiThread();
                    dialog.cancel();
                }
            }).setIcon(DrawableRes.alert);
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {

        /**
         * Must be an Activity, because openFileChooser casts it to start the chooser.
         */
        Context context;

        public CustomWebChromeClient(Context context) {
            this.context = context;
        }

        /**
         * Legacy path: stores the callback statically and opens a chooser for images only, with
         * request code 13; the chosen URI reaches the page only once something passes it to
         * mUploadMessage.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            ((Activity)context).startActivityForResult(Intent.createChooser(i, "File Chooser"), 13);
        }

        /**
         * Ignores acceptType, so this path always asks for images.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            mUploadMessageArray = filePathCallback;
            try {
                String fileType = LogHolder.getLogger().getPreferences().getString("assignmentfiletype");
                new FileChooserDialog(CoreApplication.getActivity(),fileType).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        }

        /**
         * Ignores acceptType and capture; behaves exactly like the single-argument overload.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }


        /**
         * Creates an empty file named "JPEG_<yyyyMMdd_HHmmss>_<random suffix>.jpg" in the public
         * Pictures directory and records its path, prefixed with "file:", in mCurrentPhotoPath.
         */
        private File createImageFile() throws IOException {

            File imageStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File imageFile = File.createTempFile(imageFileName, ".jpg", imageStorageDir);
            mCurrentPhotoPath = "file:" + imageFile.getAbsolutePath();

            return imageFile;
        }

        /**
         * Hides the WebView and covers the whole decor of CoreApplication.getActivity() with the
         * given view. A view from an earlier call is removed first, so only one is attached. The
         * decor is cast to FrameLayout, errors are swallowed and the callback argument is not
         * kept.
         */
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            try {
                mWebView.setVisibility(View.GONE);
                if (fullscreen != null) {
                    FrameLayout decor = (FrameLayout) CoreApplication.getActivity().getWindow().getDecorView();
                    decor.removeView(fullscreen);
                }
                fullscreen = view;
                FrameLayout decor = (FrameLayout) CoreApplication.getActivity().getWindow().getDecorView();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                decor.addView(fullscreen, params);
                fullscreen.setVisibility(View.VISIBLE);
            }catch (Exception ex)
            {
                ex.getMessage();
            }

        }

        @Override
        public void onHideCustomView() {
            try {
                fullscreen.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }catch(Exception ex)
            {
                ex.getMessage();
            }
        }

        private String mCameraPhotoPath;
        private String mCurrentPhotoPath;


        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogStore.logConsoleMessage(consoleMessage);
            return false;
        }

    }


}
