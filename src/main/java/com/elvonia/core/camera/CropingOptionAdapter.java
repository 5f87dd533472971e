package com.elvonia.core.camera;

import android.support.v4.media.a_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.common.LayoutRes;

public class CropingOptionAdapter extends ArrayAdapter {
    private ArrayList items;
    private LayoutInflater inflater;

    protected CropingOptionAdapter() {
        super(null, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            inflater.inflate(LayoutRes.croping_selector, null);
        }

        a_2.a(items.get(position));

        return null;
    }


}
