/*
 * WebView subclass that configures itself when inflated from a layout. It installs a page client
 * and a chrome client, turns on JavaScript, DOM storage, database, file and content access, and
 * exposes two Java objects to page scripts. Page starts and link taps show a shared progress
 * dialog; finished loads and errors dismiss it, and an error also opens a dialog whose Retry
 * reloads the failing address. File inputs in a page open FileChooserDialog, and the pending
 * ValueCallback is kept in the static fileChooserCallback so the code that completes the selection
 * can deliver the result.
 */
package com.elvonia.core.fragment;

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

import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.CustomWebView;
import com.elvonia.core.webshell.IJavascript;

import app.LogHolder;
import app.config.AppContext;
import app.common.DrawableRes;
import app.common.LogStore;
import app.common.StyleRes;
import app.config.Logger;
import app.dialogs.FileChooserDialog;
import app.dialogs.ProgressDialogHelper;
import app.support.AppUtils;
import app.webshell.WebAppInterface;
import app.webshell.WebViewFragment;

public class CustomWebViewFragment extends WebView {
    public WebView webView;
    /**
     * Static, so only the most recent file request is held; each new request overwrites it.
     */
    public static ValueCallback fileChooserCallback = null;
    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;
    private WebSettings settings;

    public CustomWebViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

    private void configure(Context context) {
        this.webView = this;

        // configure runs once from the constructor, so both clients are null here and always get
        // installed.
        if (webViewClient == null) {
            webViewClient = new PageWebViewClient();
            webView.setWebViewClient(webViewClient);
        }

        if (chromeClient == null) {
            chromeClient = new FileChooserChromeClient(context);
            webView.setWebChromeClient(chromeClient);
        }

        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        AppUtils.getAppVersionName(CoreApplication.getAppContext());

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLightTouchEnabled(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);

        settings.setAllowContentAccess(true);

        CustomWebView.setCustomUserAgent(settings);
        // The second argument is the global name page scripts use to reach each object,
        // window.WebView and window.Platform.
        webView.addJavascriptInterface(new WebAppInterface(context), "WebView");
        webView.addJavascriptInterface(new IJavascript(context), "Platform");

    }

    public WebChromeClient getChromeWebview() {
        return chromeClient;
    }

    public WebSettings getWebsettings() {
        return settings;
    }

    private class FileChooserChromeClient extends WebChromeClient {
        Context context;

        public FileChooserChromeClient(Context context) {
            this.context = context;
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogStore.logConsoleMessage(consoleMessage);
            // Returning false keeps the WebView's own console handling after the message is
            // stored.
            return false;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning false lets the WebView show its default alert dialog.
            return false;
        }

        @Override

        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Saved before the dialog opens, so the callback is available wherever the selection
            // is completed.
            fileChooserCallback = filePathCallback;
            try {
                AppContext logHolder = LogHolder.getLogger();
                String assignmentFileType = logHolder.getPreferences().getString("assignmentfiletype");
                FileChooserDialog fileChooserDialog = new FileChooserDialog(context, assignmentFileType);
                fileChooserDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true tells the WebView that the request is being handled, so it waits for
            // the saved callback rather than cancelling.
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        boolean pageLoaded = false;
        boolean skipCommit = true;

        public void showErrorDialog(String title, String message, final String url) {
            try {

                // The dialog is built on the activity of the current WebViewFragment instance; any
                // failure here is printed and no dialog appears.
                AlertDialog.Builder dialog = new AlertDialog.Builder(WebViewFragment.getInstance().getActivity(), StyleRes.AlertAppTheme);
                // Not cancelable, so the user must choose either Retry, which reloads the same
                // url, or Cancel.
                dialog.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        webView.loadUrl(url);
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();


                    }
                }).setIcon(DrawableRes.alert);

                dialog.show();


            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            if (pageLoaded) {
                pageLoaded = false;


            } else {
                skipCommit = true;

            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            ProgressDialogHelper.getInstance().dismissOnUiThread();


        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // Shown with an empty message; onPageFinished or onReceivedError dismisses it.
            ProgressDialogHelper.getInstance().showOnUiThread("");

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            AppContext logHolder = LogHolder.getLogger();

            Logger customLogger = logHolder.getLogger();
            // Only the failing url is logged; errorCode and description are not used.
            customLogger.logError("Url Loaded - " + failingUrl);

            // Dismissed first, so the spinner is gone when the alert appears.
            ProgressDialogHelper.getInstance().dismissOnUiThread();

            // Every error code gets this same message.
            showErrorDialog("Alert", "Internet Not Available..", failingUrl);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            skipCommit = false;

            // Shows the spinner as soon as a link is followed, ahead of onPageStarted.
            ProgressDialogHelper.getInstance().showOnUiThread("");


            // The default returns false, so the WebView loads the url itself.
            return super.shouldOverrideUrlLoading(view, url);
        }


    }

}
