/*
 * Exercises each entry of SettingsActivity for user 101, with a PlatformStandIn server and a
 * SystemDownloads helper that are both stopped in finally. The page's Platform bridge bootstraps
 * the user and then opens the settings screen. The test toggles logging, sets the download thread
 * count through its dialog, forces a sync, mails the databases, and clears the cache. Each effect
 * is checked where other code reads it: the log store, config and preferences, the cron sync
 * timestamp, the started chooser intent, and the main web view.
 */
package com.elvonia.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvonia.core.webshell.IJavascript;
import com.elvonia.iTutor2.MainActivity;
import com.elvonia.iTutor2.SystemDownloads;

import java.io.File;
import java.nio.file.Files;

import app.LogHolder;
import app.common.IdRes;
import app.common.LogStore;
import app.config.AppConfig;
import app.cron.CronScheduler;
import app.form.ContentStore;
import platform.PlatformStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen, opened from the page, for user 101 of the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * User record used by both the content store and bootstrapApp. Its uid 101 must match the uid
     * set in preferences and the one whose sync timestamp is read.
     */
    private static final String USER = "{\"uid\":\"101\",\"name\":\"Asha\",\"groups\":[\"11\"],\"created\":\"1700000000\"}";

    @Test
    public void eachEntryDoesItsWork() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IJavascript page = (IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform");
        // Reads its data from stubs/platform/data and writes into a fresh temp directory. start(0)
        // gives it a port, which port() then supplies to the API and portal domains.
        PlatformStandIn standIn = new PlatformStandIn(new File("stubs/platform/data"), Files.createTempDirectory("platform-store").toFile()).start(0);
        SystemDownloads downloads = SystemDownloads.start();
        try {
            AppConfig.getInstance().putValue("APIDOMAIN", "http://localhost:" + standIn.port());
            AppConfig.getInstance().putValue("PORTALDOMAIN", "http://localhost:" + standIn.port());
            LogHolder.getLogger().getPreferences().setUid("101");
            ContentStore.saveContent("user", "101", "content", USER, false, "");
            // The user is stored and bootstrapped before settings is opened; a status other than
            // success stops the test here, not in a later step.
            assertEquals("success", new JSONObject(page.bootstrapApp(USER)).getString("bootstrap_status"));

            page.openSettingsActivity();
            // Opening settings can start other activities first, so started intents are skipped
            // until the SettingsActivity one turns up.
            Intent started = shadowOf(main).getNextStartedActivity();
            while (!SettingsActivity.class.getName().equals(started.getComponent().getClassName()))
                started = shadowOf(main).getNextStartedActivity();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

            // log switch: INFO lines are kept only while it is on
            settings.findViewById(IdRes.text_enable_log).performClick();
            LogHolder.getLogger().getLogger().logInfo("kept while on");
            // The two clicks bracket only the first logInfo call, so exactly one of the two lines
            // falls inside the on period.
            settings.findViewById(IdRes.text_enable_log).performClick();
            LogHolder.getLogger().getLogger().logInfo("dropped while off");
            String logs = LogStore.getLogsByType("0").toString();
            assertTrue(logs.contains("INFO kept while on"));
            assertFalse(logs.contains("dropped while off"));

            // download threads: the count the download worker reads
            settings.findViewById(IdRes.set_max_threads).performClick();
            AlertDialog threads = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's custom view is the count field itself, so it is cast and filled in
            // directly.
            EditText count = (EditText) shadowOf(threads).getView();
            count.setText("3");
            threads.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs anything the positive click posted before the config and preferences values are
            // compared.
            ShadowLooper.idleMainLooper();
            assertEquals("3", AppConfig.getInstance().getValue("downloadmaxthread"));
            assertEquals("3", LogHolder.getLogger().getPreferences().getString("downloadmaxthread"));

            // force sync: a manual sync against the platform records its sync time
            app.sync2.SyncManager.getInstance().setRetryDelay(0);
            settings.findViewById(IdRes.text_force_sync).performClick();
            // The sync finishes after the click returns. The loop therefore sleeps and idles the
            // main looper in turns, for up to 200 rounds of 50 ms, until the stored timestamp
            // equals 1700000200. The zero retry delay set just above keeps a retried attempt
            // within that window.
            for (int i = 0; i < 200 && !"1700000200".equals(CronScheduler.getLastSyncTimestamp("101")); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("1700000200", CronScheduler.getLastSyncTimestamp("101"));

            // mail database: the zipped databases go to a mail chooser
            settings.findViewById(IdRes.text_mail_database).performClick();
            Intent mail = null;
            // Polls the application's started activities for up to about five seconds while the
            // databases are prepared for mailing.
            for (int i = 0; i < 100 && mail == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
            Intent email = mail.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
            // Exactly one attachment is expected, so all databases arrive as a single archive.
            assertEquals(1, email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
            assertEquals("test@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

            // clear cache: the screen closes and the shell reloads its first page
            settings.findViewById(IdRes.text_clear_cache).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(settings.isFinishing());
            // Only the index.html part is checked, since the rest of the URL depends on the
            // configured local domain.
            assertTrue(shadowOf(main.getWebview()).getLastLoadedUrl().contains("/index.html"));
        } finally {
            downloads.stop();
            standIn.stop();
        }
    }
}
