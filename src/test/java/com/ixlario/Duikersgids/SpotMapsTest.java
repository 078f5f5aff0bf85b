/*
 * Checks the map features around spot 1. The spot screen's map button starts SpotMapsActivity,
 * whose pager holds one page unless the isPremium preference is set, and three pages when it is.
 * Without the flag, a tap on the maps screen's page opens SpotGMapActivity, a SupportMapFragment
 * whose markers, map type and camera are read back. A tap on a marker's info window there opens
 * that spot only when a network is present. The spot screen's own first map image asks for a code,
 * while with the flag the maps page opens MapActivity with the full map's URL. openMaps clicks the
 * button, waits for the start and builds the started activity.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixlario.Duikersgids.Classes.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The spot's maps: the maps screen, its locked and unlocked map images and the map of all spots. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SpotMapsTest extends AppTestSupport {

	@Test
	public void mapButtonOpensMapsWhoseMapPageShowsAllSpotsAndOpensOne() throws Exception {
		SpotActivity spot = SpotActivityTest.open(1);
		Activity maps = openMaps(spot);
		ViewPager pager = maps.findViewById(R.id.pager);
		// One page here, against three in unlockedMapImageOpensTheFullMap, where isPremium is set.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(maps.getString(R.string.click_on_map_for_more_details), ShadowToast.getTextOfLatestToast());
		ImageView page = pager.getChildAt(0).findViewById(R.id.image);
		SpotActivityTest.downloaded(page);

		page.performClick();
		// The click only records the intent, so the test builds SpotGMapActivity itself from the
		// recorded intent.
		final FragmentActivity all = Robolectric.buildActivity(SpotGMapActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
		final GoogleMap map = ((SupportMapFragment) all.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
		// Markers are added after setup, so the test waits for the first of them.
		waitFor(() -> !map.getMarkers().isEmpty());
		List<String> names = new ArrayList<String>();
		Marker gorishoek = null;
		for (Marker marker : map.getMarkers()) {
			names.add(marker.getTitle());
			// Zeelandbrug, spot 1, whose screen this started from, gets the selected icon; each
			// other marker gets the plain one.
			assertEquals(marker.getTitle().equals("Zeelandbrug") ? R.drawable.spot_selected : R.drawable.spot, marker.getIcon().getResourceId());
			if (marker.getTitle().equals("Gorishoek"))
				gorishoek = marker;
		}
		assertEquals(11, names.size());
		assertFalse(names.contains("Vlietland"));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		// Both camera checks use the last camera update and allow no tolerance.
		assertEquals(51.6155, map.getLastCameraUpdate().target.latitude, 0);
		assertEquals(12, map.getLastCameraUpdate().zoom, 0);

		ConnectivityManager cm = (ConnectivityManager) all.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so that it can be put back after the offline tap.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, the info-window tap shows the require_connection toast and starts nothing; the
		// same tap online starts SpotActivity with Gorishoek's id, 3.
		map.clickInfoWindow(gorishoek);
		assertEquals(all.getString(R.string.require_connection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(all).getNextStartedActivity());
		shadowOf(cm).setActiveNetworkInfo(online);
		map.clickInfoWindow(gorishoek);
		Intent opened = shadowOf(all).getNextStartedActivity();
		assertEquals(SpotActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(3, opened.getIntExtra("id", 0));
	}

	@Test
	public void lockedMapImageAsksForCodeWhichIsRefused() throws Exception {
		final SpotActivity spot = SpotActivityTest.open(1);
		final ViewPager pager = spot.findViewById(R.id.pager);
		// On the spot screen itself the map pager fills after setup, so the test waits for a page
		// before clicking its image.
		waitFor(() -> pager.getChildCount() > 0);
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(spot.getString(R.string.enter_code_title), shadowOf(ask).getTitle());
		((EditText) shadowOf(ask).getView()).setText("abc1");
		// The code is typed in lower case, but the refusal message shows ABC1, so the app
		// upper-cases the code before showing it.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The latest dialog changes when the refusal is shown, which may happen after the click
		// returns.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertEquals("De ingevoerde code is ongeldig: ABC1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(spot).getNextStartedActivity());
	}

	@Test
	public void unlockedMapImageOpensTheFullMap() throws Exception {
		SpotActivity spot = SpotActivityTest.open(1);
		// only the test unlocks the maps, as a registered premium device would have them
		spot.getSharedPreferences("com.ixlario.duikersgids", Context.MODE_PRIVATE).edit().putBoolean("isPremium", true).commit();
		Activity maps = openMaps(spot);
		ViewPager pager = maps.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		Intent full = shadowOf(maps).getNextStartedActivity();
		// The expected URL keeps the space in Kaart noord.png. It equals the images host followed
		// by the imageurl that BackendServer builds for this map, not the %20-encoded
		// fullimageurl.
		assertEquals("http://api.spotservice.example/images/maps/1/Kaart noord.png", full.getStringExtra("mapurl"));
		// MapActivity is built from the recorded intent, and its mapimage view is then checked for
		// the downloaded picture.
		Activity map = Robolectric.buildActivity(MapActivity.class, full).setup().get();
		SpotActivityTest.downloaded((ImageView) map.findViewById(R.id.mapimage));
	}

	@Test
	public void mapPagesShowWithoutABanner() throws Exception {
		final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		// The start-up banner load is awaited first, so it has finished by the time the empty list
		// is set.
		waitFor(() -> !app.getBanners().isEmpty());
		app.setBanners(new ArrayList<Banner>());
		SpotActivity spot = Robolectric.buildActivity(SpotActivity.class, new Intent(app, SpotActivity.class)
				.putExtra("id", 1).putExtra("index", 0).putExtra("spot", "")).setup().get();
		final ViewPager pager = spot.findViewById(R.id.pager);
		// The spot screen's own map pager reaches three pages here without isPremium, unlike the
		// single page of the maps screen.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
	}

	private static Activity openMaps(final SpotActivity spot) throws Exception {
		spot.findViewById(R.id.btnmap).performClick();
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
		// take it on the next line.
		waitFor(() -> shadowOf(spot).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(SpotMapsActivity.class, shadowOf(spot).getNextStartedActivity()).setup().get();
	}
}
