/*
 * Exposes methods that JavaScript in a WebView can call, each marked with @JavascriptInterface.
 * Most calls forward to shared singletons: WebViewFragment for zoom, orientation, header and
 * closing; ProgressDialogHelper for progress dialogs; the logger's preferences store; AppConfig
 * for URLs; and ContentStore for saving content. Most methods catch their own exceptions, log
 * them, and return a fallback value such as "", false or a default URL, so script calls get an
 * answer even when the native side fails. The constructor's context starts the browser intent and
 * builds image dialogs.
 */
package app.webshell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.elvonia.core.activity.WebViewJsBridge;
import com.elvonia.core.webshell.BrowserShell;

import app.support.AppUtils;

import app.LogHolder;

import app.dialogs.ImageDialog;
import app.dialogs.ProgressDialogHelper;

import app.config.AppConfig;
import app.config.Constants;

import app.form.ContentStore;

public class WebAppInterface {
    /**
     * Log lines carry WebViewJsBridge's simple name, not this class's name.
     */
    private static final String TAG = WebViewJsBridge.class.getSimpleName();
    static WebAppInterface instance = null;

    Context context;

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(Context c) {
        context = c;
    }

    @android.webkit.JavascriptInterface
    public static void showProgressBar(String message) {
        ProgressDialogHelper.getInstance().showOnUiThread(message);
    }

    @android.webkit.JavascriptInterface
    public void closeProgressBar() {
        ProgressDialogHelper.getInstance().dismissOnUiThread();
    }

    @android.webkit.JavascriptInterface
    public void enableZoom(boolean enable) {
        try {
            // Event code 4 carries the flag as the string "true" or "false". Any exception here is
            // swallowed without logging.
            WebViewFragment.getInstance().handleEvent(4, String.valueOf(enable));
        } catch (Exception ex) {

        }

    }

    @android.webkit.JavascriptInterface
    public void finishActivity() {

        WebViewFragment.getInstance().closeActivity();

    }

    @android.webkit.JavascriptInterface
    public String getAppLocalURL() {
        // Stays "" if the shell lookup or URL building throws, so the script receives an empty
        // string rather than an error.
        String localURL = "";
        try {
            BrowserShell appShell = (BrowserShell) BrowserShell.getBorwserShellActivity();
            localURL = appShell.getDefaultURL(AppUtils.getUrlParams());
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError("getAppLocalURL = " + e.getMessage());
        }
        // Logged through logError whether or not the lookup succeeded.
        LogHolder.getLogger().getLogger().logError(TAG + " getAppLocalURL =" + localURL);
        return localURL;
    }

    @android.webkit.JavascriptInterface
    public String getLocalServerPath() {
        try {
            AppConfig appCnfg = AppConfig.getInstance();
            // An empty LOCALDOMAIN and a config exception both fall back to the same
            // localhost:9999 address.
            if (!"".equals(appCnfg.getValue("LOCALDOMAIN"))) {
                return appCnfg.getValue("LOCALDOMAIN");
            } else {
                return "http://localhost:9999";
            }
        } catch (Exception ce) {
            LogHolder.getLogger().getLogger().logError(TAG + "getLocalServerPath" + ce.getLocalizedMessage());
            return "http://localhost:9999";
        }
    }

    @android.webkit.JavascriptInterface
    public String getPreference(String key) {
        try {
            return LogHolder.getLogger().getPreferences().getString(key);
        } catch (Exception ce) {
            LogHolder.getLogger().getLogger().logError(TAG + "getPreference" + ce.getLocalizedMessage());
            // Both a missing store and a failed read reach the script as "".
            return "";
        }
    }

    @android.webkit.JavascriptInterface
    public void openBrowser(String url) {
        try {
            if (!url.trim().toLowerCase().startsWith("http://") && !url.trim().toLowerCase().startsWith("https://")) {
                //relative path append domain
                AppConfig appCnfg = AppConfig.getInstance();
                String configuredURL = appCnfg.getValue("APIDOMAIN");
                String[] configuredURLDomain = configuredURL.split("//");
                url = configuredURL + url;
            }
            // ACTION_VIEW lets the system pick the app that opens the URL. If the start fails, the
            // exception is only logged.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError(ex.getMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public boolean saveObject(String aObject, String aKey, String aCoreKey, String aHashKey) {
        try {

            // An object equal to the reserved key is refused with false before the store is
            // touched.
            if (aObject.equals(Constants.KeyConstants.RESERVED_KEY))
                return false;

            // The last two arguments are always fixed as false and "" for calls from the page.
            return ContentStore.saveContent(aObject, aKey, aCoreKey, aHashKey, false, "");
        } catch (Exception ex) {
            LogHolder.getLogger().getLogger().logError("Exception in saveObj = " + ex.getMessage());
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public void setDeviceOrientation(String type) {
        try {
            // Event code 3 passes the orientation string through as given.
            WebViewFragment.getInstance().handleEvent(3, type);
        } catch (Exception ce) {
            LogHolder.getLogger().getLogger().logError(TAG + "setDeviceOriendation" + ce.getLocalizedMessage());
        }
    }

    @android.webkit.JavascriptInterface
    public void setPreference(String key, String value) {
        try {
            LogHolder.getLogger().getPreferences().putString(key, value);
        } catch (Exception ce) {
            LogHolder.getLogger().getLogger().logError("setPreference" + ce.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    public void showCustomWebviewHeader(boolean status){
        try {
            if (status) {
                WebViewFragment.getInstance().showHeader();
            } else {
                WebViewFragment.getInstance().hideHeader();
            }
        } catch(Exception ex) {
            ex.getMessage();
        }
    }
    @JavascriptInterface
    public void showImageDialog(String url){
        // Bridge calls come on a background thread; a dialog is made and shown on the UI thread.
        BrowserShell.getBorwserShellActivity().runOnUiThread(() -> {
            ImageDialog imageDialog = new ImageDialog(context);
            // Show the dialog
            imageDialog.show();
            // The image source is set only after the dialog is shown, inside the same UI-thread
            // task.
            imageDialog.setImageSource(url);
        });
    }
}
