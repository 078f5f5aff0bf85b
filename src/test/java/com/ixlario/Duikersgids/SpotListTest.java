/*
 * Opens the category spot list through its intent extras and checks the rows it builds. A category
 * with subcategories lists them, a tap on one starts a second list, and a tap on a spot row starts
 * SpotActivity with the spot's id and row index. Other tests cover a premium row that asks for a
 * code that is then refused, a row tapped with no network, and a list whose banner list has been
 * emptied. The helper open waits for the banner load and then for the expected row count, because
 * rows arrive after setup returns.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Arrays;

/** A category's spot list: subcategories, spot rows, and which taps open a spot. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SpotListTest extends AppTestSupport {

	@Test
	public void subcategoryOpensOwnListWhoseSpotOpensSpotScreen() throws Exception {
		GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		// Spot 1 is stored as a favorite before the list opens, so the first row of the second
		// list is a favorite.
		app.getSharedPreferences("favorites", 0).edit().putString("favoriteList", "[{\"id\":1,\"name\":\"Zeelandbrug\"}]").commit();
		ListView category = open(new Intent(app, SpotList.class).putExtra("id", 1).putExtra("cat", "Zoutwater")
				.putExtra("IsProperty", 0).putExtra("doSubcats", 1), 3);
		// Row 0 of the Zoutwater category is a subcategory; the intent it would start is built
		// into a second list, which again has three rows.
		shadowOf(category).performItemClick(0);
		// Robolectric records started activities instead of running them, so each screen is built
		// from the recorded intent.
		Intent sub = shadowOf((Activity) category.getContext()).getNextStartedActivity();
		ListView list = open(sub, 3);

		assertEquals(Arrays.asList("Zeelandbrug", "Wemeldinge Dijkwerkersmonument", "Gorishoek"), texts(list));
		// Each of the three rows expects its own name colour; the first row is the favorite stored
		// above.
		assertEquals(0xFFE67400, row(list, 0).getCurrentTextColor());
		assertEquals(0xFF0B5984, row(list, 1).getCurrentTextColor());
		assertEquals(0xFF323232, row(list, 2).getCurrentTextColor());
		assertTrue(stars(list, 0).contains("drawable/star4"));
		assertTrue(stars(list, 2).contains("drawable/star3"));

		shadowOf(list).performItemClick(0);
		Intent spot = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(SpotActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals(1, spot.getIntExtra("id", 0));
		// index is the tapped row's position, which is 0 here.
		assertEquals(0, spot.getIntExtra("index", -1));
	}

	@Test
	public void premiumSpotAsksForACodeWhichIsRefusedAndNoSpotOpensOffline() throws Exception {
		ListView list = open(new Intent(RuntimeEnvironment.getApplication(), SpotList.class).putExtra("id", 11)
				.putExtra("cat", "Oosterschelde").putExtra("IsProperty", 0).putExtra("doSubcats", 0), 3);
		Activity spots = (Activity) list.getContext();
		// Premium status is kept in this preference file, apart from the favorites file.
		SharedPreferences prefs = spots.getSharedPreferences("com.ixlario.duikersgids", 0);

		// Row 1 is a premium spot, so the tap opens a code dialog instead of a screen.
		shadowOf(list).performItemClick(1);
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(spots.getString(R.string.enter_code_title), shadowOf(ask).getTitle());
		((EditText) shadowOf(ask).getView()).setText("ABC123");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The refusal dialog may appear after the click returns, so the test waits until the
		// latest dialog is no longer the code dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertEquals("De ingevoerde code is ongeldig: ABC123", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(spots).getNextStartedActivity());
		// A refused code leaves isPremium unset and starts no activity.
		assertFalse(prefs.getBoolean("isPremium", false));


		// With no active network, a tap on row 0 shows the require_connection toast and starts
		// nothing.
		shadowOf((ConnectivityManager) spots.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(list).performItemClick(0);
		assertEquals(spots.getString(R.string.require_connection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(spots).getNextStartedActivity());
	}

	@Test
	public void withoutABannerTheSpotsStillLoad() throws Exception {
		final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		// Waiting for the start-up banner load before emptying the list means that load has
		// already finished when the empty list is set.
		waitFor(() -> !app.getBanners().isEmpty());
		app.setBanners(new ArrayList<Banner>());
		SpotList spots = Robolectric.buildActivity(SpotList.class, new Intent(app, SpotList.class).putExtra("id", 11)
				.putExtra("cat", "Oosterschelde").putExtra("IsProperty", 0).putExtra("doSubcats", 0)).setup().get();
		final ListView list = spots.getListView();
		waitFor(() -> list.getChildCount() == 3);
		// The banner button on a screen without banners starts nothing.
		spots.findViewById(R.id.btnbanner).performClick();
		assertNull(shadowOf(spots).getNextStartedActivity());
	}

	/** Starts the list as its caller does (the banners it shows are loaded at start) and waits for its rows. */
	private static ListView open(Intent intent, final int rows) throws Exception {
		final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		waitFor(() -> !app.getBanners().isEmpty());
		// android.R.id.list is the list view of a ListActivity, the same view that getListView
		// returns in the test above.
		final ListView list = Robolectric.buildActivity(SpotList.class, intent).setup().get().findViewById(android.R.id.list);
		// Rows are added after setup returns, so the test waits for the exact count the caller
		// expects.
		waitFor(() -> list.getChildCount() == rows);
		return list;
	}

	private static TextView row(ListView list, int row) {
		return (TextView) list.getChildAt(row).findViewById(R.id.SiteName);
	}

	private static String stars(ListView list, int row) {
		View image = list.getChildAt(row).findViewById(R.id.starspng);
		// Robolectric's shadow bitmap description names the drawable the bitmap was decoded from,
		// so the star rating is read from the resource name.
		return shadowOf(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap()).getDescription();
	}
}
