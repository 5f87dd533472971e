/*
 * Hosts a web view screen whose behaviour comes from launch extras, with an optional header, back
 * and close buttons, and overlays for a camera fragment and a secondary web fragment. onCreate
 * binds the views, sets up edge-to-edge insets and cookies, then passes the intent extras to
 * applyBundleOptions, which sets zoom, orientation, title bar and user agent and loads the url;
 * with no extras it closes at once. Back presses first ask the page's handleBackClick() script,
 * and native navigation runs only when that returns null. Results from pickers, cameras, recorders
 * and speech input go back to the page either through the shared upload callback on
 * CustomWebViewActivity or as JavaScript calls. The web view and the current activity are kept in
 * static fields so other code can reach them.
 */
package com.elvonia.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.LogHolder;
import app.common.AnimRes;
import app.common.IdRes;
import app.common.LayoutRes;
import app.dialogs.FileChooserDialog;
import app.dialogs.LoaderDialogManager;
import app.dialogs.ProgressDialogHelper;
import app.support.AppUtils;
import app.support.LocaleHelper;
import app.support.ScreenCaptureBlocker;
import app.webshell.CameraFragment;
import app.webshell.WebViewFragment;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.CustomWebView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {
	private static final String TAG = WebViewActivity.class.getSimpleName();
	static String getTag(){
		return TAG;
	}
	/**
	 * Set in onCreate and exposed through getCurrentActivity.
	 */
	private static  Activity currentActivity;
	private CameraFragment webFragment;
	/**
	 * Static so the static helpers destroyWebView and resetWebViewScroll, and callers of
	 * getWebView, can reach the same view that onCreate binds.
	 */
	protected static CustomWebViewActivity webView;
	protected WebChromeClient chromeClient;
	protected WebSettings webSettings;
	private CookieManager cookieManager;
	/**
	 * Set to null in closeActivity and onDestroy.
	 */
	private static WebViewActivity instance;
	/**
	 * Overridden by the "orientation" extra and matched case-insensitively against portrait,
	 * landscape and remove; any other value leaves the requested orientation unchanged.
	 */
	String orientation = "portrait";
	boolean showBackButton = false;
	/**
	 * When true and a url is loaded, full-sensor rotation is applied after, and so overrides, the
	 * orientation chosen from the "orientation" extra.
	 */
	boolean removeOrientation = false;

	private LinearLayout headerContainer;
	private ImageView backButton;
	private ImageView closeButton;
	private TextView titleView;
	private FrameLayout fragmentContainer;

	String title = "";
	/**
	 * Drives both the status bar and the navigation bar appearance in onCreate.
	 */
	private boolean lightStatusBar = true;


	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	public static CustomWebViewActivity getWebView() {
		return webView;
	}

	/**
	 * Picks which web view gets the back press: the WebViewFragment's view if that fragment is
	 * added and visible, otherwise this activity's view. Native navigation runs only when
	 * handleBackClick() evaluates to the string null; any other result means the page handled it.
	 * Exceptions are swallowed.
	 */
	private void handleBack(){
		try{

			WebViewFragment frag=WebViewFragment.getInstance();
			if(frag.isAdded() && !frag.isHidden()) {
				frag.webFragment.evaluateJavascript("handleBackClick()",new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						if(value.equalsIgnoreCase("null")){
							if(frag.webFragment.canGoBack()) {
								frag.webFragment.goBack();
							}else {
								// The fragment is hidden rather than removed, so it stays added
								// and loadWebFragment can show it again.
								WebViewActivity.this.getSupportFragmentManager().beginTransaction().hide(frag).commit();
							}
						}
					}
				});
			}else{
				webView.evaluateJavascript("handleBackClick()",new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						if(value.equalsIgnoreCase("null")){
							if(webView.canGoBack()) {
								webView.goBack();
							}else {
								// No history is left, so back leaves the activity through the
								// normal close path.
								WebViewActivity.this.closeActivity();
							}
						}
					}
				});
			}

		}catch (Exception e){

		}
	}
	/**
	 * Multiplies by screen density and truncates toward zero. For example, 20dp at density 2.625
	 * gives 52.5, which becomes 52. Returns 0 if resources cannot be read.
	 */
	private int dpToPx(int dp) {
		try {
			float density = getResources().getDisplayMetrics().density;
			return (int) (dp * density);
		}catch (Exception e){
			e.getMessage();
			return 0;
		}

	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal.
	 */
	private static String escapeForJs(String value) {
		// Backslashes are escaped first so the backslashes added for quotes and newlines are not
		// doubled again. For example, a'b\c becomes a\'b\\c. String.valueOf turns null into the
		// text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Static and null-checked so it can run from the runOnUiThread lambda in closeActivity.
	 */
	private static void destroyWebView() {
		if (webView != null) {
			webView.destroy();
		}
	}
	/**
	 * Pops only when there is an entry, so an empty back stack is left untouched.
	 */
	private static void popBackStack(FragmentManager fr) {
		if(fr.getBackStackEntryCount() > 0){
			fr.popBackStack();
		}
	}
	/**
	 * Runs after the keyboard closes. It scrolls the web view back to the top-left, drops focus
	 * and relayouts the view.
	 */
	private static void resetWebViewScroll() {
		webView.scrollTo(0, 0);
		webView.clearFocus();
		webView.requestLayout();
	}
	/**
	 * Pads the root by the system bars and cutout, with the bottom set to the larger of the bar
	 * and keyboard heights. For example, a bar of 48 and a keyboard of 800 gives 800, and a closed
	 * keyboard gives 48. Returning CONSUMED stops child views from applying the same insets again.
	 */
	private static WindowInsetsCompat applyWindowInsets(android.view.View v, WindowInsetsCompat insets) {
		Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
		Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());

		v.setPadding(
				systemBars.left,
				systemBars.top,
				systemBars.right,
				Math.max(systemBars.bottom, keyboard.bottom)
		);

		// When keyboard closes, normalize scroll
		if (keyboard.bottom == 0) {
			// Posted so the reset runs after the layout pass that the new padding triggers.
			webView.post(() -> resetWebViewScroll());
		}

		return WindowInsetsCompat.CONSUMED;
	}
	/**
	 * If the url stored under "webviewurl" matches (ignoring case), the existing fragment is just
	 * shown. Otherwise the fragment is removed with commitNow, so removal finishes before the
	 * replace transaction is built. The new fragment then goes into the root container with a
	 * back-stack entry, and the new url is recorded.
	 */
	private void loadWebFragment(String url,WebViewFragment webViewFragment,Bundle bundle){
		if(LogHolder.getLogger().getPreferences().getString("webviewurl").equalsIgnoreCase(url)){
			getSupportFragmentManager().beginTransaction().show(webViewFragment).commit();
		}else {
			getSupportFragmentManager().beginTransaction().remove(webViewFragment).commitNow();
			WebViewFragment nfrag = WebViewFragment.getInstance();
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.replace(IdRes.webview_activity,nfrag);
			nfrag.setArguments(bundle);
			t.addToBackStack(null);
			t.commit();
			LogHolder.getLogger().getPreferences().putString("webviewurl",url);
		}
	}
	/**
	 * Hide the header and allow fragment content to expand.
	 */
	private void collapseHeader() {
		headerContainer.setVisibility(View.GONE);
		RelativeLayout.LayoutParams fragParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();

		// Reset alignment rules so it won't depend on header
		fragParams.addRule(RelativeLayout.BELOW, 0);
		fragParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

		fragmentContainer.setLayoutParams(fragParams);
	}
	private void onBackButtonClick(View view) {
		handleBack();
	}

	private void onCloseButtonClick(View view) {
		closeActivity();
	}

	/**
	 * Expand header and position fragment below it.
	 */
	private void expandHeader() {
		// Only the BELOW rule is restored here; the MATCH_PARENT height set by collapseHeader is
		// kept.
		headerContainer.setVisibility(View.VISIBLE);

		// Push fragment UNDER header using layout param
		RelativeLayout.LayoutParams fragParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
		fragParams.addRule(RelativeLayout.BELOW, IdRes.headerLayout);
		fragmentContainer.setLayoutParams(fragParams);
	}

	/**
	 * Configure the title bar from the launch options.
	 */
	private void setupTitleBar(boolean showBack, String titleText) {
		// In both branches the title gets width 0 and weight 1, so it takes whatever width is
		// left. With a back button, the close button is hidden. Without one, the close button's
		// visibility is left as is and the title gets a 20dp start margin. Click listeners are
		// reattached on every call.
		try {
			titleView.setText(titleText);
			LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
			if (showBack) {
				backButton.setVisibility(View.VISIBLE);
				closeButton.setVisibility(View.GONE);

				titleParams.width = 0;
				titleParams.weight = 1;
			} else {
				backButton.setVisibility(View.GONE);
				titleParams.width = 0;
				titleParams.weight = 1;

				titleParams.setMarginStart(dpToPx(20));
			}
			titleView.setLayoutParams(titleParams);

			backButton.setOnClickListener(v -> onBackButtonClick(v));

			closeButton.setOnClickListener(v -> onCloseButtonClick(v));
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Resets the loader and progress dialog, notifies the BrowserShell page through
	 * onActivityWindowClose(), destroys this web view on the UI thread, and finishes with a fade.
	 * Any exception is logged under TAG.
	 */
	public void closeActivity(){
		try{
			LoaderDialogManager.getInstance().reset();
			ProgressDialogHelper.getInstance().dialog = null;
			instance = null;
			// Posted to the BrowserShell activity's UI thread because that web view belongs to
			// that activity.
			BrowserShell.getBorwserShellActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((BrowserShell)BrowserShell.getBorwserShellActivity()).getWebview().evaluateJavascript("onActivityWindowClose()",new ValueCallback<String>() {

						@Override
						public void onReceiveValue(String value) {
							// When the first evaluation returns a non-null value, the same
							// function is called again through a javascript: URL.
							if(!value.equalsIgnoreCase("null")){
								((BrowserShell)BrowserShell.getBorwserShellActivity()).getWebview().loadUrl("javascript:onActivityWindowClose()");

						}

						}
					});
				}
			});
		runOnUiThread(() -> destroyWebView());

		this.finish();

			overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);
		}catch (Exception e){
			LogHolder.getLogger().getLogger().logError(TAG+" closeActivity "+e.getMessage());
		}

	}
	/**
	 * Pops only while the WebViewFragment is added, with the pop posted to the UI thread.
	 */
	public void popFragments(){
		try{
			FragmentManager fm = getSupportFragmentManager();
			if(WebViewFragment.getInstance().isAdded()){
				runOnUiThread(() -> popBackStack(fm));
			}
		}catch (Exception e){
			e.getMessage();
		}

	}
	/**
	 * Each extra is optional, and a missing key keeps the current field value. Steps run in order:
	 * zoom, stored options, screen capture, header, progress bar, user agent, orientation, title
	 * bar, then url. An exception stops the remaining steps without logging.
	 */
	public void applyBundleOptions(Bundle bundle) {
		if(bundle != null) {
			try {


				if (bundle.containsKey("enablezoom")) {
					boolean isWebZoomEnabled = bundle.getBoolean("enablezoom");
					webSettings.setSupportZoom(isWebZoomEnabled);
					webSettings.setBuiltInZoomControls(isWebZoomEnabled);
				}
				if (bundle.containsKey("orientation")) {
					orientation = bundle.getString("orientation");
				}
				if (bundle.containsKey("showbackbutton")) {
					showBackButton = bundle.getBoolean("showbackbutton");
				}
				if (bundle.containsKey("title")) {
					title = bundle.getString("title");
				}
				if (bundle.containsKey("togglescreencapture")) {
					boolean disablesCreenshot = bundle.getBoolean("togglescreencapture");
					// The boolean is passed as the text true or false.
					ScreenCaptureBlocker.getInstance().setScreenCaptureFromSetting(14,String.valueOf(disablesCreenshot),WebViewActivity.this);
				}
				if (bundle.containsKey("showheader")) {
					boolean showheader = bundle.getBoolean("showheader");
					// Runs through showHeader or hideHeader, which post the layout change to the
					// UI thread.
					if(showheader)
					showHeader();
					else
						hideHeader();
				}
				if (bundle.containsKey("showprogressbar")) {
					boolean showprogressbar = bundle.getBoolean("showprogressbar");
					if(showprogressbar)
						new WebViewJsBridge(this).showProgressBar("");
				}
				if (bundle.containsKey("removeorientation")) {
					removeOrientation = bundle.getBoolean("removeorientation");
				}
				// The stock user agent is restored only when the value is "false" (ignoring case);
				// a missing key or any other value applies the custom user agent.
				if (bundle.containsKey("customuseragent") && bundle.getString("customuseragent").equalsIgnoreCase("false")){
					CustomWebViewActivity.restoreUserAgent();
				}else{
					CustomWebView.setCustomUserAgent(webSettings);
				}
				// Portrait lets the screen sleep, while landscape and remove keep it on.
				if (orientation.equalsIgnoreCase("portrait")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else if (orientation.equalsIgnoreCase("landscape")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else if (orientation.equalsIgnoreCase("remove")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				setupTitleBar(showBackButton,title);
				String url = bundle.getString("url");
				// Null or empty urls load nothing and skip the removeOrientation override.
				if (url != null && url.length() > 0) {
					webView.loadUrl(url);
					if (removeOrientation) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}

	}
	/**
	 * Work is posted to the UI thread so this can be called from any thread. Event 4 sets zoom:
	 * any text other than "true" (ignoring case) parses as false. Event 3 checks substrings in the
	 * order portrait, landscape, remove, so the last match wins; for example, "portrait-remove"
	 * ends with full sensor and the screen kept on. Other event codes do nothing.
	 */
	public void handleEvents(int event,String subScript){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					switch (event) {
						case 4:
							// toggle web zoom
							webSettings.setSupportZoom(Boolean.parseBoolean(subScript));
							webSettings.setBuiltInZoomControls(Boolean.parseBoolean(subScript));
							break;
						case 3:
							// set screen orientation
							if(subScript.contains("portrait")){
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
							if(subScript.contains("landscape")){
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
								getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
							if(subScript.contains("remove")){
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
								getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
							break;


					}
				}catch (Exception e){
					LogHolder.getLogger().getLogger().logError(getTag()+"handleEvents"+e.getLocalizedMessage());
				}

			}
		});

	}

	/**
	 * Marks the camera fragment to return its URI to the web page, then starts recording. Failures
	 * are only printed.
	 */
	public void activateWebFragment(){
		try{
			webFragment.returnUriToWeb=true;
			webFragment.startRecording();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Acts only while the fragment is visible. Hiding instead of removing keeps it added, so
	 * showWebFragmentWithDuration takes its show branch the next time.
	 */
	public void removeWebFragment(){
		try{
			if(webFragment.isAdded() && !webFragment.isHidden()) {
				webFragment.returnUriToWeb=false;
				webFragment.stopRecording();
				getSupportFragmentManager().beginTransaction().hide(webFragment).commit();
			}

		}catch (Exception e){
			e.printStackTrace();
		}

	}

	public void hideHeader() {
		try {
			runOnUiThread(() -> collapseHeader());
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Resolves the URI to a path and passes it, escaped, to the page's
	 * getRolePlayRecFileFromMobile function.
	 */
	public void sendVideoPath(Uri videoUri)
	{
		try {
			String videoPath = AppUtils.resolveFilePath(videoUri);
			System.out.println("Video Path = "+videoPath);
			webView.loadUrl("javascript:getRolePlayRecFileFromMobile('"+escapeForJs(videoPath)+"')");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The first call adds the fragment over the web view with "duration" (widened to long) in its
	 * arguments and a back-stack entry. Later calls only show it, so their duration is not passed
	 * on.
	 */
	public void showWebFragmentWithDuration(int duration)
	{
		try {
			if(!webFragment.isAdded()) {
				Bundle bundle = new Bundle();
				bundle.putLong("duration", duration);
				webFragment.setArguments(bundle);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(IdRes.webview_activity_webview, webFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}else{

				getSupportFragmentManager().beginTransaction().show(webFragment).commit();
			}

		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// camera output for the file chooser
		if (requestCode == 18) {
			if (resultCode == RESULT_OK) {
				// The camera's output URI is used when the result has no intent or the intent has
				// no data.
				Uri result = (data == null) ? FileChooserDialog.cameraOutputUri : data.getData();
				if (result == null) result = FileChooserDialog.cameraOutputUri;

				if (CustomWebViewActivity.fileUploadCallback != null) {
					CustomWebViewActivity.fileUploadCallback.onReceiveValue(new Uri[]{result});
					CustomWebViewActivity.fileUploadCallback = null;

				} else {
					webView.loadUrl("javascript:resultcallback('" + escapeForJs(AppUtils.resolveFilePath(result)) + "')");
				}
			}
			// Success paths clear the callback, so this only fires for non-OK results and answers
			// the chooser with null.
			if (CustomWebViewActivity.fileUploadCallback != null) {
				CustomWebViewActivity.fileUploadCallback.onReceiveValue(null);
				CustomWebViewActivity.fileUploadCallback = null;
				CustomWebViewActivity.uploadMessage = null;
			}
		}

		// picked file
		if (requestCode == 13) {
			if (resultCode == RESULT_OK && data.getData() != null) {

				Uri result = data.getData();
				if (CustomWebViewActivity.fileUploadCallback != null) {
					CustomWebViewActivity.fileUploadCallback.onReceiveValue(new Uri[]{result});
					CustomWebViewActivity.fileUploadCallback = null;

				} else {
					webView.loadUrl("javascript:resultcallback('" + escapeForJs(AppUtils.resolveFilePath(result)) + "')");
				}
			} else {

				if (CustomWebViewActivity.fileUploadCallback != null) {
					CustomWebViewActivity.fileUploadCallback.onReceiveValue(null);
					CustomWebViewActivity.fileUploadCallback = null;
					CustomWebViewActivity.uploadMessage = null;
				}
			}
		}
		// file path extra or picked document
		if (requestCode == 16) {
			// Extras with "filepath" become a content URI from FileProvider, with the package name
			// as the authority. Both success branches return early, which skips the null answer at
			// the end.
			if (resultCode == RESULT_OK && data.getExtras() != null && data.getExtras().getString("filepath") != null) {
				String filepath = data.getExtras().getString("filepath");
				if(filepath != null){
					Uri result = FileProvider.getUriForFile(CoreApplication.getAppContext(), AppUtils.getPackageName(), new File(filepath));
					if (CustomWebViewActivity.fileUploadCallback != null) {
						CustomWebViewActivity.fileUploadCallback.onReceiveValue(new Uri[]{result});
						CustomWebViewActivity.fileUploadCallback = null;
					} else {
						webView.loadUrl("javascript:resultcallback('"+escapeForJs(filepath)+"')");
					}
				}else{
					webView.loadUrl("javascript:resultcallback('')");

				}
				return;

			} else if (resultCode == RESULT_OK && data.getData() != null) {
				data.getData().toString();
				Uri result = Uri.parse(data.getData().toString());
				if (CustomWebViewActivity.fileUploadCallback != null) {
					CustomWebViewActivity.fileUploadCallback.onReceiveValue(new Uri[]{result});
					CustomWebViewActivity.fileUploadCallback = null;
				} else {
					webView.loadUrl("javascript:resultcallback('" + escapeForJs(AppUtils.resolveFilePath(result)) + "')");
				}
				return;

			} else if(resultCode == RESULT_OK && data.getData() == null){
				// OK without data and cancel both send an empty string so the page still gets a
				// reply.
				webView.loadUrl("javascript:resultcallback('')");

			}else if (resultCode == RESULT_CANCELED){
				webView.loadUrl("javascript:resultcallback('')");
			}
			// Reached for OK without data, for cancel and for any other result code, so a pending
			// chooser is answered with null.
			if (CustomWebViewActivity.fileUploadCallback != null) {
				CustomWebViewActivity.fileUploadCallback.onReceiveValue(null);
				CustomWebViewActivity.fileUploadCallback = null;
				CustomWebViewActivity.uploadMessage = null;
			}
		}
		// captured media
		if (requestCode == 17) {
			if (resultCode == RESULT_OK) {
				try{

					// From API 29 the returned URI is used directly. Older versions turn it into a
					// file path and wrap it in a FileProvider URI. An exception falls through to
					// the null answer below.
					if(Build.VERSION.SDK_INT >= 29) {
						if (CustomWebViewActivity.fileUploadCallback != null) {
							CustomWebViewActivity.fileUploadCallback.onReceiveValue(new Uri[]{data.getData()});
							CustomWebViewActivity.fileUploadCallback = null;
						} else {
							String photoPath = AppUtils.resolveFilePath(data.getData());
							System.out.println("Video Path = " + photoPath);
							webView.loadUrl("javascript:resultcallback('" + escapeForJs(photoPath) + "')");
						}
						return;
					}

					String photoPath = AppUtils.getPathFromUri(CoreApplication.getAppContext(), data.getData());
					Uri photoURI = FileProvider.getUriForFile(CoreApplication.getAppContext(), AppUtils.getPackageName(), new File(photoPath));
					if (CustomWebViewActivity.fileUploadCallback != null) {
						CustomWebViewActivity.fileUploadCallback.onReceiveValue(new Uri[]{photoURI});
						CustomWebViewActivity.fileUploadCallback = null;
					} else {
						webView.loadUrl("javascript:resultcallback('" + escapeForJs(photoPath) + "')");
					}
					return;
				}catch (Exception e){
					e.printStackTrace();
				}


			}

			if (CustomWebViewActivity.fileUploadCallback != null) {
				CustomWebViewActivity.fileUploadCallback.onReceiveValue(null);
				CustomWebViewActivity.fileUploadCallback = null;
				CustomWebViewActivity.uploadMessage = null;
			}
		}
		// role-play recording
		if (requestCode == 19) {
			// OK sends the resolved path, and cancel sends an empty string; other result codes
			// send nothing.
			if (resultCode == RESULT_OK) {
				try {
					String videoPath = AppUtils.resolveFilePath(data.getData());
					System.out.println("Video Path = "+videoPath);
					webView.loadUrl("javascript:getRolePlayRecFileFromMobile('"+escapeForJs(videoPath)+"')");
				}catch (Exception e){
					e.printStackTrace();
				}


			}  else if (resultCode == RESULT_CANCELED) {
				webView.loadUrl("javascript:getRolePlayRecFileFromMobile('')");
			}

		}
		// speech recognition results
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (requestCode == 1 && data != null) {
				try {
					ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					webView.loadUrl("javascript:resultcallback('" + escapeForJs(result.get(0)) + "')");
				}catch (Exception e){
					e.printStackTrace();
				}


			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();

	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onDestroy() {
		// super runs first, then the loader is reset and the web view destroyed if one was bound.
		super.onDestroy();
		if(webView != null){
			LoaderDialogManager.getInstance().reset();
			webView.destroy();

		}

		instance = null;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Enabled before super.onCreate so the window is edge-to-edge before content is set.
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		currentActivity = this;
		setContentView(LayoutRes.webviewactivity);
		LocaleHelper.applySavedLocale(CoreApplication.getActivity());
		webFragment = new CameraFragment();
		// Views exist only after setContentView. chromeClient and webSettings come from this view
		// and must be set before applyBundleOptions, which uses webSettings.
		webView = findViewById(IdRes.webview_activity_webview);
		backButton = findViewById(IdRes.backbutton);
		closeButton = findViewById(IdRes.closebutton);
		titleView = findViewById(IdRes.header_title);
		headerContainer = findViewById(IdRes.headerLayout);
		fragmentContainer = findViewById(IdRes.fragment_webview_container);
		chromeClient=webView.getChromeWebview();
		webSettings=webView.getWebsettings();
		webView.setLongClickable(true);
		try {
			// The listener is registered after webView is bound, so resetWebViewScroll in
			// applyWindowInsets has a view to act on.
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(IdRes.webview_activity),
					(v, insets) -> applyWindowInsets(v, insets));

			WindowInsetsControllerCompat controller = WindowCompat
					.getInsetsController(getWindow(), getWindow().getDecorView());

			if (controller != null) {
				controller.setAppearanceLightStatusBars(lightStatusBar);
				// Light navigation bar appearance is only applied from Android Q upward.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					controller.setAppearanceLightNavigationBars(lightStatusBar);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// Third-party cookies are enabled only for this web view.
		cookieManager.setAcceptThirdPartyCookies(webView,true);
		LoaderDialogManager.getInstance().resolveTopActivity(this);
		LoaderDialogManager.getInstance().reset();
		// Launch extras are required, and without them the activity closes straight away.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			applyBundleOptions(bundle);
		}else{
			closeActivity();
		}
	}
	/**
	 * Called from page JavaScript with a JSON string. The JSON is converted to fragment arguments,
	 * and its "url" key is required: a missing key throws and is swallowed. A url failing the
	 * domain whitelist is ignored. If the fragment is not yet added, it is placed in the root
	 * container and the url is recorded; otherwise loadWebFragment is posted to the UI thread,
	 * since JavascriptInterface calls arrive on a WebView background thread.
	 */
	@JavascriptInterface
	public void openDash(String data){
		try{
			JSONObject jobj = new JSONObject(data);
			Bundle b = AppUtils.jsonToBundle(jobj);
			String url = jobj.getString("url");
			if(!CustomWebView.isDomainWhitelisted(url)){
				return;
			}
			WebViewFragment webViewFragment = WebViewFragment.getInstance();
			if(!webViewFragment.isAdded()) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(IdRes.webview_activity, webViewFragment);
				webViewFragment.setArguments(b);
				transaction.addToBackStack(null);
				transaction.commit();
				LogHolder.getLogger().getPreferences().putString("webviewurl",url);



			}else {
				runOnUiThread(() -> loadWebFragment(url,webViewFragment,b));
			}
		}catch (Exception e){
			e.getMessage();
		}

	}

	/**
	 * Posted to the UI thread so it can be called from any thread, including applyBundleOptions.
	 */
	public void showHeader() {
		try {
			runOnUiThread(() -> expandHeader());
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		handleBack();
	}
}
