/*
 * Builds MainActivity, then checks that its setup left CrashReportHandler as the default
 * uncaught-exception handler. The test feeds that handler an exception directly and waits for the
 * crash dialog. It then checks that the dialog is showing, mentions a crash, and has a positive
 * button.
 */
package com.elvonia.core.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elvonia.iTutor2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** An uncaught exception in the app shows the crash dialog, which offers to mail the report. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportHandlerTest {

    @Test
    public void anUncaughtExceptionShowsTheCrashDialog() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReportHandler);

        // Calling the handler directly, instead of throwing, keeps the test thread alive to
        // inspect the result.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        AlertDialog dialog = null;
        // Polls up to 100 times at 50 ms, about five seconds, because the dialog can appear after
        // the handler call returns.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage()).contains("crashed"));
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
