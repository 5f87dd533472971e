/*
 * Binds the system_menu layout, a TableLayout root with two required TextView children,
 * action_bootstrap and action_drop_db. inflate builds the tree and hands it to bind, which looks
 * up both children and throws a NullPointerException naming the first one missing; the constructor
 * is private, so inflate and bind are the only ways to get an instance.
 */
package com.elvonia.iTutor2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elvonia.iTutor2.R;

import views.ViewLookup;

public final class SystemMenuBinding {
  private final TableLayout rootView;

  public final TextView actionBootstrap;

  public final TextView actionDropDb;

  public static SystemMenuBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public View getRoot() {
    return getRootView();
  }

  public static SystemMenuBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.system_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public TableLayout getRootView() {
    return rootView;
  }

  private SystemMenuBinding(TableLayout rootView, TextView actionBootstrap, TextView actionDropDb) {
    this.rootView = rootView;
    this.actionBootstrap = actionBootstrap;
    this.actionDropDb = actionDropDb;
  }

  public static SystemMenuBinding bind(View view) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // action_bootstrap is checked first, so if both children are missing only it is named in the
      // error.
      id = R.id.action_bootstrap;
      TextView actionBootstrap = (TextView) ViewLookup.findChildById(view, id);
      if (actionBootstrap == null) {
        break missingId;
      }

      id = R.id.action_drop_db;
      TextView actionDropDb = (TextView) ViewLookup.findChildById(view, id);
      if (actionDropDb == null) {
        break missingId;
      }

      // The TableLayout cast happens after the lookups, so a root of another type fails only once
      // both children are found.
      return new SystemMenuBinding((TableLayout) view, actionBootstrap, actionDropDb);
    }
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
