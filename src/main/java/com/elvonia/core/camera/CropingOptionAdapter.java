package com.elvonia.core.camera;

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

        java.util.Objects.requireNonNull(items.get(position));

        return null;
    }


}
