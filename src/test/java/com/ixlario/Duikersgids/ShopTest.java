/*
 * Tests the shop list and the shop screen. shopList builds the list from an intent and waits for
 * all six shops. click taps a view and returns the intent it started, and gpsPrompt finds the
 * GPS-off dialog among the shown dialogs. Distances are measured from a fixed point when no
 * location is known, or from the lat and lng extras in spot mode, and the list is ordered by them.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.ixlario.Duikersgids.Classes.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShopTest extends AppTestSupport {

	static ShopList shopList(Intent intent) throws Exception {
		final ShopList list = Robolectric.buildActivity(ShopList.class, intent).setup().get();
		// Six rows are every shop these tests expect, so every row exists before a test reads any
		// of them.
		waitFor(() -> list.getListView().getChildCount() == 6);
		return list;
	}

	/**
	 * Returns the next intent the activity started after the tap, or null when the tap started
	 * none.
	 */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void shopsAroundThePlaceNearestFirstAndTheShopScreenActs() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		ShopList list = shopList(click(home, R.id.btnwinkels));
		ListView lv = list.getListView();
		// no location known: around 52.40, 5.24
		assertEquals(Arrays.asList("Amsterdam Duiksport", "23.5 km", "Duikwinkel", "Reparatie"), texts(lv.getChildAt(0)).subList(0, 4));
		double last = 0;
		// Distances must never decrease down the list; starting from 0 also requires the first
		// distance to be non-negative.
		for (int i = 0; i < 6; i++) {
			double km = Double.parseDouble(texts(lv.getChildAt(i)).get(1).replace(" km", ""));
			assertTrue(km >= last);
			last = km;
		}
		// kinds come in priority order, whatever order the server sends them in
		View wemeldinge = lv.getChildAt(4);
		assertEquals(Arrays.asList("Duikwinkel Wemeldinge", "129.6 km", "Duikschool", "Duikwinkel", "Vulstation", "Verhuur",
				"Reparatie", "Duikreizen"), texts(wemeldinge));
		// The row's phone button opens the dialler with the number, not a direct call.
		wemeldinge.findViewById(R.id.btnphone).performClick();
		Intent dial = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0113-123456", dial.getDataString());

		// Tapping row 4 itself, not its phone button, opens the shop screen, which is built here
		// from the intent the list started.
		shadowOf(lv).performItemClick(4);
		Activity shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(Arrays.asList("Duikwinkel Wemeldinge", "Dijkweg 2", "4424 AA Wemeldinge", "0113-123456",
				"info@duikwinkel-wemeldinge.example", "www.duikwinkel-wemeldinge.example",
				"Duikschool\nDuikwinkel\nVulstation\nVerhuur\nReparatie\nDuikreizen\n"), texts(shop.findViewById(android.R.id.content)));
		Intent mail = click(shop, R.id.btnmail);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@duikwinkel-wemeldinge.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The e-mail and website texts act like their buttons and open the same kind of intent.
		assertEquals(Intent.ACTION_SEND, click(shop, R.id.shopemail).getAction());
		assertEquals("http://www.duikwinkel-wemeldinge.example", click(shop, R.id.btnwebsite).getDataString());
		assertEquals("http://www.duikwinkel-wemeldinge.example", click(shop, R.id.shopurl).getDataString());
		assertEquals("tel:0113-123456", click(shop, R.id.btnphone).getDataString());
		Intent maps = click(shop, R.id.btnnavigate);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// Navigation opens Google Maps directions with an empty saddr and the shop's coordinates
		// as daddr.
		assertEquals("http://maps.google.com/maps?f=d&saddr=&daddr=51.52, 4.0&hl=en", maps.getDataString());
	}

	@Test
	public void withoutABannerTheShopsStillLoad() throws Exception {
		final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		waitFor(() -> !app.getBanners().isEmpty());
		app.setBanners(new ArrayList<Banner>());
		// Spot mode with the Zeelandbrug's coordinates still loads all six shops when there is no
		// banner.
		ShopList list = shopList(new Intent(app, ShopList.class).putExtra("mode", "spot").putExtra("lat", 51.6155).putExtra("lng", 3.899));
		list.findViewById(R.id.btnbanner).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	static AlertDialog gpsPrompt() {
		// String.valueOf turns a missing message into "null", so dialogs without a message are
		// skipped instead of throwing. The method returns null when no GPS prompt is shown.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("De GPS staat uit."))
				return (AlertDialog) d;
		return null;
	}

	@Test
	public void gpsOffPromptsForSettingsOnlyFromTheMainScreens() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// GPS is switched off before any shop list is built.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Intent fromSpot = new Intent(RuntimeEnvironment.getApplication(), ShopList.class)
				.putExtra("mode", "spot").putExtra("lat", 51.6155).putExtra("lng", 3.899);
		// From the spot's coordinates the nearest shop is 3.9 km away, and spot mode shows no GPS
		// prompt.
		List<String> near = texts(shopList(fromSpot).getListView().getChildAt(0));
		assertEquals(Arrays.asList("Duikcentrum Zeeland", "3.9 km"), near.subList(0, 2));
		assertNull(gpsPrompt());

		// The same intent object is reused with mode main, which does show the prompt.
		ShopList list = shopList(fromSpot.putExtra("mode", "main"));
		AlertDialog gps = gpsPrompt();
		// Once the looper has run the click, the positive button has opened the system location
		// settings.
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
	}
}
