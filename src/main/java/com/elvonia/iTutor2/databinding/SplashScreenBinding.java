/*
 * Binds the splash_screen layout: a LinearLayout root holding an image, a progress bar, a report
 * button and a text view. bind checks each child by id and throws a NullPointerException naming
 * the first absent one; otherwise it builds the binding, in which rootView and loadingDialogBox
 * point to the same object.
 */
package com.elvonia.iTutor2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvonia.iTutor2.R;

import views.ViewLookup;

public final class SplashScreenBinding {
  private final LinearLayout rootView;

  public final ImageView imageView1;

  public final LinearLayout loadingDialogBox;

  public final ProgressBar progressBar;

  public final Button reportBtn;

  public final TextView uiText;

  public static SplashScreenBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public View getRoot() {
    return getRootView();
  }

  public static SplashScreenBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.splash_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public LinearLayout getRootView() {
    return rootView;
  }

  private SplashScreenBinding(LinearLayout rootView, ImageView imageView1,
      LinearLayout loadingDialogBox, ProgressBar progressBar, Button reportBtn, TextView uiText) {
    this.rootView = rootView;
    this.imageView1 = imageView1;
    this.loadingDialogBox = loadingDialogBox;
    this.progressBar = progressBar;
    this.reportBtn = reportBtn;
    this.uiText = uiText;
  }

  public static SplashScreenBinding bind(View view) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Children are checked in the order imageView1, progress_bar, reportBtn, ui_text; the
      // loading box needs no lookup and so is never reported missing.
      id = R.id.imageView1;
      ImageView imageView1 = (ImageView) ViewLookup.findChildById(view, id);
      if (imageView1 == null) {
        break missingId;
      }

      // The root layout itself serves as the loading dialog box.
      LinearLayout loadingDialogBox = (LinearLayout) view;

      id = R.id.progress_bar;
      ProgressBar progressBar = (ProgressBar) ViewLookup.findChildById(view, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.reportBtn;
      Button reportBtn = (Button) ViewLookup.findChildById(view, id);
      if (reportBtn == null) {
        break missingId;
      }

      id = R.id.ui_text;
      TextView uiText = (TextView) ViewLookup.findChildById(view, id);
      if (uiText == null) {
        break missingId;
      }

      // Passing the view as both root and loadingDialogBox means hiding or restyling one changes
      // the other.
      return new SplashScreenBinding((LinearLayout) view, imageView1, loadingDialogBox, progressBar,
          reportBtn, uiText);
    }
    // Reached only through a break, with id holding the failed lookup; e.g. a layout without
    // ui_text passes the first three checks and reports ui_text here.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
