package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play In-App Review's ReviewManagerFactory. No store is reached: a review flow can
 * always be requested, and launching it completes without any review being shown or given (as
 * the real flow does when the store decides not to show it). Launching needs an activity.
 */
public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo(context.getPackageName()));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                if (activity == null || reviewInfo == null) {
                    return Tasks.forException(new ReviewException(-2));
                }
                return Tasks.forResult(null);
            }
        };
    }
}
