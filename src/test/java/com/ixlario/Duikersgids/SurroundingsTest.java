/*
 * Opens the surroundings screen from the home screen's button and checks its two containers,
 * nearby spots and nearby shops. Each holds a header, three rows with their distances and a MEER
 * row, and the test also checks the intents that taps on these rows start. A second test sets the
 * user's last location before opening, so distances and the shop list's centre come from that
 * point.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlario.Duikersgids.Classes.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SurroundingsTest extends AppTestSupport {

	static Activity surroundings() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		// The intent that ShopTest.click returns for the surroundings button is built into the
		// screen, which counts as ready once the shop container holds more than its header.
		final Activity s = Robolectric.buildActivity(Surroundings.class, ShopTest.click(home, R.id.btnSurrounding)).setup().get();
		waitFor(() -> ((ViewGroup) s.findViewById(R.id.shopsContainer)).getChildCount() > 1);
		return s;
	}

	/** Taps a row of a container (a header first, then each row followed by a spacer). */
	static Intent tap(Activity a, int container, int row) {
		((ViewGroup) a.findViewById(container)).getChildAt(1 + 2 * row).performClick();
		// Row 0 is child 1 and row 3 is child 7, which in these lists is the MEER row after three
		// entries; the intent the tap started is then taken from the shadow.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void threeSpotsAndShopsThenMoreEachOpening() throws Exception {
		Activity s = surroundings();
		// Rows run nearest first: 26.4, 95.0, then 117.7 km.
		assertEquals(Arrays.asList("Stekken", "Vinkeveense Plassen", "26.4 km", "Oostvoornse Meer", "95.0 km", "Den Osse", "117.7 km", "MEER"),
				texts(s.findViewById(R.id.spotsContainer)));
		assertEquals(Arrays.asList("Winkels", "Amsterdam Duiksport", "23.5 km", "Duikcentrum Vinkeveen", "26.5 km",
				"Duikschool Scharendijke", "120.6 km", "MEER"), texts(s.findViewById(R.id.shopsContainer)));

		// Row 1 is the second spot, Oostvoornse Meer, and its intent carries id 7 and the name.
		Intent spot = tap(s, R.id.spotsContainer, 1);
		assertEquals(SpotActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals(7, spot.getIntExtra("id", 0));
		assertEquals("Oostvoornse Meer", spot.getStringExtra("spot"));
		// Shop row 2 passes the whole Shop object as a serializable extra, and row 3, MEER, starts
		// ShopList with the centre's latitude.
		Intent shop = tap(s, R.id.shopsContainer, 2);
		assertEquals("Duikschool Scharendijke", ((Shop) shop.getSerializableExtra("Shop")).name);
		Intent shops = tap(s, R.id.shopsContainer, 3);
		assertEquals(ShopList.class.getName(), shops.getComponent().getClassName());
		assertEquals(52.4, shops.getDoubleExtra("lat", 0), 0);

		// The spots' MEER row opens NearbySpotList, which is built from that intent and must reach
		// eleven rows.
		NearbySpotList all = Robolectric.buildActivity(NearbySpotList.class, tap(s, R.id.spotsContainer, 3)).setup().get();
		final ListView lv = all.getListView();
		waitFor(() -> lv.getChildCount() == 11);
		assertEquals(Arrays.asList("Scharendijke Duikplaats", "120.2 km"), texts(lv.getChildAt(3)));
		// The last of the eleven rows, index 10, is Tugboat at 7871.0 km, the farthest.
		assertEquals(Arrays.asList("Tugboat", "7871.0 km"), texts(lv.getChildAt(10)));
		shadowOf(lv).performItemClick(3);
		Intent one = shadowOf(all).getNextStartedActivity();
		assertEquals(SpotActivity.class.getName(), one.getComponent().getClassName());
		assertEquals(4, one.getIntExtra("id", 0));
	}

	@Test
	public void theUsersLocationIsTheCentre() throws Exception {
		Location here = new Location("gps");
		here.setLatitude(51.62);
		here.setLongitude(3.9);
		((GlobalState) RuntimeEnvironment.getApplication()).lastLocation = here;
		Activity s = surroundings();
		// subList(1, 3) skips the header and takes the first row's name and distance.
		assertEquals(Arrays.asList("Zeelandbrug", "0.5 km"), texts(s.findViewById(R.id.spotsContainer)).subList(1, 3));
		assertEquals(Arrays.asList("Duikcentrum Zeeland", "3.5 km"), texts(s.findViewById(R.id.shopsContainer)).subList(1, 3));
		Intent shops = tap(s, R.id.shopsContainer, 3);
		// The ShopList intent then carries the set location instead of the 52.4 latitude seen in
		// the first test.
		assertEquals(51.62, shops.getDoubleExtra("lat", 0), 0);
		assertEquals(3.9, shops.getDoubleExtra("lng", 0), 0);
	}
}
