/*
 * Hosts two tabs that each embed ListActivity, with type "0" for activity logs and "1" for web
 * logs, plus an options menu that clears logs. After clearing, the activity finishes and
 * relaunches its own intent, so both tabs rebuild their lists from the store.
 */
package com.elvonia.core.utils;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.elvonia.core.CoreApplication;

import app.support.LocaleHelper;

import app.common.IdRes;
import app.common.LayoutRes;
import app.common.LogStore;
import common.MenuRes;

public class LogActivity extends TabActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(LayoutRes.log_table);
	    // The saved locale is applied to the activity that CoreApplication returns, not
	    // necessarily to this one.
	    LocaleHelper.applySavedLocale(CoreApplication.getActivity());
	    TabHost tabhost = (TabHost)findViewById(android.R.id.tabhost); 
        // A TabHost obtained through findViewById must have setup called before tabs are added.
        tabhost.setup();
        
        // Tab for activity logs
        TabSpec spec1 = tabhost.newTabSpec("activity logs");
        spec1.setIndicator("activity logs");
        
        // NO_HISTORY keeps the embedded list activity out of the back stack.
        Intent recSubIntent = new Intent(getApplicationContext(), ListActivity.class).putExtra("type", "0").addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        spec1.setContent(recSubIntent);
        
        // Tab for web logs
        TabSpec spec2 = tabhost.newTabSpec("web logs");
        spec2.setIndicator("web logs");
        
        Intent recStartIntent = new Intent(getApplicationContext(), ListActivity.class).putExtra("type", "1").addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        spec2.setContent(recStartIntent);
                
        tabhost.addTab(spec1);
        tabhost.addTab(spec2);
	}
	
	 
	 @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(MenuRes.log_menu, menu);
		 return super.onCreateOptionsMenu(menu);
	 }
	 private void reloadActivity(){
		 // Finishing and then starting the same intent recreates both tabs, so the cleared logs
		 // disappear from view.
		 finish();
		 Intent intent = getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		 startActivity(intent);
	 }
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The first item clears type "0" and the second clears type "1"; every other item passes
		// null to clearLogs and then reloads.
		if(item.getItemId() == IdRes.action_del_log) {
			LogStore.clearLogs("0");
			reloadActivity();
		}else if(item.getItemId() == IdRes.action_del_web_log) {
			LogStore.clearLogs("1");
			reloadActivity();
		}else {
			LogStore.clearLogs(null);
			reloadActivity();
		}		
		return super.onOptionsItemSelected(item);
	}
	    

}
