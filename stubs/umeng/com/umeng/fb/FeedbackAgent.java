package com.umeng.fb;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the feedback SDK, a third-party service that is not served: opening its
 * conversation screen only writes to the log, and nothing is sent anywhere.
 */
public class FeedbackAgent {
	private static final String TAG = "FeedbackAgent";
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Log.i(TAG, "feedback opened from " + context.getClass().getSimpleName());
	}
}
