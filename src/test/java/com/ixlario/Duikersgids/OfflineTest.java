/*
 * Robolectric tests of how screens behave when the network goes away. online sets or clears the
 * active network and broadcasts the change. image reads which drawable a view shows, and refuses
 * checks that a button answers with the connection toast and starts nothing. The tests switch the
 * network while home, map, shop and spot screens are open, checking the greyed images, the
 * refusals and the buttons that still work.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class OfflineTest extends AppTestSupport {

	static final String REQUIRE = "Hiervoor is een internetverbinding nodig.";

	/** Switches the network and lets the system's sticky connectivity broadcast tell the screens. */
	static void online(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		// A null active network is what offline means here.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast is sticky, so a screen registering later still gets the latest state.
		// Idling the main looper delivers it before the caller checks anything.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The button answers with the toast and opens nothing. */
	static void refuses(Activity a, int id) {
		// Counting toasts before the click proves this click showed a new one, not just that an
		// earlier toast had the same text.
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(REQUIRE, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void homeGreysItsOnlineTilesAndAnswersWithTheToast() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		online(false);
		for (int id : new int[] {R.id.btnAllSpots, R.id.btnSurrounding, R.id.btnMap, R.id.btnSettings, R.id.btnWerkMee, R.id.btnPremium})
			assertFalse(home.findViewById(id).isEnabled());
		assertEquals(R.drawable.icon_listgray, image(home, R.id.btnAllSpotsImage));
		assertEquals(R.drawable.btnnavigategray, image(home, R.id.btnSurroundingsImage));
		assertEquals(R.drawable.icon_mapgray, image(home, R.id.btnMapImage));
		assertEquals(R.drawable.icon_pencilgray, image(home, R.id.btnLogDiveImage));
		assertEquals(home.getResources().getColor(R.color.disableTextColor), ((TextView) home.findViewById(R.id.btnMapText)).getCurrentTextColor());
		refuses(home, R.id.btnAllSpots);

		// Back online, the buttons and images return and All spots opens the category list.
		online(true);
		assertTrue(home.findViewById(R.id.btnMap).isEnabled());
		assertEquals(R.drawable.icon_list, image(home, R.id.btnAllSpotsImage));
		assertEquals(CategoryList.class.getName(), ShopTest.click(home, R.id.btnAllSpots).getComponent().getClassName());
	}

	@Test
	public void mapShopAndSpotScreensRefuseTheirOnlineButtons() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		Activity map = Robolectric.buildActivity(GMapActivity.class, ShopTest.click(home, R.id.btnMap)).setup().get();
		// Waits for the markers before going offline, so the info-window clicks below have markers
		// to hit.
		GoogleMap markers = GMapTest.map(map);
		online(false);
		assertEquals(R.drawable.btnwinkelsgrey, image(map, R.id.btnwinkels));
		assertEquals(R.drawable.btnfotogrey, image(map, R.id.btnfoto));
		assertEquals(R.drawable.btnzoekgrey, image(map, R.id.btnzoek));
		refuses(map, R.id.btnwinkels);
		refuses(map, R.id.btnfoto);
		refuses(map, R.id.btnzoek);
		// the planner works offline
		assertEquals(planner.class.getName(), ShopTest.click(map, R.id.btngetijde).getComponent().getClassName());
		// an info window warns, then opens the screen anyway
		markers.clickInfoWindow(markers.getMarkers().get(11));
		// Index 11 is Duikcentrum Zeeland, the first shop after the eleven spots.
		assertEquals(REQUIRE, ShadowToast.getTextOfLatestToast());
		Activity shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		assertEquals(R.drawable.btnmailgray, image(shop, R.id.btnmail));
		assertEquals(R.drawable.btnwebsitegray, image(shop, R.id.btnwebsite));
		assertEquals(R.drawable.btnnavigategray, image(shop, R.id.btnnavigate));
		refuses(shop, R.id.btnmail);
		refuses(shop, R.id.btnwebsite);
		refuses(shop, R.id.btnnavigate);
		// The phone button still dials, since it needs no network.
		assertEquals(Intent.ACTION_DIAL, ShopTest.click(shop, R.id.btnphone).getAction());

		// a spot opened while online, then the network goes
		online(true);
		markers.clickInfoWindow(markers.getMarkers().get(0));
		final Activity spot = Robolectric.buildActivity(SpotActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		// Remarks load while online. Waiting for them means the screen is fully set up before the
		// network goes.
		waitFor(() -> texts(spot.findViewById(R.id.remarks_pager)).size() > 0);
		online(false);
		refuses(spot, R.id.btnwaardeer);
		refuses(spot, R.id.btnfoto);
		refuses(spot, R.id.btnnavigate);
	}
}
