/*
 * Checks that screens report their page views to the analytics tracker while a single session
 * spans them. Before each test, the session manager singleton is cleared and the tracker's session
 * and recorded views are reset. The test then opens two screens, destroys one, and checks that the
 * session only ends with the last.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTestSupport {

	private final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

	/** Screens of earlier tests are never destroyed: start from a fresh session manager and tracker. */
	@Before
	public void freshSession() throws Exception {
		// Earlier tests leave screens alive, so the old manager's activity count would stay above
		// zero; clearing INSTANCE makes the next screen create a manager that starts counting from
		// 0.
		Field instance = GoogleAnalyticsSessionManager.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		tracker.stopSession();
		tracker.getPageViews().clear();
		tracker.getDispatchedPageViews().clear();
	}

	@Test
	public void screensTrackTheirPageAndTheLastOneDestroyedEndsTheSession() throws Exception {
		ActivityController<FavoriteActivity> favorites = Robolectric.buildActivity(FavoriteActivity.class).setup();
		ActivityController<RegionActivity> regions = Robolectric.buildActivity(RegionActivity.class).setup();
		assertTrue(tracker.isSessionRunning());
		// Both screens are set up before the check, so the views appear in creation order.
		assertEquals(Arrays.asList("FavoriteActivity", "Categorieen"), tracker.getPageViews());

		// Destroying one screen dispatches the views while the other screen keeps the count above
		// zero and the session running.
		favorites.pause().stop().destroy();
		assertEquals(Arrays.asList("FavoriteActivity", "Categorieen"), tracker.getDispatchedPageViews());
		assertTrue(tracker.isSessionRunning());
		regions.pause().stop().destroy();
		assertFalse(tracker.isSessionRunning());
	}
}
