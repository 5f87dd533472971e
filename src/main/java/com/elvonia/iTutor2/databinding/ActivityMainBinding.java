/*
 * Wraps the inflated activity_main layout, whose root must be a RelativeLayout; inflate builds the
 * tree and bind wraps an existing one, and both end in the private constructor.
 */
package com.elvonia.iTutor2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvonia.iTutor2.R;

/**
 * A ViewBinding.
 */
public final class ActivityMainBinding {
  private final RelativeLayout rootView;

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public View getRoot() {
    return getRootView();
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToParent false applies the parent's layout parameters without adding
    // the view; a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public RelativeLayout getRootView() {
    return rootView;
  }

  private ActivityMainBinding(RelativeLayout rootView) {
    this.rootView = rootView;
  }

  public static ActivityMainBinding bind(View view) {
    if (view == null) {
      throw new NullPointerException("rootView");
    }
    return new ActivityMainBinding((RelativeLayout) view);
  }
}
