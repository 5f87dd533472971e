/*
 * Wraps a toolbar layout whose root is itself the Toolbar, so no child lookup is needed and bind
 * only rejects a null view.
 */
package com.elvonia.iTutor2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.elvonia.iTutor2.R;

public final class ToolbarBinding {
  private final Toolbar rootView;

  public final Toolbar toolbar;

  public static ToolbarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public View getRoot() {
    return getRootView();
  }

  public static ToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public Toolbar getRootView() {
    return rootView;
  }

  private ToolbarBinding(Toolbar rootView, Toolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  public static ToolbarBinding bind(View view) {
    if (view == null) {
      throw new NullPointerException("rootView");
    }
    // A root that is not an androidx Toolbar fails here with ClassCastException.
    Toolbar toolbar = (Toolbar) view;
    // The same Toolbar fills both rootView and toolbar, so getRootView and the toolbar field
    // return one object.
    return new ToolbarBinding(toolbar, toolbar);
  }
}
