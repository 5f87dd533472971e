/*
 * Fragment that hosts a CustomWebViewFragment under an optional header with back, close and title,
 * configured from a Bundle. One instance is shared through the static getInstance, which bridge
 * code calls to route page requests, and onDestroy and onDetach clear it. Setup follows lifecycle
 * order: onAttach keeps the context, onCreateView finds the views, turns on cookies and applies
 * the arguments through applyOptions, onViewCreated loads the stored url, and onResume adjusts the
 * user agent. Calls from other threads, such as handleEvent, hideHeader and showHeader, post their
 * work to the UI thread.
 */
package app.webshell;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.fragment.CustomWebViewFragment;
import com.elvonia.core.webshell.BrowserShell;

import app.support.AppUtils;
import app.support.LocaleHelper;
import app.support.ScreenCaptureBlocker;

import app.common.IdRes;
import app.common.LayoutRes;

import app.LogHolder;

import app.dialogs.LoaderDialogManager;
import app.dialogs.ProgressDialogHelper;

public class WebViewFragment extends Fragment {
    private static final String TAG = "m";
    /**
     * Created lazily by getInstance. An instance made there has no views or activity until a
     * fragment manager attaches it, so calls that need them throw and are caught until then.
     */
    private static WebViewFragment instance = null;
    private LinearLayout headerLayout;
    private FrameLayout webviewContainer;
    private ImageView backButton;
    private ImageView closeButton;
    private TextView titleView;
    public CustomWebViewFragment webFragment;
    protected WebSettings webSettings;
    View fullscreenView = null;
    /**
     * Applied by every applyOptions call. Matching is case-insensitive, and an unknown value
     * leaves the orientation as it is.
     */
    String orientation = "portrait";
    boolean showBack = false;
    /**
     * When set, onViewCreated switches to full-sensor orientation with the screen kept on, after
     * the page load is scheduled.
     */
    boolean removeOrientation = false;
    String title = "";
    private Context context;
    protected WebChromeClient chromeClient;
    private CookieManager cookieManager;
    /**
     * Written at the end of applyOptions. onViewCreated can read it because onCreateView, which
     * calls applyOptions, runs first.
     */
    String url;
    View rootView;

    public WebViewFragment() {
        System.out.println("");
    }

    /**
     * Asks the page's handleBackClick(). evaluateJavascript reports an undefined or null result as
     * the string "null", meaning the page did not handle the click. The WebView then goes back in
     * history or the screen closes. Any other result runs onActivityWindowClose() in the shell's
     * main WebView instead.
     */
    private void handleBackClick3() {
        try {
            webFragment.evaluateJavascript("handleBackClick()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (s.equalsIgnoreCase("null")) {
                        if (webFragment.canGoBack()) {
                            webFragment.goBack();
                        } else {
                            closeActivity();
                        }
                    } else {
                        BrowserShell browserShell = (BrowserShell) BrowserShell.getBorwserShellActivity();
                        WebView webview = browserShell.getWebview();
                        webview.loadUrl("javascript:onActivityWindowClose()", null);
                    }
                }
            });
        } catch (Exception ex) {

        }

    }

    /**
     * Synchronized so two threads cannot create two instances at once.
     */
    public static synchronized WebViewFragment getInstance() {
        if (instance == null)
            instance = new WebViewFragment();
        return instance;
    }
    /**
     * Runs the shell page's onActivityWindowClose() through a javascript: URL.
     */
    private static void closeWebviewActivity(){
        BrowserShell browserShell = (BrowserShell) BrowserShell.getBorwserShellActivity();
        WebView webview = browserShell.getWebview();
        webview.loadUrl("javascript:onActivityWindowClose()", null);

    }

    private static  void showProgress(){
        ProgressDialogHelper.getInstance().showOnUiThread("");
    }

    private void loadPageUrl(){
        webFragment.loadUrl(url);
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * Hides this fragment first, then runs the close script on the UI thread. If the fragment is
     * not attached, requireActivity throws and the error is logged.
     */
    public void closeActivity() {
        try{
            removeFragment();
            requireActivity().runOnUiThread(()->closeWebviewActivity());
        }catch(Exception ce){
            LogHolder.getLogger().getLogger().logError("" + TAG + " closeActivity " + ce.getMessage());
        }
    }

    /**
     * Code 3 sets orientation and code 4 sets zoom, and other codes do nothing. Orientation
     * matches by substring and checks each word in order, so every matching word applies and the
     * last one wins: "portrait remove" ends in full-sensor mode with the screen kept on. Portrait
     * clears the keep-screen-on flag, and the other two set it.
     */
    public void handleEvent(int code, String value) {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (code == 3){
                        if (value.contains("portrait")){
                            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        if (value.contains("landscape")){
                            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        if (value.contains("remove")){
                            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }

                    }
                    if (code == 4) {
                        boolean enableZoom = Boolean.parseBoolean(value);
                        // webSettings is assigned in onCreateView, so a call before that throws
                        // here and is logged.
                        webSettings.setSupportZoom(enableZoom);
                        webSettings.setBuiltInZoomControls(enableZoom);
                    }
                } catch (Exception ce) {
                    LogHolder.getLogger().getLogger().logError(WebViewFragment.getLogTag() + "handleEvents" + ce.getLocalizedMessage());
                }
            }
        });

    }

    private void hideHeaderLayout() {
        headerLayout.setVisibility(View.GONE);

        // Adjust the WebView container layout
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webviewContainer.getLayoutParams();
        // Rule value 0 drops the BELOW rule, and MATCH_PARENT lets the web content fill the space
        // the header left.
        layoutParams.addRule(RelativeLayout.BELOW, 0);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        webviewContainer.setLayoutParams(layoutParams);
    }

    private void onBackClick(View view) {
        // Handle back button click
        handleBackClick3();
    }

    private void onCloseClick(View view) {
        // Handle close button click
        closeActivity();
    }

    private void showHeaderLayout() {
        headerLayout.setVisibility(View.VISIBLE);
        // Adjust the WebView container layout
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webviewContainer.getLayoutParams();
        // Restores the BELOW rule so the web content sits under the header again. The height set
        // by hideHeaderLayout stays as it is.
        layoutParams.addRule(RelativeLayout.BELOW, IdRes.headerLayout);
        webviewContainer.setLayoutParams(layoutParams);
    }

    /**
     * Exactly one button stays visible: showBack hides close, and otherwise back is hidden.
     * INVISIBLE keeps the button's space in the header, and both listeners are always attached.
     */
    private void setupHeader(boolean showBack, String title) {
        try {
            titleView.setText(title);
            if (showBack) {
                closeButton.setVisibility(View.INVISIBLE);

            } else {
                backButton.setVisibility(View.INVISIBLE);
            }

            // Set click listeners for the header buttons
            backButton.setOnClickListener(this::onBackClick);
            closeButton.setOnClickListener(this::onCloseClick);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {

        // Set a custom user agent
        String appVersion = "";
        appVersion = AppUtils.getAppVersionName(CoreApplication.getAppContext());
        String deviceOSVersion = Build.VERSION.RELEASE;

        String deviceModel = Build.MODEL;

        String defualtuseragent = "samplehttpmobileclient/android/";
        // Built from a fixed prefix, the app version, the OS release, the device model and the
        // current user agent.
        String rootureluseragent = defualtuseragent + appVersion + "/" + deviceOSVersion + "/" + deviceModel + " android " + deviceOSVersion + "/" + webSettings.getUserAgentString();
        // The prefix check stops repeated resumes from adding the prefix again to a user agent
        // that was already changed.
        if (!webSettings.getUserAgentString().startsWith(defualtuseragent))
            webSettings.setUserAgentString(rootureluseragent);
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null or empty url loads nothing. Both posts go to the main looper, so the progress
        // dialog is shown before the page load 100 ms later.
        if (url != null && url.length() > 0) {
            new Handler(Looper.getMainLooper()).post(() -> showProgress());
            new Handler(Looper.getMainLooper()).postDelayed(() -> loadPageUrl(), 100);
            if (removeOrientation) {
                CoreApplication.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                CoreApplication.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        }
    }

    /**
     * Optional keys are applied only when present, but orientation, header setup and url are
     * applied on every call. A bundle without "url" sets url to null, and one without
     * "orientation" reapplies the stored value. Any exception silently skips the remaining steps.
     */
    public void applyOptions(Bundle bundle) {
        if (bundle != null) {
            try {
                if (bundle.containsKey("showprogressbar")) {
                    if (bundle.getBoolean("showprogressbar")) {
                        ProgressDialogHelper.getInstance().showOnUiThread("");
                    }
                }
                if (bundle.containsKey("enablezoom")) {
                    boolean enableZoom = bundle.getBoolean("enablezoom");
                    webSettings.setSupportZoom(enableZoom);
                    webSettings.setBuiltInZoomControls(enableZoom);
                }
                if (bundle.containsKey("orientation")){
                    orientation =  bundle.getString("orientation");
                }
                if (bundle.containsKey("showbackbutton")){
                    showBack =  bundle.getBoolean("showbackbutton");
                }
                if (bundle.containsKey("title")){
                    title =  bundle.getString("title");
                }
                if (bundle.containsKey("togglescreencapture")){
                    boolean flag =  bundle.getBoolean("togglescreencapture");
                    ScreenCaptureBlocker.getInstance().setScreenCaptureFromSetting(14,String.valueOf(flag),context);
                }
                if (bundle.containsKey("showheader")){
                    if (bundle.getBoolean("showheader")) {
                        // runOnUiThread runs at once when already on the UI thread, as it is when
                        // onCreateView calls this method.
                        showHeader();
                    } else {
                        hideHeader();
                    }
                }
                if (bundle.containsKey("removeorientation")) {
                    removeOrientation =  bundle.getBoolean("removeorientation");
                }
                // Uses an exact case-insensitive match here, unlike handleEvent, which matches
                // substrings.
                if (orientation.equalsIgnoreCase("portrait")){
                    CoreApplication.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    CoreApplication.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (orientation.equalsIgnoreCase("landscape")) {
                    CoreApplication.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    CoreApplication.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (orientation.equalsIgnoreCase("remove")){
                    CoreApplication.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    CoreApplication.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                setupHeader(showBack, title);

                url = bundle.getString("url");
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    public void removeFragment() {
        try {
            // Hides rather than removes, so the fragment and its WebView stay in the manager and
            // onHiddenChanged(true) follows. commit() applies the change asynchronously.
            this.getActivity().getSupportFragmentManager().beginTransaction().hide(this).commit();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }


    public void hideHeader() {
        try {
            requireActivity().runOnUiThread(()->hideHeaderLayout());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showHeader() {
        try {
           requireActivity().runOnUiThread(()-> showHeaderLayout());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(LayoutRes.webviewfragment, container, false);
            // The saved locale is applied to the activity before the views are read.
            LocaleHelper.applySavedLocale(CoreApplication.getActivity());

            webFragment = (CustomWebViewFragment) rootView.findViewById(IdRes.fragment_webview);

            backButton = rootView.findViewById(IdRes.backbutton);
            closeButton = rootView.findViewById(IdRes.closebutton);
            titleView = rootView.findViewById(IdRes.header_title);

            headerLayout  =  rootView.findViewById(IdRes.headerLayout);

            webviewContainer  =  rootView.findViewById(IdRes.fragment_webview_container);
        } catch(Exception ex) {
            ex.getMessage();
        }

        chromeClient = webFragment.getChromeWebview();
        webSettings = webFragment.getWebsettings();
        webFragment.setLongClickable(true);
        webFragment.setBackgroundColor(Color.WHITE);
        // Enable cookies, including third-party cookies
        cookieManager = CookieManager.getInstance();
        // Third-party cookies are enabled per WebView, so the hosted view is passed.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webFragment, true);

        // Shown before the options are applied, and onViewCreated shows it again when a url is
        // set.
        ProgressDialogHelper.getInstance().showOnUiThread("");
        // Get the Bundle argument
        Bundle bundle = getArguments();
        if (bundle != null) {
            applyOptions(bundle);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Only a view that was found is destroyed, after the loader dialog manager is reset.
        if (webFragment !=null) {
            LoaderDialogManager.getInstance().reset();
            webFragment.destroy();
        }
        // Cleared unconditionally, so getInstance builds a new fragment next time.
        instance = null;

    }

    @Override
    public void onDetach() {

        // Cleared again on detach, which follows onDestroy.
        instance = null;
        super.onDetach();

    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            System.out.println("not hidden");
        }
        else{
            System.out.println("hidden");
        }
    }

}
