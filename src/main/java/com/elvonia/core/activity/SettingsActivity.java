/*
 * Provides a settings screen whose rows run upkeep tasks: a manual sync, cache clearing that
 * reloads the browser shell, a mail database rebuild on a worker thread, a log toggle, and dialogs
 * for a download thread count and an sdcard path. The log option is kept as the string preference
 * "enablelog" ("true" or "false"), read once in onCreate to set the switch and written by both the
 * text row and the switch listener. The shared ProgressDialogHelper singleton has its dialog
 * reference cleared in onCreate and onDestroy, and rebuildMailDatabase points it at this activity
 * before showing it.
 */
package com.elvonia.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.webshell.BrowserShell;

import app.LogHolder;
import app.bootstrap.BootstrapManager;
import app.common.AnimRes;
import app.common.IdRes;
import app.common.LayoutRes;
import app.common.StringResources;
import app.common.StyleRes;
import app.common.SyncDialogController;
import app.config.AppConfig;
import app.config.CommonUtils;
import app.config.FileManager;
import app.dialogs.ProgressDialogHelper;
import app.form.ContentStore;
import app.support.AppUtils;

public class SettingsActivity extends AppCompatActivity{
    private String tag = SettingsActivity.class.getSimpleName();
    TextView forceSyncText, clearCacheText, mailDatabaseText, enableLogText, sdcardPathText,maxThreadsText;
    Switch enableLogSwitch;
    private Dialog sdcardDialog;
    private static Activity currentActivity;
    /**
     * Fixed at true and applied to the status bar, and to the navigation bar only on API 29 and
     * up.
     */
    private boolean lightStatusBars = true;
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)  {
        // Edge-to-edge is enabled before the content is set, so the root draws behind the system
        // bars and applyWindowInsets pads it back inside them.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.settings);
        currentActivity = this;
        forceSyncText = findViewById(IdRes.text_force_sync);
        clearCacheText = findViewById(IdRes.text_clear_cache);
        mailDatabaseText = findViewById(IdRes.text_mail_database);
        enableLogText = findViewById(IdRes.text_enable_log);
        sdcardPathText = findViewById(IdRes.text_set_sdcard_path);
        maxThreadsText = findViewById(IdRes.set_max_threads);
        ImageView sdcardImageView = findViewById(IdRes.img_sdcard);
        enableLogSwitch = findViewById(IdRes.enablelog);
        // Drops any dialog reference the shared helper still holds from an earlier screen, as
        // onDestroy also does.
        ProgressDialogHelper.getInstance().dialog = null;

        // Any exception from inset or bar-appearance setup is only printed, so the listeners below
        // are still wired.
        try {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(IdRes.settings), SettingsActivity::applyWindowInsets);
            WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (wic != null) {
                wic.setAppearanceLightStatusBars(lightStatusBars);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    wic.setAppearanceLightNavigationBars(lightStatusBars);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Sync Now
        forceSyncText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forceSync();
            }
        });

        // Clear Cache
        clearCacheText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                clearCache();
            }
        });

        // Mail Database Rebuild
        mailDatabaseText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                rebuildMailDatabase();
            }
        });

        // EnableLog Toggle
        enableLogText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                toggleLog();
            }
        });

        // EnableLog Switch
        enableLogSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onLogSwitchChanged(buttonView, isChecked));

        // Maxthread dialog
        maxThreadsText.setOnClickListener((view)->onMaxThreadsClick(view));

        // Sdcard path dialog
        sdcardPathText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                showSdcardPathDialog();
            }
        });

        // Check if log was enabled
        String ena_log = LogHolder.getLogger().getPreferences().getString("enablelog");
        if (!CommonUtils.isNullOrEmptyValue(ena_log)) {
            if (Boolean.parseBoolean(ena_log))
                enableLogSwitch.setChecked(true);
        }

        // Show the sdcard path option only for this client
        String appClientName = AppConfig.getInstance().getValue("client_name");
        if (appClientName.toLowerCase().equalsIgnoreCase("SampleClient2")) {
            sdcardPathText.setVisibility(View.VISIBLE);
            sdcardImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pads the root by the union of the system-bar and display-cutout insets, then returns
     * CONSUMED so child views get no further insets.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets inset = insets.getInsets( WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
        return WindowInsetsCompat.CONSUMED;
    }
    /**
     * Flips the switch from the text row. setChecked fires onLogSwitchChanged, which writes the
     * same preference, so each tap stores the value twice with the same content.
     */
    public void toggleLog()
    {
        if (enableLogSwitch.isChecked()) {
            enableLogSwitch.setChecked(false);
            disableLog();
        }
        else
        {
            enableLogSwitch.setChecked(true);
            enableLog();
        }
    }
    /**
     * The order is: save the shell's default URL with the current parameters as the pending URL,
     * clear the bootstrap caches, clear the WebView cache including disk files, clear the cached
     * content, then reload and close. Both the shell lookup and CoreApplication.getActivity() are
     * cast to BrowserShell, so a different activity there throws ClassCastException.
     */
    public void clearCache()
    {
        BrowserShell gap = (BrowserShell) BrowserShell.getBorwserShellActivity();
        String fullHtml = gap.getDefaultURL(AppUtils.getUrlParams());
        // The pending URL is stored before any cache is cleared.
        LogHolder.getLogger().getPreferences().setPendingUrl(fullHtml);
        BootstrapManager.getInstance().clearCaches();
        ((BrowserShell) CoreApplication.getActivity()).getWebview().clearCache(true);
        ContentStore.clearCachedContent("");
        ((BrowserShell) CoreApplication.getActivity()).getWebview().invalidate();
        ((BrowserShell) CoreApplication.getActivity()).loadUrl();
        finish();
        overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);
    }
    /**
     * Writes the same string form that onCreate reads back with parseBoolean.
     */
    public void disableLog()
    {
        LogHolder.getLogger().getPreferences().putString("enablelog", "false");
    }
    public void enableLog()
    {
        LogHolder.getLogger().getPreferences().putString("enablelog", "true");
    }
    /**
     * The persisted "user_force_sync" flag is set before the manual sync starts behind its
     * dialog.
     */
    public void forceSync()
    {
        Toast.makeText(CoreApplication.getAppContext(),"Starting force sync",Toast.LENGTH_SHORT).show();
        LogHolder.getLogger().getPreferences().putString("user_force_sync","true");
        new SyncDialogController().startSync();
    }
    /**
     * The rebuild runs off the UI thread, and the progress dialog is dismissed from that thread
     * when mailDatabase returns. The catch below covers only setup and thread start, not
     * failures inside run.
     */
    public void rebuildMailDatabase()
    {
        try
        {
            // The helper is bound to this activity before the dialog is shown, so the dialog
            // belongs to this screen.
            ProgressDialogHelper.getInstance().setActivity(SettingsActivity.this);
            ProgressDialogHelper.getInstance().showOnUiThread("");
            Thread th = new Thread(new Runnable(){

                @Override
                public void run() {

                    FileManager.mailDatabase(false);
                    ProgressDialogHelper.getInstance().dismissOnUiThread();
                }
            });

            th.start();
        }
        catch (Exception ex)
        {
            LogHolder.getLogger().getLogger().logError(tag+" maildatabase " + ex.getMessage());
        }
    }
    public void showMaxThreadDialog() {

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(StringResources.max_thread_msg));
            final EditText input = new EditText(this);

            // The filters run in order. LengthFilter(1) keeps at most one character, then
            // InputRangeFilter(1, 5) drops any edit whose result is outside 1 to 5. For example,
            // typing "7" or "0" into an empty field is rejected, so only the digits 1 to 5 can be
            // entered.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1), new InputRangeFilter(1, 5)});
            input.setText(AppConfig.getInstance().getValue("downloadmaxthread"));
            // 2 is View.IMPORTANT_FOR_AUTOFILL_NO, so autofill skips this field.
            input.setImportantForAutofill(2);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            alert.setView(input);
            input.setGravity(Gravity.CENTER);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Empty input returns without saving and the dialog closes. Otherwise the same
                    // value goes to both the max and the min thread keys in AppConfig and in the
                    // stored preferences, and only then is the background job started.
                    if (input.getText() != null) {
                        String value = input.getText().toString();
                        if (value.length() <=0)
                            return;
                        if (Integer.parseInt(value)> 5)
                         return;
                        AppConfig.getInstance().putValue("downloadmaxthread", value);
                        AppConfig.getInstance().putValue("downloadminthread", value);
                        LogHolder.getLogger().getPreferences().putString("downloadmaxthread", value);
                        LogHolder.getLogger().getPreferences().putString("downloadminthread", value);
                        BootstrapManager.getInstance().startBackgroundJob();
                    }
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        }catch (Exception ex)

        {
         // Any failure while building or showing the dialog is swallowed, so no dialog appears.
         ex.getMessage();
        }
    }
    private void onMaxThreadsClick(View v)
    {
        showMaxThreadDialog();
    }
    private void onLogSwitchChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
            enableLog();
        else
            disableLog();
    }
    public void showSdcardPathDialog()
    {
        // Stops a second path dialog from stacking over one that is already open.
        if ( (sdcardDialog != null && sdcardDialog.isShowing()))
            return;

        // A new dialog is built on each call and replaces the field, so getDialog returns the
        // latest one.
        sdcardDialog = new Dialog(this, StyleRes.AppTheme);
        sdcardDialog.setContentView(LayoutRes.settings_dialog);

        final EditText input = (EditText) sdcardDialog.findViewById(IdRes.settingsView_password_input);
        final TextView dialogAccept = (TextView) sdcardDialog.findViewById(IdRes.setting_dialog_accept);
        final TextView dialogCancel = (TextView) sdcardDialog.findViewById(IdRes.setting_dialog_cancel);
        final TextView hintText = (TextView) sdcardDialog.findViewById(IdRes.dialog_hint);
        final TextView titleText = (TextView) sdcardDialog.findViewById(IdRes.dialog_title);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        titleText.setText("Set SDCARD Path");
        hintText.setText("please provide sdcard path\n ex: /storage/sdcard0, /mnt/sdcard1, /mnt/extSdCard ");

        dialogAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (input.getText() != null) {
                    String value = input.getText().toString();
                    // Returning here leaves the dialog open on empty input. Every other path
                    // reaches the dismiss below.
                    if (value.length() <=0)
                        return;
                    // After the separators are normalized, exactly one trailing slash is removed:
                    // "/mnt/sdcard1/" becomes "/mnt/sdcard1", "/a//" becomes "/a/", and "/"
                    // becomes an empty string.
                    String sdcardpath = CommonUtils.normalizeSeparators(value);
                    if (sdcardpath.endsWith("/")) {
                        sdcardpath = sdcardpath.substring(0, sdcardpath.lastIndexOf("/"));
                    }

                    LogHolder.getLogger().getPreferences().putString("sdcarddocumentroot", sdcardpath);
                    LogHolder.getLogger().getLogger().logError("sdcarddocumentroot"+sdcardpath);
                }
                if (getDialog(SettingsActivity.this) != null && getDialog(SettingsActivity.this).isShowing()) {
                    getDialog(SettingsActivity.this).dismiss();
                }
            }
        });
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getDialog(SettingsActivity.this) != null && getDialog(SettingsActivity.this).isShowing())
                    getDialog(SettingsActivity.this).dismiss();
            }
        });
        sdcardDialog.show();
    }
    // Accessor used by the sdcard dialog's click listeners
    static Dialog getDialog(SettingsActivity activity)
    {
        return activity.sdcardDialog;
    }
    /**
     * Closes with the same fade transition that clearCache uses.
     */
    @Override
    public void onBackPressed() {
        // super is not called, and the activity closes with the same fade that clearCache uses.
        finish();
        overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProgressDialogHelper.getInstance().dialog = null;
    }
    /**
     * Checks the number the field would hold after an edit. It parses the current text with the
     * inserted text appended and keeps the edit (returns null) only if the result is in range.
     * Otherwise it returns "" to drop the insertion. Text that does not parse counts as out of
     * range.
     */
    public class InputRangeFilter implements InputFilter {

        private int minValue;
        private int maxValue;

        public InputRangeFilter(int minValue, int maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // dest + source is parsed whatever dstart is. With the one-character limit, dest
                // is at most one digit, for example "3" plus "" gives 3, which is kept.
                int input = Integer.parseInt(dest.toString() + source.toString());
                if (isInRange(minValue, maxValue, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        /**
         * The bounds may be given in either order: (1, 5) and (5, 1) both accept 1 to 5 inclusive.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
