/*
 * Shows the stored log lines of one type, chosen by the "type" intent extra, as a plain list.
 * onCreate builds an adapter on the activitylog layout and fills it, and subclasses can override
 * either step.
 */
package com.elvonia.core.utils;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.common.LayoutRes;
import app.common.LogStore;

public class ListActivity extends android.app.ListActivity {

	protected ArrayAdapter createAdapter(){
		return new ArrayAdapter<String>(this,LayoutRes.activitylog);
	}
    protected void populateAdapter ( ArrayAdapter listAdapter ) {
        String type =getIntent().getStringExtra("type");
        // When the "type" extra is missing, null is passed to LogStore.
        ArrayList<String> list = LogStore.getLogsByType(type);
        if(list != null)  {
        	// An empty list shows a single placeholder row, while a null list leaves the adapter
        	// empty.
        	if(list.isEmpty()) {
            	listAdapter.add("No logs found");
            }
            for(int index = 0;index<list.size();index++) {
            	listAdapter.add(list.get(index));
            }
        }
        setListAdapter(listAdapter);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        populateAdapter(createAdapter());
    }
}
