/*
 * Counts app launches in private shared preferences and occasionally opens the in-app review flow.
 * Each construction adds one launch. request asks shouldRequest, which also advances an in-memory
 * call counter, then requests review info and launches the flow only if that request succeeds.
 * Failures are only logged.
 */
package com.valnovan.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class ReviewHelper {
    private static final String TAG = "ReviewHelper";
    private static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";
    private static final String PREF_FILE_NAME = "android_rate_pref_file";
    private Activity activity;
    /**
     * Per-instance count of request calls, used so that repeated calls on one screen ask at most
     * once in five.
     */
    private int launchReviewFlowRequestCount;
    public ReviewHelper(Activity activity) {
        this.activity = activity;

        // Each new helper counts as one launch, so one instance should be created per launch.
        setLaunchTimes(getLaunchTimes() + 1);
    }

    public void request() {
        if (!shouldRequest()) {
            return;
        }
        try {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        // We got the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // The flow has finished, whatever its result.
                                Log.d(TAG, "The review flow finished.");
                            }
                        });
                    } else {
                        // There was some problem; only log it.
                        Log.d(TAG, "Failed to request review");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch review flow: " + e.getMessage());
        }
    }

    private boolean shouldRequest() {
        int launchTimes = getLaunchTimes();

        Log.d(TAG, "getLaunchTimes = " + launchTimes + "  launchReviewFlowRequestCount = " + launchReviewFlowRequestCount);

        // Asks only from the fifth launch on, on multiples of three (6, 9, 12…), and on this
        // instance's 1st, 6th, 11th… call; at 6 launches the first call asks and the next four do
        // not.
        boolean shouldRequest = launchTimes >= 5 && launchTimes % 3 == 0 && launchReviewFlowRequestCount % 5 == 0;
        // Incremented even when the answer is false, so the one-in-five spacing counts every call.
        launchReviewFlowRequestCount++;
        return shouldRequest;
    }

    private void setLaunchTimes(int launchTimes) {
        SharedPreferences.Editor ed = getPreferences().edit();
        ed.putInt(PREF_KEY_LAUNCH_TIMES, launchTimes);
        // apply saves asynchronously, but the new count is visible to the next getLaunchTimes.
        ed.apply();
    }

    private int getLaunchTimes() {
        return getPreferences().getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }
}
