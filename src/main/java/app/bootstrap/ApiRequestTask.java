/*
 * Runs one API request from the web page on a background thread and hands the result to page
 * JavaScript. The request is a JSON string given as the first execute argument. doInBackground
 * passes it to executeRequest, which chooses an upload, POST, GET, download, device sync or
 * reflective IJavascript call and wraps the outcome as JSON. executeRequest stores the method and
 * callback name in fields that deliverResult reads later on the UI thread, so one instance serves
 * one request.
 */
package app.bootstrap;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.elvonia.core.activity.WebViewActivity;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.IJavascript;

import java.lang.reflect.Method;

import app.LogHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sync.ProductSync;

import app.webshell.WebViewFragment;

import app.config.AppConfig;
import app.config.FileManager;
import app.config.HttpHelper;
import app.config.HttpResult;

public class ApiRequestTask extends AsyncTask {
	ProgressDialog progressDialog;
	String callbackName = "";
	/**
	 * Set by executeRequest together with callbackName; deliverResult sends no callback when this
	 * is Device in any case, or when callbackName is empty.
	 */
	String method = "";
	private static final String TAG = "a";
	private Activity activity;
	
	public ApiRequestTask(Activity activity) {
		this.activity = activity;
		progressDialog = new ProgressDialog(this.activity);
	}
	
	
	
	/**
	 * Reads the same request JSON as executeRequest: url names a public IJavascript method, and
	 * data is a JSON array whose items become String arguments, so the lookup uses the name and a
	 * String-only parameter list. For example, data [1,"x"] calls name(String,String) with "1" and
	 * "x". Returns String.valueOf of the return value, or an empty string when classname is not
	 * Platform, the method returns null, or any step throws.
	 */
	private String invokePlatformApi(String data) 
	{
		
		
		String response="";
		try 
		{    			
			JSONObject jsobj=new JSONObject(data);				
			String method_name=jsobj.getString("url");
			String  jsondata =jsobj.getString("data");
			
			String classname = jsobj.getString("classname");
			if(classname.equalsIgnoreCase("Platform")){
			Method method;
			Object retobj = null;
			Class[] paramtype=new Class[0];
			Object[] values=new Object[0];

			// a malformed argument list still invokes the method with the arguments read so far
			try {
				JSONArray jsarray= new JSONArray(jsondata);
				if(jsarray.length()>0)
				{
					values=new String[jsarray.length()];
					paramtype=new Class [jsarray.length()];
				}
				for(int i=0;i<jsarray.length();i++)
				{
					values[i]=String.valueOf(jsarray.get(i));
					paramtype[i]=String.class;
				}
			} catch (JSONException je) {
				LogHolder.getLogger().getLogger().logError(" Asynctask "+je.getMessage());
			
			}
			catch (Exception ex) {
				LogHolder.getLogger().getLogger().logError(" Asynctask "+ex.getMessage());
			
			}   

				IJavascript instance=new IJavascript( activity);
				method =IJavascript.class.getMethod(method_name, paramtype);
				retobj =method.invoke(instance, values);

				if(retobj!=null)
				{
					String toreturn=String.valueOf(retobj);
					response=toreturn;
				}
		   
			}   
		}
		catch (Exception ex) {
			LogHolder.getLogger().getLogger().logError(TAG+" processAPIS "+ex.getMessage());
		} 
		return response;
	}

	/**
	 * A missing data, url, method or callback key throws, and the outer catch leaves an empty
	 * result. Each HTTP branch returns the string {"data": trimmed message, "status": status
	 * code}, while Device, unknown methods and failures return an empty string.
	 */
	protected String executeRequest(String... paramArray) {
		String apiname = paramArray[0];
		String result = "";

		try {
			HttpResult response = null;
			HttpResult.unsetResult();
			JSONObject apiObject = new JSONObject(apiname);
			String data = apiObject.getString("data");
			String url = apiObject.getString("url");
			String localUrl = "";
			if (apiObject.has("localurl"))
				localUrl = apiObject.getString("localurl");

			method = apiObject.getString("method");
			callbackName = apiObject.getString("callback");

			// This check runs before the method checks, so file: data is always uploaded whatever
			// method says; both prefix spellings have the same length, so one substring strips
			// either.
			if (data.startsWith("file:") || data.startsWith("File:")) {
				String uploadFileName = data.substring("file:".length());
				String fileUpload = "no";
				if (apiObject.has("isdirectupload"))
					fileUpload = apiObject.getString("isdirectupload");
				// When isdirectupload is missing or is no in any case, the upload goes through
				// FileManager.fetchResponse; any other value uses HttpHelper.uploadFile.
				if (fileUpload.equalsIgnoreCase("no"))
					response = FileManager.fetchResponse(url,
							uploadFileName);
				else
                    response = new HttpHelper().uploadFile(url, uploadFileName);
                result = new JSONObject().put("data", response.getMessage().trim())
						.put("status", response.getStatusCode()).toString();
				return result;
			} else if (method.equalsIgnoreCase("POST")) {
				if (url.contains("?"))
					url += "&requestfrom=app";
				else
					url += "?requestfrom=app";

                response = new HttpHelper().postWithHeaders(url, data, null);
                result = new JSONObject().put("data", response.getMessage().trim())
						.put("status", response.getStatusCode()).toString();
				return result;
			} else if (method.equalsIgnoreCase("GET")) {
				if (url.contains("?"))
					url += "&requestfrom=app";
				else
					url += "?requestfrom=app";

				if (url.contains("?") && data.length() > 0)
					url = url + "&" + data;
				else if (data.length() > 0)
					url = url + "?" + data;
                response = new HttpHelper().getRequest(url);
                result = new JSONObject().put("data", response.getMessage().trim())
						.put("status", response.getStatusCode()).toString();
				return result;
			} else if (method.equalsIgnoreCase("DOWNLOAD")) {
				boolean isresume = false;
                response = new HttpHelper().downloadFile(url,
						localUrl, isresume);

				// For downloads, data is a JSON object that is registered through
				// FileManager.addDownloadFile only after status 200 and with sync false. A missing
				// sync key throws, so the whole call returns an empty string.
				if (data.length() > 0 && response.getStatusCode() == 200) {
					JSONObject jsobj = new JSONObject(data);
					if (!jsobj.getBoolean("sync"))
						FileManager.addDownloadFile(jsobj);
				}
				result = new JSONObject()
						.put("data", response.getMessage().trim().toString())
						.put("status", response.getStatusCode()).toString();
				return result;
			} else if (method.equalsIgnoreCase("Device")) // Device Sync
			{
				JSONObject prefObject = AppConfig.getInstance()
						.getJsonObject("sync");

				// Device validation runs only when the sync config's device_sync flag is true, and
				// the page receives nothing back.
				if (prefObject.getBoolean("device_sync")) {
				ProductSync.validateDevice();

				}
				result = "";
				return result;
			}

			else if (method.equalsIgnoreCase("internalapi")) {
				try {
					// The whole request string is passed, so its url and data fields give the
					// method name and its arguments.
					result = invokePlatformApi(apiname);			
				} 
				catch (Exception e) {
					LogHolder.getLogger().getLogger().logError(" Async Task isMultipleContentAvailable"+ e.getLocalizedMessage());
				}	
			
		      
			}

		} catch (Exception e) {
			LogHolder.getLogger().getLogger()
					.logError("\n Async Task " + e.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Places result unquoted into javascript:callback(result), so a JSON result arrives as an
	 * object literal and an empty one as callback(). The target WebView is chosen by the
	 * activity's simple class name, and other activities get no call.
	 */
	protected void deliverResult(String result) {
		super.onPostExecute(result);
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		}
		if (!method.equalsIgnoreCase("Device")) {
			if (callbackName.length() > 0) {
				StringBuffer url = new StringBuffer();
				url.append("javascript:");
				url.append(callbackName);
				url.append("(");
				url.append(result);
				url.append(")");
				try {
					String activityName = activity.getClass().getSimpleName();
					if (activityName.equalsIgnoreCase("WebViewActivity")) {
					WebViewActivity currentWebView=(WebViewActivity)WebViewActivity.getCurrentActivity();
					WebViewActivity.getWebView().evaluateJavascript(url.toString(), null);
					}
					else if (activityName.equalsIgnoreCase("MainActivity")) {
						Fragment f = WebViewFragment.getInstance();
						
						// The fragment's web view is used only while the fragment is added and not
						// detached; otherwise the BrowserShell activity's web view receives the
						// call.
						if (f.isAdded()
								&& !f.isDetached()) {
							WebView webView = WebViewFragment
									.getInstance().webFragment;
							if(webView!=null)
                                webView.evaluateJavascript(url.toString(), null);
						} else {
							BrowserShell currentActivity = (BrowserShell) BrowserShell
									.getBorwserShellActivity();
							currentActivity.getWebview().evaluateJavascript(url.toString(), null);
						}
					}
				} catch (Exception es) {
					// Any failure while finding or calling a web view is discarded, and the page
					// then gets no callback.
					es.getMessage();
				}
			}

		}

	}

	@Override
	protected Object doInBackground(Object[] paramArrayOfParams) {
		return executeRequest((String) paramArrayOfParams[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is not cancelable, so it stays up until deliverResult dismisses it.
		if (!progressDialog.isShowing()
				&& BootstrapManager.getInstance().isShowDialog()) {
			progressDialog.setMessage(BootstrapManager.getInstance()
					.getMessage());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

}
