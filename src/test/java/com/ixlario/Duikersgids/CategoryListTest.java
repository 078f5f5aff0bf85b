/*
 * Drives CategoryList from the home screen and while offline. It checks the rows, their colours
 * and stars, what a tap opens, and how the map button and taps behave when there is no connection
 * and after connectivity returns. The tall screen qualifier lets every row be laid out, so a child
 * index equals a list position.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** All spots: the categories reached from home, each opening its spot list, then the favorite spots. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CategoryListTest extends AppTestSupport {

	@Test
	public void allSpotsListsCategoriesAndOpensTheirSpotList() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		FavoriteTest.store(home);
		home.findViewById(R.id.btnAllSpots).performClick();
		// The category screen is built from the intent home started, so it receives the same
		// extras.
		Activity cats = Robolectric.buildActivity(CategoryList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		final ListView list = cats.findViewById(android.R.id.list);
		// Rows are filled after a background fetch, so the test runs the looper until all five
		// exist: three categories followed by the two stored favorites.
		waitFor(() -> list.getChildCount() == 5);
		assertEquals(Arrays.asList("Zoutwater", "Zoetwater", "Buitenland", "Gorishoek", "Zeelandbrug"), texts(list));
		// Row 0 text is black, while row 2 is blue and has no star; the favorite in row 3 shows
		// favorite_on.
		assertEquals(0xFF000000, name(list, 0).getCurrentTextColor());
		assertEquals(0xFF0B5984, name(list, 2).getCurrentTextColor());
		assertNull(star(list, 2).getDrawable());
		assertEquals(R.drawable.favorite_on, shadowOf(star(list, 3).getDrawable()).getCreatedFromResId());
		shadowOf(list).performItemClick(4);
		SearchTest.assertOpensSpot(shadowOf(cats).getNextStartedActivity(), "Zeelandbrug");

		// the list SpotListTest opens with these extras
		shadowOf(list).performItemClick(0);
		// This intent's extras, id 1 with doSubcats 1, are the ones SpotListTest opens its list
		// with.
		Intent spots = shadowOf(cats).getNextStartedActivity();
		assertEquals(SpotList.class.getName(), spots.getComponent().getClassName());
		assertEquals(1, spots.getIntExtra("id", 0));
		assertEquals(1, spots.getIntExtra("doSubcats", 0));
	}

	@Test
	public void offlineOnlyFavoritesAndOnlineButtonsOnlyToastUntilConnected() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be restored later in the test.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		FavoriteTest.store(RuntimeEnvironment.getApplication());
		Activity cats = Robolectric.buildActivity(CategoryList.class).setup().get();
		final ListView list = cats.findViewById(android.R.id.list);
		// Without a network only the two stored favorites are listed.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("Gorishoek", "Zeelandbrug"), texts(list));
		assertEquals(R.drawable.favorite_on, shadowOf(star(list, 0).getDrawable()).getCreatedFromResId());
		shadowOf(list).performItemClick(0);
		// Offline, tapping a row only toasts and starts nothing.
		assertEquals(cats.getString(R.string.require_connection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cats).getNextStartedActivity());

		ImageView map = cats.findViewById(R.id.btnspike);
		// The grey drawable marks the map button as unavailable offline.
		assertEquals(R.drawable.btnmapgrey, shadowOf(map.getDrawable()).getCreatedFromResId());
		map.performClick();
		assertEquals(cats.getString(R.string.require_connection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cats).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(online);
		cats.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// After the connectivity broadcast the screen clears the map button's tag, and the test
		// waits for that before clicking.
		waitFor(() -> map.getTag() == null);
		map.performClick();
		assertEquals(GMapActivity.class.getName(), shadowOf(cats).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * getChildAt counts only laid-out rows, which matches positions here because the tall screen
	 * shows them all.
	 */
	private static ImageView star(ListView list, int row) {
		return (ImageView) list.getChildAt(row).findViewById(R.id.favoriteSpot);
	}

	private static TextView name(ListView list, int row) {
		return (TextView) list.getChildAt(row).findViewById(R.id.CategoryName);
	}
}
