/*
 * Drives the favorite toggle on spot 4's screen and checks what it leaves behind: a toast naming
 * the spot, a JSON entry in the favorites preferences and files in the app's files folder. A
 * second screen, opened with no network, shows the spot and its dive logs from those files.
 * Switching the toggle off goes through a dialog: cancel keeps everything, and OK empties the list
 * and deletes the files. Two more tests run while the backend closes every request unanswered: one
 * favorites the spot and opens it offline, and the other calls saveImages on a Spot directly.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.ixlario.Duikersgids.Classes.Spot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;

/** The favorite toggle of the spot screen and the stored copy it keeps for offline use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SpotFavoriteTest extends AppTestSupport {

	@Test
	public void favoriteStoresSpotForOfflineAndRemovalAsksThenDeletes() throws Exception {
		final SpotActivity spot = SpotActivityTest.open(4);
		final File files = spot.getFilesDir();
		// The toggle is looked up once on the first screen and is clicked again for the removal at
		// the end, after the offline screen has been checked.
		ToggleButton favorite = spot.findViewById(R.id.subscribebutton);
		favorite.performClick();
		assertTrue(favorite.isChecked());
		// The toast carries the spot's name, and the stored list is a JSON array holding just the
		// id and name of each favorite.
		assertEquals("Scharendijke Duikplaats is toegevoegd aan uw favorieten", ShadowToast.getTextOfLatestToast());
		assertEquals("[{\"id\":4,\"name\":\"Scharendijke Duikplaats\"}]",
				spot.getSharedPreferences("favorites", 0).getString("favoriteList", null));
		// The images are written after the click returns, so the test waits for the info file and
		// the map picture under saved_images/4 before it checks the three data files named after
		// the id.
		waitFor(() -> new File(files, "saved_images/4/info").exists() && new File(files, "saved_images/4/map/kaart.png").exists());
		assertTrue(new File(files, "4").exists() && new File(files, "4-evaluation").exists() && new File(files, "4-map").exists());

		// offline the spot and its dive logs come from the stored copy
		ConnectivityManager cm = (ConnectivityManager) spot.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so that it can be put back later; after the next line
		// the manager reports no active network.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// A fresh screen is built after the network is gone, so its spot, dive logs and maps must
		// come from the files stored above. It gets a from extra of SearchAndArchive, which the
		// second test leaves out.
		final SpotActivity offline = Robolectric.buildActivity(SpotActivity.class, new Intent(spot, SpotActivity.class)
				.putExtra("id", 4).putExtra("index", 0).putExtra("spot", "Scharendijke Duikplaats").putExtra("from", "SearchAndArchive")).setup().get();
		waitFor(() -> texts(offline.findViewById(R.id.remarks_pager)).contains("Lots of pipefish & gobies."));
		assertEquals("Scharendijke Duikplaats", SpotActivityTest.text(offline, R.id.SiteName));
		// its stored map and the overview map
		final ViewPager maps = offline.findViewById(R.id.pager);
		// Two pages are expected, and at least one page view must exist before its image can be
		// read.
		waitFor(() -> maps.getAdapter() != null && maps.getAdapter().getCount() == 2 && maps.getChildCount() > 0);
		SpotActivityTest.downloaded((ImageView) maps.getChildAt(0).findViewById(R.id.image));
		// Offline, the toggle is hidden, the nearby shops list has no MEER row, and the navigate
		// button shows the require_connection toast.
		assertEquals(View.INVISIBLE, offline.findViewById(R.id.subscribebutton).getVisibility());
		assertFalse(texts(offline.findViewById(R.id.nearbyShopListContainer)).contains("MEER"));
		offline.findViewById(R.id.btnnavigate).performClick();
		assertEquals(spot.getString(R.string.require_connection), ShadowToast.getTextOfLatestToast());
		// The network is given back before the removal part, so the first screen behaves as online
		// again.
		shadowOf(cm).setActiveNetworkInfo(online);

		// off asks first: cancel keeps it, OK removes the favorite and its files
		favorite.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(spot.getString(R.string.removeAlertContent), shadowOf(ask).getMessage());
		assertTrue(favorite.isChecked());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(favorite.isChecked() && new File(files, "4").exists());
		favorite.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the tasks queued on it, so the removal has finished before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(favorite.isChecked());
		assertEquals("[]", spot.getSharedPreferences("favorites", 0).getString("favoriteList", null));
		// The deletion covers the three data files and the whole saved_images/4 folder.
		assertFalse(new File(files, "4").exists() || new File(files, "4-evaluation").exists() || new File(files, "4-map").exists()
				|| new File(files, "saved_images/4").exists());
	}

	@Test
	public void aFavoriteStoredWhileTheNetworkDropsOpensOfflineWithoutMaps() throws Exception {
		SpotActivity spot = SpotActivityTest.open(4);
		ConnectivityManager cm = (ConnectivityManager) spot.getSystemService(Context.CONNECTIVITY_SERVICE);
		// down(true) sets a system property that makes the server close each request without an
		// answer, so the favorite is stored with no backend replies.
		BackendServer.down(true);
		try {
			spot.findViewById(R.id.subscribebutton).performClick();
			shadowOf(cm).setActiveNetworkInfo(null);
			final SpotActivity offline = Robolectric.buildActivity(SpotActivity.class, new Intent(spot, SpotActivity.class)
					.putExtra("id", 4).putExtra("index", 0).putExtra("spot", "Scharendijke Duikplaats")).setup().get();
			waitFor(() -> texts(offline.findViewById(R.id.remarks_pager)).contains("Lots of pipefish & gobies."));
			assertEquals("Scharendijke Duikplaats", SpotActivityTest.text(offline, R.id.SiteName));
		} finally {
			// The property outlives the test in this JVM, so it is cleared even when an assertion
			// fails; otherwise later tests would find the backend silent.
			BackendServer.down(false);
		}
	}

	@Test
	public void storingASpotWhoseMapsCannotBeFetchedEndsNormally() {
		Spot stored = new Spot();
		stored.id = 4;
		stored.name = "Scharendijke Duikplaats";
		// the maps request is dropped: saving goes on to the photo and returns
		BackendServer.down(true);
		try {
			// There are no assertions: the test passes as long as saveImages returns without
			// throwing while every request goes unanswered.
			stored.saveImages(RuntimeEnvironment.getApplication());
		} finally {
			BackendServer.down(false);
		}
	}
}
