package com.ixlario.Duikersgids;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/*
 * Keeps one analytics session open while any activity of the app exists: started by the first
 * activity created, stopped when the last one is destroyed.
 */
public class GoogleAnalyticsSessionManager {

	// Placeholder account id; page views are sent by the explicit dispatch() calls.
	private static final String ACCOUNT_ID = "UA-00000000-0";

	/**
	 * Set by the first getInstance(Application) call. The no-argument getInstance returns null
	 * until then.
	 */
	private static GoogleAnalyticsSessionManager INSTANCE;

	private int activityCount = 0;
	private Application context;

	private GoogleAnalyticsSessionManager(Application context) {
		this.context = context;
	}

	/**
	 * Later calls return the first instance and ignore their argument.
	 */
	public static GoogleAnalyticsSessionManager getInstance(Application application) {
		if (INSTANCE == null)
			INSTANCE = new GoogleAnalyticsSessionManager(application);
		return INSTANCE;
	}

	public static GoogleAnalyticsSessionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The session starts only on the step from 0 to 1. Each increment needs a matching decrement.
	 */
	public void incrementActivityCount() {
		if (activityCount == 0)
			GoogleAnalyticsTracker.getInstance().startNewSession(ACCOUNT_ID, context);
		++activityCount;
	}

	/**
	 * The session stops only when the count comes back to exactly zero, so the last activity
	 * destroyed ends it.
	 */
	public void decrementActivityCount() {
		--activityCount;
		if (activityCount == 0)
			GoogleAnalyticsTracker.getInstance().stopSession();
	}
}
