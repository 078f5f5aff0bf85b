/*
 * Empties the app's banners once some have arrived. It then checks that the search list still
 * shows its three properties and that the banner button starts nothing when there is no banner to
 * open.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.ixlario.Duikersgids.Classes.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The quick search's list of properties, each opening the spots that have it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SearchListTest extends AppTestSupport {

	@Test
	public void withoutABannerThePropertiesStillLoad() throws Exception {
		final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		// The banners are emptied only after the app holds some, so the screen below is built with
		// the emptied list, not before any banners existed.
		waitFor(() -> !app.getBanners().isEmpty());
		app.setBanners(new ArrayList<Banner>());
		SearchList search = Robolectric.buildActivity(SearchList.class).setup().get();
		final ListView list = search.getListView();
		waitFor(() -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("Getijdenduik", "Geschikt voor beginners", "Wrakduik"), texts(list));
		search.findViewById(R.id.btnbanner).performClick();
		// With no banners, tapping the banner view starts no activity.
		assertNull(shadowOf(search).getNextStartedActivity());
	}
}
