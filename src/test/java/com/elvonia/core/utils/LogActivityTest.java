/*
 * Starts MainActivity with databases open, logs an error through the ServiceRegistry logger, and
 * follows the page's openLogActivity call to LogActivity. The test then opens that activity's
 * "activity logs" tab, whose ListActivity lists lines of type "0", and clears them through the
 * menu. The second test writes a row straight into the log table to show that a read prunes old
 * lines.
 */
package com.elvonia.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.elvonia.core.webshell.IJavascript;
import com.elvonia.iTutor2.MainActivity;

import java.io.File;

import app.LogHolder;
import app.common.IdRes;
import app.common.LogStore;
import app.db.DatabaseManager;
import app.db.SqlUtils;
import app.db.StorageTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The log viewer, opened from the page: logged lines listed by type, then cleared from its menu. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    /**
     * Builds the activity first, then creates the database directory and opens the databases, so
     * both tests start against open databases.
     */
    private static MainActivity startWithDatabases() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new File(DatabaseManager.dbDirectory).mkdirs();
        StorageTestSupport.openDatabases();
        return main;
    }

    @Test
    public void listsLoggedLinesAndClearsThem() throws Exception {
        MainActivity main = startWithDatabases();
        IJavascript page = (IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform");
        LogHolder.getLogger().getLogger().logError("course 31 failed to open");

        page.openLogActivity();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Other activities may be started before LogActivity, so the queue is drained until an
        // intent names LogActivity. If none does, getNextStartedActivity returns null and the test
        // ends with a NullPointerException.
        while (!LogActivity.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(main).getNextStartedActivity();
        LogActivity logs = Robolectric.buildActivity(LogActivity.class, started).setup().get();
        TabHost tabs = logs.findViewById(android.R.id.tabhost);
        // The tab's content is an intent. Building ListActivity from it shows the same list the
        // tab would show.
        Intent tab = shadowOf(shadowOf(tabs).getSpecByTag("activity logs")).getContentAsIntent();
        ListActivity activityLogs = Robolectric.buildActivity(ListActivity.class, tab).setup().get();
        ListAdapter rows = activityLogs.getListAdapter();
        // A row ends with the level and the message, so the error is matched by suffix. The row
        // itself is the failure message.
        assertTrue(String.valueOf(rows.getItem(0)), String.valueOf(rows.getItem(0)).endsWith("ERROR course 31 failed to open"));

        logs.onOptionsItemSelected(new RoboMenuItem(IdRes.action_del_log));
        // After the delete item, LogStore has no rows of type "0". A ListActivity rebuilt from the
        // same tab intent shows a single "No logs found" row.
        assertTrue(LogStore.getLogsByType("0").isEmpty());
        ListActivity reloaded = Robolectric.buildActivity(ListActivity.class, tab).setup().get();
        assertEquals(1, reloaded.getListAdapter().getCount());
        assertEquals("No logs found", reloaded.getListAdapter().getItem(0));
    }

    @Test
    public void readingTheLogPrunesLinesOlderThanTenDaysBeforeTheNewest() throws Exception {
        startWithDatabases();
        ContentValues old = new ContentValues();
        old.put("log_message", "eleven days old");
        old.put("log_type", "0");
        // 11L × 24 × 3600 × 1000 = 950,400,000 ms, eleven days before now. The long literal keeps
        // the product in long arithmetic.
        old.put("log_created", String.valueOf(System.currentTimeMillis() - 11L * 24 * 3600 * 1000));
        SqlUtils.insertSafe("log", null, old);
        LogStore.logMessage("ERROR today");

        // The first read still returns the old line and the second does not: pruning happens as
        // part of a read, after its result is gathered.
        assertTrue(LogStore.getLogsByType("0").toString().contains("eleven days old"));
        String kept = LogStore.getLogsByType("0").toString();
        assertTrue(kept.contains("ERROR today"));
        assertFalse(kept.contains("eleven days old"));
    }
}
