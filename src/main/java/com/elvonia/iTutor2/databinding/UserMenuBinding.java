/*
 * Binds the user_menu layout, a TableLayout root with six TextView menu actions and a TableRow,
 * each looked up by id. inflate creates the view tree and passes it to bind; bind checks the seven
 * children in a fixed order and either builds the binding or throws a NullPointerException whose
 * message names the first id not found. The fields are public and final, so callers reach the menu
 * entries directly after a successful bind.
 */
package com.elvonia.iTutor2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elvonia.iTutor2.R;

import views.ViewLookup;

public final class UserMenuBinding {
  private final TableLayout rootView;

  public final TextView actionAppVersion;

  public final TextView actionClearCache;

  public final TextView actionLogs;

  public final TextView actionMailDb;

  public final TextView actionSettings;

  public final TextView actionUserProfile;

  public final TableRow tableRow1;

  /**
   * With no parent the root is inflated without parent layout parameters and stays detached; the
   * three-argument form can attach it.
   */
  public static UserMenuBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public View getRoot() {
    return getRootView();
  }

  public static UserMenuBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.user_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public TableLayout getRootView() {
    return rootView;
  }

  private UserMenuBinding(TableLayout rootView, TextView actionAppVersion,
      TextView actionClearCache, TextView actionLogs, TextView actionMailDb,
      TextView actionSettings, TextView actionUserProfile, TableRow tableRow1) {
    this.rootView = rootView;
    this.actionAppVersion = actionAppVersion;
    this.actionClearCache = actionClearCache;
    this.actionLogs = actionLogs;
    this.actionMailDb = actionMailDb;
    this.actionSettings = actionSettings;
    this.actionUserProfile = actionUserProfile;
    this.tableRow1 = tableRow1;
  }

  public static UserMenuBinding bind(View view) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Each failed check breaks out of this block with id still set to the failing lookup, so the
    // error path below needs no branch per view.
    missingId: {
      id = R.id.action_app_version;
      TextView actionAppVersion = (TextView) ViewLookup.findChildById(view, id);
      if (actionAppVersion == null) {
        break missingId;
      }

      id = R.id.action_clear_cache;
      TextView actionClearCache = (TextView) ViewLookup.findChildById(view, id);
      if (actionClearCache == null) {
        break missingId;
      }

      id = R.id.action_logs;
      TextView actionLogs = (TextView) ViewLookup.findChildById(view, id);
      if (actionLogs == null) {
        break missingId;
      }

      id = R.id.action_mail_db;
      TextView actionMailDb = (TextView) ViewLookup.findChildById(view, id);
      if (actionMailDb == null) {
        break missingId;
      }

      id = R.id.action_settings;
      TextView actionSettings = (TextView) ViewLookup.findChildById(view, id);
      if (actionSettings == null) {
        break missingId;
      }

      id = R.id.action_user_profile;
      TextView actionUserProfile = (TextView) ViewLookup.findChildById(view, id);
      if (actionUserProfile == null) {
        break missingId;
      }

      // tableRow1 is checked last, so a layout missing only that row passes all six action checks
      // before failing here.
      id = R.id.tableRow1;
      TableRow tableRow1 = (TableRow) ViewLookup.findChildById(view, id);
      if (tableRow1 == null) {
        break missingId;
      }

      return new UserMenuBinding((TableLayout) view, actionAppVersion, actionClearCache, actionLogs,
          actionMailDb, actionSettings, actionUserProfile, tableRow1);
    }
    // If action_logs is absent, the first two checks pass, the third breaks with id equal to
    // R.id.action_logs, and its resource name ends the message.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
