package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for GoogleAnalyticsTracker of Google Analytics (an analytics service), which can't run
 * here: keeps the page views it was given until dispatch, and whether a session is running.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();
	private final List<String> dispatchedPageViews = new ArrayList<String>();
	private boolean sessionRunning;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		sessionRunning = true;
	}

	public void stopSession() {
		sessionRunning = false;
	}

	public void trackPageView(String pageUrl) {
		pageViews.add(pageUrl);
	}

	/* "sends" the kept page views: they move to the dispatched list */
	public boolean dispatch() {
		// Nothing is sent over the network, unlike the real tracker.
		dispatchedPageViews.addAll(pageViews);
		pageViews.clear();
		return true;
	}

	/* page views not dispatched yet */
	public List<String> getPageViews() {
		return pageViews;
	}

	public List<String> getDispatchedPageViews() {
		return dispatchedPageViews;
	}

	public boolean isSessionRunning() {
		return sessionRunning;
	}
}
