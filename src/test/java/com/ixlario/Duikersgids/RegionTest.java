/*
 * Exercises region choice under a Dutch locale. chooseRegion leaves home for the region list, taps
 * a row and brings home back through restart, start and resume. The tests then read home's log
 * texts, its tide button visibility and its header drawable, or the region string in the
 * package-named preferences that prefs opens. That string is a region's JSON, as in ZEELAND, or
 * empty after the Zet uit row.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nl-w360dp-h1200dp")
public class RegionTest extends AppTestSupport {

	/**
	 * Zeeland as a stored region, with id 2, parent id 1 and its names; the home test further down
	 * expects the tide buttons and the Zeeland header for it.
	 */
	private static final String ZEELAND = "{\"id\":2,\"id_parent_region\":1,\"name_en\":\"Zeeland\",\"name_nl\":\"Zeeland\"}";

	@Test
	public void choosingARegionLoadsItsLogsOnHomeAndZetUitClearsIt() throws Exception {
		ActivityController<SearchAndArchive> controller = Robolectric.buildActivity(SearchAndArchive.class).setup();
		SearchAndArchive home = controller.get();
		final View root = home.getWindow().getDecorView();
		waitFor(() -> texts(root).contains("Kreeft onder de derde pijler."));
		// With no region stored, the Dutch locale shows the tide button; the English-locale test
		// at the end expects it hidden.
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnTides).getVisibility());
		home.findViewById(R.id.btnfilter).performClick();
		// The filter button also opens the region screen. That started intent is consumed here,
		// while chooseRegion goes through the settings button instead.
		assertEquals(RegionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Row 4 of the eight rows asserted next is Bonaire. Home then shows the turtle log instead
		// of the lobster one, hides the tide button and shows the Bonaire header.
		ListView list = chooseRegion(controller, 4);
		assertEquals(Arrays.asList("Zet uit", "Nederland", "Zeeland", "Vinkeveen", "Bonaire", "Curaçao", "Egypte", "Malta"),
				texts(list));
		waitFor(() -> texts(root).contains("Twee schildpadden gezien!"));
		assertFalse(texts(root).contains("Kreeft onder de derde pijler."));
		assertEquals(View.GONE, home.findViewById(R.id.btnTides).getVisibility());
		assertEquals(R.drawable.header_bonaire, header(home));

		// Row 0, Zet uit, stores an empty string rather than removing the key. Home returns to the
		// lobster log and the header_none drawable.
		chooseRegion(controller, 0);
		assertEquals("", prefs(home).getString("region", null));
		waitFor(() -> texts(root).contains("Kreeft onder de derde pijler."));
		assertEquals(R.drawable.header_none, header(home));
	}

	/** Opens the regions from home's settings button, taps that row and returns to home. */
	private static ListView chooseRegion(ActivityController<SearchAndArchive> home, int row) throws Exception {
		home.get().findViewById(R.id.btnSettings).performClick();
		// Home is paused and stopped as if the region screen covered it, so the later restart
		// drives the same lifecycle calls as coming back to it.
		home.pause().stop();
		RegionActivity regions = Robolectric.buildActivity(RegionActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		final ListView list = regions.getListView();
		// All eight rows must exist before a row can be tapped by its position.
		waitFor(() -> list.getChildCount() == 8);
		shadowOf(list).performItemClick(row);
		// Tapping a region that is not already checked finishes the region screen; the second test
		// shows that tapping the checked row does not.
		assertTrue(regions.isFinishing());
		home.restart().start().resume();
		return list;
	}

	@Test
	public void theStoredRegionIsCheckedAndTappingTheCheckedRowChangesNothing() throws Exception {
		RegionActivity regions = Robolectric.buildActivity(RegionActivity.class).setup().get();
		final ListView list = regions.getListView();
		waitFor(() -> list.getChildCount() == 8);
		// With no region stored, Zet uit is the checked row, and tapping it leaves the screen
		// open.
		assertEquals(Arrays.asList(true, false, false), checked(list, 0, 1, 2));
		shadowOf(list).performItemClick(0);
		assertFalse(regions.isFinishing());

		prefs(regions).edit().putString("region", ZEELAND).commit();
		// A new region screen reads the just-committed Zeeland value and checks row 2. Tapping
		// that row keeps the screen open and leaves the stored JSON unchanged.
		regions = Robolectric.buildActivity(RegionActivity.class).setup().get();
		final ListView list2 = regions.getListView();
		waitFor(() -> list2.getChildCount() == 8);
		assertEquals(Arrays.asList(false, false, true), checked(list2, 0, 1, 2));
		shadowOf(list2).performItemClick(2);
		assertFalse(regions.isFinishing());
		assertEquals(ZEELAND, prefs(regions).getString("region", null));
	}

	@Test
	public void homeShowsTheRegionsHeaderAndTideButtonsForDutchRegions() throws Exception {
		prefs(RuntimeEnvironment.getApplication()).edit().putString("region", ZEELAND).commit();
		final SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		final View root = home.getWindow().getDecorView();
		waitFor(() -> texts(root).contains("Kreeft onder de derde pijler."));
		assertFalse(texts(root).contains("Twee schildpadden gezien!"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnTides).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btngetijde).getVisibility());
		assertEquals(R.drawable.header_zeeland, header(home));
	}

	@Test
	@Config(qualifiers = "en-w360dp-h1200dp")
	public void withoutARegionAnEnglishPhoneHidesTheTideButtons() throws Exception {
		SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		// Under an English locale with no region, both tide buttons are hidden, unlike the Dutch
		// default in the first test.
		assertEquals(View.GONE, home.findViewById(R.id.btnTides).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.btngetijde).getVisibility());
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	private static int header(SearchAndArchive home) {
		// Returns the resource id the header image's drawable was created from, for comparison
		// with a region's header drawable.
		return shadowOf(((ImageView) home.findViewById(R.id.regionImageView)).getDrawable()).getCreatedFromResId();
	}

	private static List<Boolean> checked(ListView list, int... rows) {
		List<Boolean> out = new ArrayList<Boolean>();
		// A requested row counts as checked when its RegionSelect image was created from
		// checkbox_on.
		for (int row : rows)
			out.add(shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.RegionSelect)).getDrawable())
					.getCreatedFromResId() == R.drawable.checkbox_on);
		return out;
	}
}
