/*
 * Connects Firebase Dynamic Links with the BrowserShell web view. handleDynamicLink shortens a URI
 * under the configured domain prefix with a minimum app version, then calls the named JavaScript
 * function with the short link as a quoted string, or with an empty string on failure.
 * retrieveDynamicLink reads an incoming intent's pending link, stores it in the default shared
 * preferences under "shareddata" and passes it to the page's onLaunchAppByURL. Both callbacks are
 * bound to CoreApplication's current activity and expect BrowserShell's activity and web view to
 * exist when they fire.
 */
package com.elvonia.core.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.BrowserShell;

import app.common.StringResources;

import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

public class DynamicLinkHandler  {

   String className = DynamicLinkHandler.class.getName();

    /**
     * number becomes the link's Android minimum version. functionName is inserted into the script
     * unquoted, so it must be a bare JavaScript function name.
     */
    public void handleDynamicLink(Uri data,int number, String functionName){
        final String dynamicLink = CoreApplication.getAppContext().getString(StringResources.dynamic_links_uri_prefix);

        // Because the listener is registered with an activity, the Tasks API removes it when that
        // activity stops.
        FirebaseDynamicLinks.getInstance().createDynamicLink().setDomainUriPrefix(dynamicLink).setAndroidParameters(new AndroidParameters.Builder().setMinimumVersion(number ).build()).setLink(data).buildShortDynamicLink().addOnCompleteListener(CoreApplication.getActivity(), new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(final Task<ShortDynamicLink> task) {
                if (task.isSuccessful()) {
                    // This local data shadows the method parameter; from here on it is the
                    // shortened result.
                    ShortDynamicLink data = task.getResult();
                    // With functionName f and short link L, the loaded script is
                    // javascript:f("L"), because JSONObject.quote adds the quotes and escapes the
                    // text.
                    Uri link = data.getShortLink();
                    data.getPreviewLink();
                    ((BrowserShell)BrowserShell.getBorwserShellActivity()).getWebview().loadUrl("javascript:" + functionName +"(" + JSONObject.quote(link.toString()) + ")");

                } else {
                    ((BrowserShell)BrowserShell.getBorwserShellActivity()).getWebview().loadUrl( "javascript:" + functionName +"('')");
                }

            }
        });
    }

    public void retrieveDynamicLink (Intent intent){
        // The success listener is raw-typed, so the result arrives as Object and handleResult
        // casts it.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(CoreApplication.getActivity(), new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {

                handleResult((PendingDynamicLinkData) o);
            }

            public void handleResult( PendingDynamicLinkData dynamicLinkData) {
                // The result is null when the intent carried no dynamic link; both null cases
                // return without any side effect.
                Uri deepLink = null;
                if (dynamicLinkData != null) {
                    deepLink = dynamicLinkData.getLink();
                }
                if (deepLink != null) {
                    // apply writes asynchronously, and the stored link stays readable under
                    // "shareddata" after this call.
                    SharedPreferences sharedPref =PreferenceManager.getDefaultSharedPreferences(CoreApplication.getAppContext());
                    sharedPref.edit().putString("shareddata",deepLink.toString()).apply();

                    // The link comes from outside the app, so it is passed as a quoted JS string literal
                    ((BrowserShell)BrowserShell.getBorwserShellActivity()).getWebview().loadUrl(  "javascript:onLaunchAppByURL(" + JSONObject.quote(deepLink.toString()) + ")");

                }

            }

        }).addOnFailureListener(CoreApplication.getActivity(), new OnFailureListener() {
            // Failures are dropped, and no JavaScript call is made.
            @Override
            public void onFailure(Exception e) {
            }
        });
    }
}
