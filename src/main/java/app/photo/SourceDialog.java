/*
 * Shows a two-item "Select Source" dialog and forwards the tapped index to a Listener. Any error
 * while building or showing the dialog is printed and no dialog appears.
 */
package app.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

abstract public class SourceDialog {

    public interface Listener {

        void onCamera();
        void onGallery();

    }
    public static void showSourceDialog(Context context, Listener listener) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            builder.setTitle("Select Source");
            String[] options = { "Camera", "Gallery" };
            builder.setItems(options, (dialog, option) -> dispatchChoice(listener, dialog, option));
            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void dispatchChoice(Listener listener, DialogInterface dialog, int option) {

        // Indexes follow the order of the options array: 0 is Camera and 1 is Gallery. Any other
        // index does nothing.
        if (option == 0) listener.onCamera();
        else if (option == 1) listener.onGallery();

    }

}
