/*
 * Tests the spot screen against the backend. fromList opens the first Oosterschelde spot by
 * tapping it in a spot list, and open builds a spot from extras and waits for its nearby shops and
 * logs. click follows a view's started intent into the next screen, and fling sends a horizontal
 * swipe. Parts of the screen load after setup, so each assertion first waits for the view it
 * reads. The down-backend test switches BackendServer off only while the screen is built, and
 * restores it in a finally block.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Evaluation;
import com.ixlario.Duikersgids.Classes.Tide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

/** The spot screen: what it shows, what it opens, and swiping through its list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SpotActivityTest extends AppTestSupport {

	@Test
	public void spotFromListShowsDetailsWeatherTidesLogsAndNearby() throws Exception {
		final SpotActivity spot = fromList();
		// The temperature label is filled once the weather arrives; 14 °C is the first value it
		// shows.
		waitFor(() -> text(spot, R.id.celcius).contains("°"));
		assertEquals("14 °C", text(spot, R.id.celcius));
		final ImageView icon = spot.findViewById(R.id.cloudicon);
		// The other parts load separately, so the test waits until the shops, the logs, the first
		// tide time and the weather icon are all present.
		waitFor(() -> text(spot, R.id.textwinkels).length() > 0 && texts(spot.findViewById(R.id.nearbyShopListContainer)).size() > 1
				&& spot.evaluations != null && text(spot, R.id.lblTime2).length() > 0 && icon.getDrawable() != null);

		assertEquals("Zeelandbrug", text(spot, R.id.SiteName));
		assertEquals("5 m", text(spot, R.id.gemzicht));
		assertEquals("50 m", text(spot, R.id.afstand));
		assertEquals("Sterk, alleen bij kentering", text(spot, R.id.stroming));
		assertEquals(R.drawable.star4, shadowOf(((ImageView) spot.findViewById(R.id.starspng)).getDrawable()).getCreatedFromResId());
		assertEquals("Partly cloudy", text(spot, R.id.clouds));
		assertEquals("Wind force", text(spot, R.id.windLayoutLabel));
		// The wind value carries a leading space.
		assertEquals(" 4", text(spot, R.id.wind));
		// The same temperature later appears in Fahrenheit: 14 × 9/5 + 32 = 57.2, shown as 57 °F.
		waitFor(() -> text(spot, R.id.celcius).equals("57 °F"));

		// today's (three or four) tides, each shifted by the spot's correction for high or low water
		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		// The expected tides are fetched from the same backend for today's date, so the assertions
		// follow whatever the server holds for spot 1 today.
		Tide[] tides = new Gson().fromJson(new InputStreamReader(new URL(spot.getString(R.string.djangoserver)
				+ "/tide/getvalid/" + day + "?spot_id=1").openStream(), "UTF-8"), Tide[].class);
		int[] times = { R.id.lblTime2, R.id.lblTime3, R.id.lblTime4, R.id.lblTime5 };
		int[] kinds = { R.id.lblTide2, R.id.lblTide3, R.id.lblTide4, R.id.lblTide5 };
		// At most four tides are shown. A high water is shifted 30 minutes and a low water 25, so
		// a 07:07 high reads 7:37 in H:mm, without a leading zero.
		for (int i = 0; i < Math.min(4, tides.length); i++) {
			Tide t = tides[i];
			LocalTime at = LocalTime.parse(t.divetime).plusMinutes(t.ishightide == 1 ? 30 : 25);
			assertEquals(at.format(DateTimeFormatter.ofPattern("H:mm")), text(spot, times[i]));
			assertEquals(t.ishightide == 1 ? "Hoogwater" : "Laagwater", text(spot, kinds[i]));
		}
		// Only the first tide's height in cm against NAP is checked.
		assertEquals(String.valueOf(tides[0].cmtovnap), text(spot, R.id.lblNAP2));

		// the dive log pager, at log 7 (later tests may add newer logs)
		ViewPager logs = spot.findViewById(R.id.remarks_pager);
		// at counts the logs before the one with id 7; if no log has id 7, at ends up equal to the
		// number of logs.
		int at = 0;
		for (Evaluation e : spot.evaluations)
			if (e.id != 7)
				at++;
			else
				break;
		// Moving without animation makes the page change at once for the text check.
		logs.setCurrentItem(at, false);
		waitFor(() -> texts(logs).contains("Lobster under the third pillar."));
		List<String> log = texts(logs);
		// The log's texts are passed as the failure message, so a failing check shows what the
		// page held.
		assertTrue(log.toString(), log.containsAll(Arrays.asList("*****", "19 C. tussen 15 & 20 meter", "7 meter", "Joost", "9-8-2025")));

		// Each nearby list shows a heading, three entries with their distances and a MEER entry.
		// The shop distance label repeats the nearest shop's 3.9 km.
		assertEquals(Arrays.asList("Stekken", "Wemeldinge Dijkwerkersmonument", "12.6 km", "Den Osse", "14.0 km",
				"Scharendijke Duikplaats", "14.2 km", "MEER"), texts(spot.findViewById(R.id.nearbySpotListContainer)));
		assertEquals(Arrays.asList("Winkels", "Duikcentrum Zeeland", "3.9 km", "Duikwinkel Wemeldinge", "12.7 km",
				"Duikschool Scharendijke", "13.9 km", "MEER"), texts(spot.findViewById(R.id.nearbyShopListContainer)));
		assertEquals("3.9 km", text(spot, R.id.textwinkels));
		assertEquals("3", text(spot, R.id.spot_map_count));
	}

	@Test
	public void logArrowsStepThroughTheLogsAndWrapAround() throws Exception {
		final SpotActivity spot = open(1);
		final ViewPager logs = spot.findViewById(R.id.remarks_pager);
		// The pager is ready once its adapter holds one page per loaded log.
		waitFor(() -> logs.getAdapter() != null && logs.getAdapter().getCount() == spot.evaluations.size());
		int last = spot.evaluations.size() - 1;
		// At least two logs are needed, or the steps below could not tell wrapping from staying on
		// the same page.
		assertTrue(last > 0);
		spot.findViewById(R.id.btnnext).performClick();
		// From page 0, btnnext goes to the last page, so it steps backwards and wraps around.
		// btnprev then wraps from the last page to 0 and steps forward to 1.
		assertEquals(last, logs.getCurrentItem());
		spot.findViewById(R.id.btnprev).performClick();
		assertEquals(0, logs.getCurrentItem());
		spot.findViewById(R.id.btnprev).performClick();
		assertEquals(1, logs.getCurrentItem());
	}

	@Test
	public void spotButtonsAndNearbyEntriesOpenTheirScreens() throws Exception {
		final SpotActivity spot = open(1);
		Activity photos = click(spot, spot.findViewById(R.id.btnfoto));
		assertTrue(texts(photos.findViewById(android.R.id.content)).contains("Zeeanjelieren bij de pijlers"));
		photos.findViewById(R.id.btnnext).performClick();
		assertTrue(texts(photos.findViewById(android.R.id.content)).contains("Kreeft onder de brug"));
		// The photo and info images must be downloaded pictures, not their resource placeholders.
		downloaded((ImageView) photos.findViewById(R.id.photoimage));

		Activity info = click(spot, spot.findViewById(R.id.btninfo));
		assertTrue(texts(info.findViewById(android.R.id.content)).contains("Bekende stekken langs de pijlers van de Zeelandbrug."));
		downloaded((ImageView) info.findViewById(R.id.infoimage));

		spot.findViewById(R.id.btnnavigate).performClick();
		// Navigation uses the spot's own coordinates as the Maps destination.
		assertEquals("http://maps.google.com/maps?f=d&saddr=&daddr=51.6155, 3.899&hl=en", shadowOf(spot).getNextStartedActivity().getDataString());

		final ListView shops = click(spot, spot.findViewById(R.id.btnwinkels)).findViewById(android.R.id.list);
		waitFor(() -> shops.getChildCount() > 0);
		assertEquals("Duikcentrum Zeeland", texts(shops).get(0));

		// The tide planner opens with this spot preselected.
		Activity planner = click(spot, spot.findViewById(R.id.btngetijde));
		assertEquals("Zeelandbrug", ((Spinner) planner.findViewById(R.id.spSite)).getSelectedItem());

		Activity log = click(spot, spot.findViewById(R.id.btnwaardeer));
		assertEquals("Zeelandbrug", ((TextView) log.findViewById(R.id.spotname)).getText().toString());

		ViewGroup nearby = spot.findViewById(R.id.nearbySpotListContainer);
		entry(nearby, "Den Osse").performClick();
		// Den Osse's entry opens spot 5. MEER opens the full nearby list, whose first row is
		// Wemeldinge, the nearest spot in the heading list.
		assertEquals(5, shadowOf(spot).getNextStartedActivity().getIntExtra("id", 0));
		final ListView more = click(spot, entry(nearby, "MEER")).findViewById(android.R.id.list);
		waitFor(() -> more.getChildCount() > 0);
		assertEquals("Wemeldinge Dijkwerkersmonument", texts(more.getChildAt(0)).get(0));

		ViewGroup nearbyShops = spot.findViewById(R.id.nearbyShopListContainer);
		entry(nearbyShops, "Duikwinkel Wemeldinge").performClick();
		assertEquals(ShopActivity.class.getName(), shadowOf(spot).getNextStartedActivity().getComponent().getClassName());
		entry(nearbyShops, "MEER").performClick();
		Intent all = shadowOf(spot).getNextStartedActivity();
		assertEquals(ShopList.class.getName(), all.getComponent().getClassName());
		// The shops MEER entry passes the spot's coordinates, so the shop list measures distances
		// from the spot.
		assertEquals(51.6155, all.getDoubleExtra("lat", 0), 0);
		assertEquals(3.899, all.getDoubleExtra("lng", 0), 0);
	}

	@Test
	public void tideWidgetFoldsAwayWithoutTidesOrForEnglishAbroadAndNoPhotosSaysSo() throws Exception {
		// Spot 7 has no tides, no map count and no photos. Its photo button shows a dialog with
		// the no-picture text and starts nothing.
		SpotActivity lake = open(7);
		assertEquals("Oostvoornse Meer (112)", text(lake, R.id.SiteName));
		assertFolded(lake);
		assertEquals(View.GONE, lake.findViewById(R.id.spot_map_count).getVisibility());
		lake.findViewById(R.id.btnfoto).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && lake.getString(R.string.no_picture_available)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertNull(shadowOf(lake).getNextStartedActivity());

		// English with a region outside the Netherlands: no tides even for a tide spot
		lake.getSharedPreferences(lake.getPackageName(), 0).edit().putString("region", "{\"id\":4,\"id_parent_region\":0}").commit();
		// With a region stored whose parent is 0, even the Zeelandbrug, which shows tides in the
		// first test, has its tide widget folded once the weather has loaded.
		SpotActivity bridge = open(1);
		waitFor(() -> text(bridge, R.id.celcius).contains("°"));
		assertFolded(bridge);
	}

	@Test
	public void swipingOpensNextAndPreviousSpotOfTheListButNotOffline() throws Exception {
		SpotActivity spot = fromList();
		View header = spot.findViewById(R.id.outerrlphoto);
		// A leftward fling on the header starts the next spot of the list, id 2 at index 1; a
		// rightward fling starts spot 1.
		fling(header, 200, 20);
		Intent next = shadowOf(spot).getNextStartedActivity();
		assertEquals(2, next.getIntExtra("id", 0));
		assertEquals(1, next.getIntExtra("index", 0));
		fling(header, 20, 200);
		assertEquals(1, shadowOf(spot).getNextStartedActivity().getIntExtra("id", 0));

		// Offline, a swipe only shows the connection toast.
		shadowOf((ConnectivityManager) spot.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		fling(header, 200, 20);
		assertEquals(spot.getString(R.string.require_connection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(spot).getNextStartedActivity());
	}

	@Test
	public void aLogAddedAfterTheLogsFailedToLoadIsShown() throws Exception {
		final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		waitFor(() -> !app.getBanners().isEmpty());
		final SpotActivity spot;
		// Taking the backend down only while the screen is built makes the log load fail, leaving
		// evaluations null. The finally block brings the backend back even if building throws.
		BackendServer.down(true);
		try {
			spot = Robolectric.buildActivity(SpotActivity.class, new Intent(app, SpotActivity.class)
					.putExtra("id", 1).putExtra("index", 0).putExtra("spot", "")).setup().get();
			// The test waits until the latest dialog is no longer showing before the backend comes
			// back.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			BackendServer.down(false);
		}
		assertNull(spot.evaluations);
		// A LOG_DATA_CHANGED broadcast carrying one log as JSON must still reach the pager
		// although no logs were loaded; its English remarks are expected on the first page.
		spot.sendBroadcast(new Intent("com.ixlario.Duikersgids.LOG_DATA_CHANGED").putExtra("evaluation",
				"{\"id\":50,\"datedive\":\"/Date(1759449600000)/\",\"name\":\"Sanne\",\"remarks\":\"Zeehond bij de steiger\",\"remarks_en\":\"Seal by the jetty\",\"stars\":4}"));
		final ViewPager logs = spot.findViewById(R.id.remarks_pager);
		waitFor(() -> EvaluateTest.firstPageShows(logs, "Seal by the jetty"));
	}

	/** Opens spot 1 from the Oosterschelde list, by a tap as the user does. */
	private static SpotActivity fromList() throws Exception {
		final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		waitFor(() -> !app.getBanners().isEmpty());
		// Category 11, named Oosterschelde, not a property and without subcategories, lists three
		// spots.
		final ListView list = Robolectric.buildActivity(SpotList.class, new Intent(app, SpotList.class).putExtra("id", 11)
				.putExtra("cat", "Oosterschelde").putExtra("IsProperty", 0).putExtra("doSubcats", 0)).setup().get().findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 3);
		shadowOf(list).performItemClick(0);
		// The list's context is its activity, whose started intent opens the tapped spot with the
		// extras a real tap puts.
		return Robolectric.buildActivity(SpotActivity.class, shadowOf((Activity) list.getContext()).getNextStartedActivity()).setup().get();
	}

	/** Opens a spot with the extras a list puts and waits until it has loaded. */
	static SpotActivity open(int id) throws Exception {
		final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		waitFor(() -> !app.getBanners().isEmpty());
		final SpotActivity spot = Robolectric.buildActivity(SpotActivity.class, new Intent(app, SpotActivity.class)
				.putExtra("id", id).putExtra("index", 0).putExtra("spot", "")).setup().get();
		// MEER closes the nearby shop list, so its presence together with non-null evaluations
		// marks a finished load.
		waitFor(() -> texts(spot.findViewById(R.id.nearbyShopListContainer)).contains("MEER") && spot.evaluations != null);
		return spot;
	}

	private static Activity click(Activity from, View view) throws Exception {
		view.performClick();
		// Some buttons start their screen only after background work, so the helper waits for an
		// intent before taking it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		Activity next = Robolectric.buildActivity(type, intent).setup().get();
		// Idling lets the new screen run the work it posted during setup.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return next;
	}

	private static View entry(ViewGroup container, String name) {
		for (int i = 0; i < container.getChildCount(); i++) {
			TextView label = container.getChildAt(i).findViewById(R.id.nearbyspot_name);
			if (label != null && label.getText().toString().equals(name))
				return container.getChildAt(i);
		}
		// A missing entry fails the test with that entry's name.
		throw new AssertionError(name);
	}

	/** Waits until the image shows a downloaded picture instead of its placeholder. */
	static void downloaded(final ImageView image) throws Exception {
		// A drawable not created from a resource reports -1, which marks a downloaded picture.
		waitFor(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
	}

	private static void assertFolded(SpotActivity spot) {
		// The tide widget is gone from the layout, not just hidden, and the wind and current rows
		// now sit inside the visible temperature row.
		assertNull(spot.findViewById(R.id.relGetijdeWidget));
		View temp = spot.findViewById(R.id.tempLayout);
		assertEquals(View.VISIBLE, temp.getVisibility());
		assertEquals(temp, spot.findViewById(R.id.windLayout).getParent());
		assertEquals(temp, spot.findViewById(R.id.stromingLayout).getParent());
	}

	private static void fling(View view, int fromX, int toX) {
		// Down, a move to the midpoint and up, 10 ms apart at y 20, form one horizontal swipe;
		// going from 200 to 20 passes through x 110.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 20, 0));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
