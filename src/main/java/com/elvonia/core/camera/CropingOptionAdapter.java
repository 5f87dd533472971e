/*
 * Adapter that inflates the croping_selector row for each position, reusing a recycled row when
 * one is passed and creating the inflater once from the parent's context.
 */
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
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        if (convertView == null) {
            convertView = inflater.inflate(LayoutRes.croping_selector, parent, false);
        }

        // Throws NullPointerException when the item at this position is null.
        java.util.Objects.requireNonNull(items.get(position));

        return convertView;
    }


}
