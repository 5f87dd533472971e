/*
 * Acts as an uncaught-exception handler: on a crash it builds a plain-text report of the time,
 * device details from AppUtils and the stack trace, then shows a dialog offering to email the
 * report or close the app. The constructor stores the context both per instance and in a static
 * field. The Report button starts the send intent through the static copy, so the context from the
 * most recently constructed handler is the one used. The dialog is built and shown on a new thread
 * that prepares and runs its own Looper.
 */
package com.elvonia.core.activity;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.support.AppUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;


public class CrashReportHandler  implements UncaughtExceptionHandler{

	private Context context;
	/**
	 * Shared by all instances; each construction overwrites it.
	 */
	private static Context appContext;

	@SuppressWarnings("static-access")
	public CrashReportHandler(Context context) {
		this.context = context;
		this.appContext = context;
	}

	static Context getStoredContext() {
		return appContext;
	}

	/**
	 * Every step is wrapped so that any failure is swallowed and nothing reaches the crashing
	 * thread.
	 */
	public void showCrashDialog(final StringBuilder report) {
		try {
			final Builder builder = new Builder(this.context);
			new Thread() {
				public void run() {
					// A plain thread has no Looper, so one is prepared before the dialog is shown.
					// Looper.loop below blocks while it dispatches the button clicks, and the exit
					// after it runs only if the loop ends.
					Looper.prepare();
					builder.setTitle("Sorry...!");
					builder.create();

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// System.exit normally ends the process, so killProcess is reached
								// only if exit returns.
								System.exit(0);
								android.os.Process.killProcess(android.os.Process.myPid());
							} catch (Throwable th) {

							} 

						}
					});
					builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							try {

								Intent intent = new Intent (Intent.ACTION_SEND);
								StringBuilder body = new StringBuilder();		
								// The body is a fixed heading line, a blank line, the full report
								// and two trailing newlines.
								body.append("Yoddle").append('\n').append('\n').append(report).append('\n').append('\n');
								intent.setType("message/rfc822");
								intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"reports@mail.example"});
								intent.putExtra(Intent.EXTRA_TEXT, body.toString());
								intent.putExtra(Intent.EXTRA_SUBJECT, "Your App crashed! Fix it!");
								intent.setType("message/rfc822");
								// Uses the static context, so it follows the latest constructor
								// call, then exits once the intent is handed off.
								getStoredContext().startActivity(intent);
								System.exit(0);
							} catch (Throwable th) {

							} 
						}

					});
					builder.setMessage("Oops,Your application has crashed");
					builder.show();
					Looper.loop();
					System.exit(0);
				}

			}.start();

		} catch (Throwable thx) {
		} 


	}



	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			StringBuilder report	= new StringBuilder();
			Date curDate 			= new Date();
			// The report holds, in order, the timestamp, a blank line, the device details, a blank
			// line, the printed stack trace and an end marker.
			report.append("Error Report collected on : ").append(curDate.toString());
			report.append('\n');
			report.append('\n');
			report.append("Informations :");
			report.append('\n');
			report.append(AppUtils.buildDeviceDetails().toString());
			report.append('\n');
			report.append('\n');
			report.append("Stack:\n");
			final Writer result  			= new StringWriter();
			final PrintWriter printWriter 	= new PrintWriter(result);
			e.printStackTrace(printWriter);
			report.append(result.toString());
			printWriter.close();
			report.append('\n');
			report.append("**** End of current Report ***");
			showCrashDialog(report);
		} catch (Throwable ex) {

		}
	}



}
