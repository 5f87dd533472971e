/*
 * Provides a WebView subclass, built with a Context and AttributeSet, that configures itself as
 * the app's web shell in its constructor. initWebView installs a page client and a chrome client,
 * turns on JavaScript, storage and multi-window settings, sets the user agent and exposes two
 * JavaScript bridge objects. The page client lets only URLs accepted by
 * CustomWebView.isDomainWhitelisted load, shows the shared loader while a navigation runs and
 * offers a retry dialog on errors. The chrome client lays fullscreen video over the activity
 * window, logs console messages and hands file uploads to FileChooserDialog through a static
 * callback.
 */
package com.elvonia.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.CustomWebView;
import com.elvonia.core.webshell.IJavascript;

import app.LogHolder;
import app.common.DrawableRes;
import app.common.LogStore;
import app.common.StyleRes;
import app.dialogs.FileChooserDialog;
import app.dialogs.LoaderDialogManager;
import app.support.AppUtils;

public class CustomWebViewActivity extends WebView {
    public static ValueCallback uploadMessage;
    /**
     * Holds the callback from the latest onShowFileChooser; it is static so code outside this view
     * can deliver the chosen files, and each new request overwrites it.
     */
    public static ValueCallback fileUploadCallback;
    public WebView webView;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    /**
     * Static, so it refers to the settings of the most recently built instance; restoreUserAgent
     * and getWebsettings act on that one, whichever view they are called through.
     */
    private static WebSettings webSettings;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout fullscreenContainer;
    /**
     * Stock user agent captured from the first instance and shared by all later instances.
     */
    private static String userAgent;
    /**
     * Non-null while a fullscreen video view is shown; onShowCustomView uses it to turn away a
     * second one.
     */
    View customView = null;

    public CustomWebViewActivity(Context context, AttributeSet atts) {
        super(context, atts);
        initWebView(context);
    }

    private void initWebView(Context mContext) {
        webView = CustomWebViewActivity.this;
        // In the constructor these fields are still null, so both clients are always created here
        // and kept so getChromeWebview returns the same chrome client the view uses.
        if (webViewClient == null) {
            this.webViewClient = new CustomWebViewClient();
            setWebViewClient(this.webViewClient);
        }
        if (webChromeClient == null) {
            this.webChromeClient = new CustomWebChromeClient(mContext);
            setWebChromeClient(this.webChromeClient);
        }
        webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        AppUtils.getAppVersionName(CoreApplication.getAppContext());
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLightTouchEnabled(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Must run before restoreUserAgent so there is a captured string to put back.
        initUserAgent();

        //  set  user-agent
        CustomWebViewActivity.restoreUserAgent();
        // restoreUserAgent has just reset the shared settings to the captured stock string, so
        // CustomWebView.setCustomUserAgent starts from that rather than from an agent changed
        // earlier.
        CustomWebView.setCustomUserAgent(webSettings);

        // Each object becomes a global in page JavaScript under the given name, window.WebView and
        // window.Platform; page scripts call them by these names, so renaming either breaks them.
        webView.addJavascriptInterface(new WebViewJsBridge(mContext), "WebView");
        webView.addJavascriptInterface(new IJavascript(mContext), "Platform");
    }

    private void initUserAgent() {
        if (userAgent == null) {
            // Set only once per process; on the first call nothing has yet changed the settings,
            // so the WebView's stock agent is captured.
            userAgent = getSettings().getUserAgentString();
        }
    }

    public static void restoreUserAgent() {
        try {
            // Does nothing until an instance has set webSettings; any exception is caught and only
            // its message read.
            if (webSettings != null) {
                webSettings.setUserAgentString(userAgent);
            }
        } catch (Exception e) {
            String s = e.getMessage();
        }
    }

    public WebChromeClient getChromeWebview() {
        return webChromeClient;
    }

    public WebSettings getWebsettings() {
        return webSettings;
    }

    private class CustomWebViewClient extends WebViewClient {
        boolean loading = true;
        /**
         * When set, the next onPageCommitVisible is passed over and the flag cleared, so the
         * loader stays up for that commit.
         */
        boolean skipNextCommit = false;

        /**
         * Hosts the dialog on the current WebViewActivity rather than this view's context and
         * returns silently if there is none. The dialog cannot be dismissed by back or outside
         * taps: Retry reloads url in this view, Cancel closes that activity. Exceptions while
         * building or showing it are printed and not rethrown.
         */
        public void showErrorDialog(String title, String msg, final String url) {
            try {
                if (WebViewActivity.getCurrentActivity() == null) return;
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(WebViewActivity.getCurrentActivity(), StyleRes.AlertAppTheme);

                // set dialog message
                alertDialogBuilder
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(
                                "Retry",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        CustomWebViewActivity.this.loadUrl(url);
                                    }
                                });

                alertDialogBuilder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // close the dialog and the current web view activity
                                dialog.cancel();
                                if (WebViewActivity.getCurrentActivity() != null) {
                                    ((WebViewActivity) WebViewActivity.getCurrentActivity()).closeActivity();
                                }
                            }
                        });

                alertDialogBuilder.setIcon(DrawableRes.alert);

                // create dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            if (!skipNextCommit) {
                loading = true;
                LoaderDialogManager.getInstance().dismissOnUiThread();
            } else {
                skipNextCommit = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Loads whose URL fails CustomWebView.isDomainWhitelisted are halted as soon as they
            // start; this also covers loadUrl calls, which never pass through
            // shouldOverrideUrlLoading.
            if (CustomWebView.isDomainWhitelisted(url)) {
                super.onPageStarted(view, url, favicon);
            } else {
                view.stopLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogHolder.getLogger().getLogger().logError("Url Loaded - " + failingUrl);
            LoaderDialogManager.getInstance().dismissOnUiThread();
            showErrorDialog("Alert", "Internet Not Available..", failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true drops a navigation to a non-whitelisted URL with no message; for
            // allowed URLs the loader is shown and super returns false, so the WebView loads the
            // page itself.
            if (!CustomWebView.isDomainWhitelisted(url)) {
                return true;
            }
            loading = false;
            LoaderDialogManager.getInstance().showOnUiThread("Loading...");
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        Context context;

        public CustomWebChromeClient(Context mContext) {
            this.context = mContext;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A blank 1x1 bitmap replaces the default poster, so nothing visible is drawn before a
            // video starts.
            Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

            return bmp;
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }

        @Override
        public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
            // Returning false after storing the message leaves the WebView's own console handling
            // in place.
            LogStore.logConsoleMessage(consoleMessage);
            return false;
        }

        @Override
        public void onHideCustomView() {
            try {
                if (fullscreenContainer != null) {
                    ((FrameLayout) ((Activity) context).getWindow().getDecorView())
                            .removeView(fullscreenContainer);
                    fullscreenContainer = null;
                }
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning false lets the WebView show its default alert dialog.
            return false;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            try {
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                fullscreenContainer = new FrameLayout(webView.getContext());
                fullscreenContainer.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                fullscreenContainer.addView(customView);
                ((FrameLayout) WebViewActivity.getCurrentActivity().getWindow().getDecorView())
                        .addView(fullscreenContainer);
                WebViewActivity.getCurrentActivity().getWindow().getDecorView()
                        .setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            } catch (Exception e) {
                String msg = e.getMessage();
            }

            return;
        }

        @Override
        public boolean onShowFileChooser(
                final WebView webView,
                final ValueCallback filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            fileUploadCallback = filePathCallback;
            try {
                String type = "";
                type = LogHolder.getLogger().getPreferences().getString("assignmentfiletype");
                FileChooserDialog fileChooser = new FileChooserDialog(context, type);
                fileChooser.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }
}
