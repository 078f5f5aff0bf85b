/*
 * Robolectric tests of the map screen, using the map its SupportMapFragment returns. map waits
 * until the camera has been fitted to bounds and returns the map. markers reads the markers in
 * order, marks where the fill stations begin and checks that the camera frames every marker. The
 * tests cover all markers with the screen's buttons, a stored region that filters the markers or
 * centres on an empty region, and a failed download dismissed with back.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.ixlario.Duikersgids.Classes.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class GMapTest extends AppTestSupport {

	static GoogleMap map(Activity m) throws Exception {
		// Waiting for bounds, not just any camera update, means the markers are placed and the
		// camera fitted to them. A region without spots never gets bounds, so that test waits on
		// its own.
		final GoogleMap map = ((SupportMapFragment) ((GMapActivity) m).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> map.getLastCameraUpdate() != null && map.getLastCameraUpdate().bounds != null);
		return map;
	}

	/** The marker titles, fill stations after "|", and checks the camera is on their bounds. */
	static List<String> markers(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		LatLngBounds.Builder all = new LatLngBounds.Builder();
		boolean shops = false;
		for (Marker m : map.getMarkers()) {
			// Fill stations are told apart by the bottle icon. The separator goes in once, before
			// the first bottle marker, so spots then shops read spot…, "|", shop…. A spot after a
			// shop would get no second separator.
			boolean bottle = m.getIcon().getResourceId() == R.drawable.bottle;
			if (bottle && !shops)
				titles.add("|");
			shops |= bottle;
			titles.add(m.getTitle());
			all.include(m.getPosition());
		}
		CameraUpdate cu = map.getLastCameraUpdate();
		// The camera must frame exactly the corners of all markers, spots and shops alike, with a
		// padding of 100.
		assertEquals(100, cu.padding);
		assertEquals(all.build().southwest, cu.bounds.southwest);
		assertEquals(all.build().northeast, cu.bounds.northeast);
		return titles;
	}

	@Test
	public void mapOfActiveSpotsAndFillStationsWithItsButtons() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		Activity m = Robolectric.buildActivity(GMapActivity.class, ShopTest.click(home, R.id.btnMap)).setup().get();
		GoogleMap map = map(m);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		assertEquals(Arrays.asList("Zeelandbrug", "Wemeldinge Dijkwerkersmonument", "Gorishoek", "Scharendijke Duikplaats", "Den Osse",
				"Vinkeveense Plassen", "Oostvoornse Meer", "1000 Steps", "Salt Pier", "SS Thistlegorm", "Tugboat",
				"|", "Duikcentrum Zeeland", "Duikwinkel Wemeldinge", "Duikcentrum Vinkeveen", "Bonaire Dive Shop"), markers(map));

		// getMarkers has no separator entry, so indexes 0 to 10 are the eleven spots. Index 3 is
		// Scharendijke Duikplaats, whose screen gets id 4. Index 13 is the third shop.
		map.clickInfoWindow(map.getMarkers().get(3));
		Intent spot = shadowOf(m).getNextStartedActivity();
		assertEquals(SpotActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals(4, spot.getIntExtra("id", 0));
		map.clickInfoWindow(map.getMarkers().get(13));
		assertEquals("Duikcentrum Vinkeveen", ((Shop) shadowOf(m).getNextStartedActivity().getSerializableExtra("Shop")).name);

		m.findViewById(R.id.btnnederland).performClick();
		// The region buttons move the camera to a fixed centre and zoom instead of to bounds.
		assertEquals(new LatLng(52.119999, 5.405273), map.getLastCameraUpdate().target);
		assertEquals(8, map.getLastCameraUpdate().zoom, 0);
		m.findViewById(R.id.btnzeeland).performClick();
		assertEquals(new LatLng(51.70731, 4.00032), map.getLastCameraUpdate().target);
		assertEquals(10, map.getLastCameraUpdate().zoom, 0);

		assertEquals(planner.class.getName(), ShopTest.click(m, R.id.btngetijde).getComponent().getClassName());
		Intent shops = ShopTest.click(m, R.id.btnwinkels);
		assertEquals(ShopList.class.getName(), shops.getComponent().getClassName());
		assertEquals("main", shops.getStringExtra("mode"));
		m.findViewById(R.id.btnfoto).performClick();
		// The photo screen is started asynchronously, so the test peeks until an intent is there
		// before taking it.
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		assertEquals(PhotoActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		SearchList search = Robolectric.buildActivity(SearchList.class, ShopTest.click(m, R.id.btnzoek)).setup().get();
		final ListView properties = search.getListView();
		// Three property rows. The first reads Getijdenduik, and tapping it lists the three spots
		// that carry it.
		waitFor(() -> properties.getChildCount() == 3);
		assertEquals(Arrays.asList("Getijdenduik"), texts(properties.getChildAt(0)));
		shadowOf(properties).performItemClick(0);
		final SpotList spots = Robolectric.buildActivity(SpotList.class, shadowOf(search).getNextStartedActivity()).setup().get();
		waitFor(() -> texts(spots.getListView()).contains("Gorishoek"));
		assertTrue(texts(spots.getListView()).containsAll(Arrays.asList("Zeelandbrug", "Wemeldinge Dijkwerkersmonument")));
		assertEquals(3, spots.getListView().getCount());

		m.findViewById(R.id.btnlist).performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void aChosenRegionKeepsOnlyWhatLiesInsideAndOneWithoutSpotsOpensOnItsCentre() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.ixlario.Duikersgids", Context.MODE_PRIVATE);
		// The region is read from the preferences named after the package. These bounds keep five
		// spots and two shops.
		prefs.edit().putString("region",
				"{\"id\":2,\"id_parent_region\":1,\"lat_min\":51.2,\"lat_max\":51.85,\"lng_min\":3.3,\"lng_max\":4.3,\"name_nl\":\"Zeeland\"}").commit();
		GoogleMap map = map(Robolectric.buildActivity(GMapActivity.class).setup().get());
		assertEquals(Arrays.asList("Zeelandbrug", "Wemeldinge Dijkwerkersmonument", "Gorishoek", "Scharendijke Duikplaats", "Den Osse",
				"|", "Duikcentrum Zeeland", "Duikwinkel Wemeldinge"), markers(map));

		prefs.edit().putString("region",
				"{\"id\":7,\"id_parent_region\":0,\"lat_min\":35.78,\"lat_max\":36.1,\"lng_min\":14.15,\"lng_max\":14.6,\"name_nl\":\"Malta\"}").commit();
		final GoogleMap malta = ((SupportMapFragment) Robolectric.buildActivity(GMapActivity.class).setup().get()
				.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// map() cannot be used here: with no markers the camera gets only a target, never bounds.
		waitFor(() -> malta.getLastCameraUpdate() != null);
		assertTrue(malta.getMarkers().isEmpty());
		// The target is the middle of the region: (35.78 + 36.1) / 2 = 35.94 and (14.15 + 14.6) /
		// 2 = 14.375.
		assertEquals(35.94, malta.getLastCameraUpdate().target.latitude, 1e-5);
		assertEquals(14.375, malta.getLastCameraUpdate().target.longitude, 1e-5);
		assertEquals(6, malta.getLastCameraUpdate().zoom, 0);
	}

	@Test
	public void aFailedDownloadDismissedWithBackLeavesTheRegionButtonsHarmless() throws Exception {
		// The backend is down only inside try; finally brings it back so later tests run against
		// it even when an assertion fails.
		BackendServer.down(true);
		try {
			Activity m = Robolectric.buildActivity(GMapActivity.class).setup().get();
			// ProgressDialog is itself an AlertDialog, so the wait passes over the loading dialog
			// and stops at the error.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Geen verbinding met de server. Controleer uw internetverbinding s.v.p.", shadowOf(error).getMessage());
			// cancel is what back does to a dialog. The two region clicks after it pass as long as
			// neither throws.
			error.cancel();
			m.findViewById(R.id.btnnederland).performClick();
			m.findViewById(R.id.btnzeeland).performClick();
		} finally {
			BackendServer.down(false);
		}
	}
}
