/*
 * Holds typed references to the LinearLayout root of keystore_usage and its eight required
 * children: plaintext and ciphertext fields, an entry name field, a list of entries and four
 * buttons. inflate builds the view tree from the layout and passes it to bind, which resolves
 * every child by id before any instance exists, so the child fields of a built binding are never
 * null. Callers read the public final fields directly; nothing here attaches listeners.
 */
package com.elvonia.iTutor2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvonia.iTutor2.R;

import views.ViewLookup;

public final class KeystoreUsageBinding {
  private final LinearLayout rootView;

  public final Button deleteButton;

  public final EditText entryName;

  public final EditText ciphertext;

  public final ListView entriesList;

  public final Button generateButton;

  public final EditText plaintext;

  public final Button signButton;

  public final Button verifyButton;

  /**
   * With no parent the root gets no parent layout parameters and is not attached anywhere.
   */
  public static KeystoreUsageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public View getRoot() {
    return getRootView();
  }

  public static KeystoreUsageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The view is added to the parent only below, and only when asked; a null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.keystore_usage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public LinearLayout getRootView() {
    return rootView;
  }

  private KeystoreUsageBinding(LinearLayout rootView, EditText ciphertext, Button deleteButton,
      ListView entriesList, EditText entryName, Button generateButton, EditText plaintext,
      Button signButton, Button verifyButton) {
    this.rootView = rootView;
    this.ciphertext = ciphertext;
    this.deleteButton = deleteButton;
    this.entriesList = entriesList;
    this.entryName = entryName;
    this.generateButton = generateButton;
    this.plaintext = plaintext;
    this.signButton = signButton;
    this.verifyButton = verifyButton;
  }

  public static KeystoreUsageBinding bind(View view) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path with id still
    // holding the failing id; only full success returns from inside it.
    missingId: {
      // Lookups run in this fixed order, so when several children are missing the error names the
      // earliest, e.g. with both ciphertext and verify_button absent the message cites ciphertext.
      id = R.id.ciphertext;
      EditText ciphertext = (EditText) ViewLookup.findChildById(view, id);
      if (ciphertext == null) {
        break missingId;
      }

      id = R.id.delete_button;
      Button deleteButton = (Button) ViewLookup.findChildById(view, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.entries_list;
      ListView entriesList = (ListView) ViewLookup.findChildById(view, id);
      if (entriesList == null) {
        break missingId;
      }

      id = R.id.entry_name;
      EditText entryName = (EditText) ViewLookup.findChildById(view, id);
      if (entryName == null) {
        break missingId;
      }

      id = R.id.generate_button;
      Button generateButton = (Button) ViewLookup.findChildById(view, id);
      if (generateButton == null) {
        break missingId;
      }

      id = R.id.plaintext;
      EditText plaintext = (EditText) ViewLookup.findChildById(view, id);
      if (plaintext == null) {
        break missingId;
      }

      id = R.id.sign_button;
      Button signButton = (Button) ViewLookup.findChildById(view, id);
      if (signButton == null) {
        break missingId;
      }

      id = R.id.verify_button;
      Button verifyButton = (Button) ViewLookup.findChildById(view, id);
      if (verifyButton == null) {
        break missingId;
      }

      // The LinearLayout cast comes only after all eight children are found, so a root of another
      // type fails here with ClassCastException.
      return new KeystoreUsageBinding((LinearLayout) view, ciphertext, deleteButton, entriesList,
          entryName, generateButton, plaintext, signButton, verifyButton);
    }
    // getResourceName yields the package:type/entry form of the id, which keeps the message
    // readable in a crash log.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
