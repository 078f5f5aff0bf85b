/*
 * Robolectric tests of the home screen. They cover the pager of dive logs with its nearby count,
 * taps on a log, and the list of selected categories and favorites. They also cover search as
 * typed text meets a failing or busy backend. showLog brings a dive log's page on screen so its
 * views exist, and failedSearches counts failures from the debug log so a test can wait until a
 * search has really failed.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlario.Duikersgids.Classes.Evaluation;
import com.ixlario.Duikersgids.adapter.TabsPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class HomeTest extends AppTestSupport {

	@Test
	public void homeShowsNewestDiveLogsAndNearbyCount() throws Exception {
		final SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		final View root = home.getWindow().getDecorView();
		// Waits for the nearby count and a dive log's text together, since neither is there right
		// after setup.
		waitFor(() -> texts(root).contains("Nu in de buurt (11)") && texts(root).contains("Lobster under the third pillar."));
		List<String> texts = texts(root);
		// The later log date must come before the earlier one, so logs run newest first. On
		// failure the message shows every text.
		assertTrue(texts.toString(), texts.indexOf("9-8-2025") < texts.indexOf("5-7-2025"));
		final ImageView weather = (ImageView) showLog(home, 7).findViewById(R.id.imageView1);
		// The weather image of log 7 arrives after its page is shown, so its drawable is waited
		// for.
		waitFor(() -> weather.getDrawable() != null);
	}

	@Test
	public void tappingALogOpensItsSpotAndAPremiumSpotAsksForACode() throws Exception {
		final SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		// showLog looks up logs by id among the pages already present, so the pages must be loaded
		// first.
		waitFor(() -> ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount() >= 7);
		showLog(home, 7).findViewById(R.id.bg).performClick();
		Intent spot = shadowOf(home).getNextStartedActivity();
		assertEquals(SpotActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals(1, spot.getIntExtra("id", 0));
		assertEquals("Zeelandbrug", spot.getStringExtra("spot"));

		showLog(home, 6).findViewById(R.id.bg).performClick();
		// Log 6 is premium: the tap starts nothing and asks for a code in a dialog instead.
		assertNull(shadowOf(home).getNextStartedActivity());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("Premiumcode", shadowOf(ask).getTitle());
	}

	@Test
	public void listShowsSelectedCategoriesThenFavoritesOrTheNoFavoritesText() throws Exception {
		ActivityController<SearchAndArchive> controller = Robolectric.buildActivity(SearchAndArchive.class).setup();
		SearchAndArchive home = controller.get();
		final TextView empty = (TextView) home.findViewById(R.id.empty);
		final ListView list = (ListView) home.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("U heeft nog geen favorieten.", empty.getText().toString());
		assertEquals(0, list.getCount());

		FavoriteTest.store(home);
		// Pausing and resuming makes the screen read the preferences written after setup.
		controller.pause().resume();
		waitFor(() -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("Zoutwater", "Gorishoek", "Zeelandbrug"), texts(list));
		// With rows present the empty text is cleared. Item 2 is the last row, Zeelandbrug, whose
		// spot screen gets id 1.
		assertEquals("", empty.getText().toString());
		shadowOf(list).performItemClick(2);
		Intent spot = shadowOf(home).getNextStartedActivity();
		assertEquals(SpotActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals(1, spot.getIntExtra("id", 0));
	}

	/** How many searches (and, on the dive log form, school list fetches) have failed so far. */
	static long failedSearches() {
		// Counts log lines under this tag whose message starts with the failure text, so each
		// failure adds exactly one.
		return ShadowLog.getLogsForTag("duikersgids-debug").stream().filter(l -> l.msg.startsWith("Failed to load search data, error")).count();
	}

	// here, not in SearchTest: the lock below holds the backend only from the Robolectric sandbox
	// that started it, that of the default graphics mode (the pom runs the classes alphabetically)
	@Test
	public void textTypedAfterALostSearchOrDuringASearchIsSearched() throws Exception {
		SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		final ListView results = (ListView) home.findViewById(R.id.searchResults);
		EditText search = (EditText) home.findViewById(R.id.searchTxt);
		BackendServer.down(true);
		try {
			search.setText("SS");
			// Waiting for exactly one failure shows that the search for SS ended while the backend
			// was down.
			waitFor(() -> failedSearches() == 1);
		} finally {
			BackendServer.down(false);
		}
		synchronized (BackendServer.class) { // the backend answers under this lock, so "S" is still looked up
			search.setText("S");
			search.setText("SALT");
		}
		// Only Salt Pier matches SALT, so this list proves the last typed text was searched and no
		// earlier result replaced it.
		waitFor(() -> Arrays.asList("Salt Pier").equals(texts(results)));
	}

	/** Shows the pager page of that dive log and returns its view. */
	static View showLog(Activity home, int logId) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		TabsPagerAdapter pages = (TabsPagerAdapter) pager.getAdapter();
		for (int i = 0; i < pages.getCount(); i++)
			if (((Evaluation) pages.getItem(i).getArguments().getSerializable("data")).id == logId) {
				// false jumps without scrolling. Idling the main looper lets the pager create the
				// page, so getView returns its view.
				pager.setCurrentItem(i, false);
				shadowOf(Looper.getMainLooper()).idle();
				return pages.getItem(i).getView();
			}
		throw new AssertionError("no dive log " + logId);
	}
}
