/*
 * Runs the Play in-app review flow. requestReviewInfo creates a ReviewManager for the current
 * activity and asks for review info. On success, handleReviewInfo launches the flow and, when it
 * completes, clears the stored notification_data preference to an empty string. Failures are
 * logged with the Play error code or the exception message.
 */
package com.elvonia.core.activity;

import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.elvonia.core.CoreApplication;

import app.LogHolder;

import com.google.android.gms.tasks.Task;

public class InAppReviewHelper {

    public static final String TAG = "p";
    private ReviewInfo reviewInfo;
    private ReviewManager reviewManager;

    /**
     * The task is not read, so the preference is cleared whether the flow succeeded or not.
     */
    private static void clearNotificationData(Task<Void> task) {
        LogHolder.getLogger().getPreferences().putString("notification_data", "");
    }

    private void handleReviewInfo(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();

            Task<Void> flow = reviewManager.launchReviewFlow(CoreApplication.getActivity(), reviewInfo);

            flow.addOnCompleteListener(a -> {

                clearNotificationData(a);
            });
        } else {
            // The cast expects the failure to be a ReviewException; another exception type throws
            // a ClassCastException here.
            int errorCode = ((ReviewException) task.getException()).getErrorCode();
            LogHolder.getLogger().getLogger().logError(TAG + " requestReviewInfo is failed with errorcode " + errorCode);
        }
    }

    public void requestReviewInfo() {
        try {
            // The field is replaced on each call, and handleReviewInfo reads it, so it uses the
            // manager from the latest request.
            reviewManager = ReviewManagerFactory.create(CoreApplication.getActivity());

            Task<ReviewInfo> request = reviewManager.requestReviewFlow();

            request.addOnCompleteListener(task -> handleReviewInfo(task));

        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(TAG + " requestReviewInfo " + e.getLocalizedMessage());
        }
    }
}
