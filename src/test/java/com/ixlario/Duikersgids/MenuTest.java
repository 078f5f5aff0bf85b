/*
 * Robolectric tests of the options menu shared by three screens and of home's Werk mee button.
 * choose fires a menu item through the window's options panel and returns the intent it started.
 * Each screen must open the three text pages, send a bug report mail and quit. Werk mee must send
 * its own mail.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Process;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The options menu of DuikersgidsActivity, DuikersgidsListActivity and GMapActivity, and home's "Werk mee". */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestSupport {

	private static final Class<?>[] SCREENS = { FavoriteActivity.class, RegionActivity.class, GMapActivity.class };

	private static Intent choose(Activity screen, int item) {
		// The call returns whether an item handled the id, so a screen lacking the item fails here
		// rather than later on a null intent.
		assertTrue(screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void menuOpensTheTextScreensAndTheBugReportMail() throws Exception {
		String[][] mailTo = { { "reporter@divesite.example", "info@divesite.example" },
				{ "reporter@divesite.example", "info@divesite.example" }, { "info@mail.example" } };
		int[] items = { R.id.gebruikersvoorwaarden, R.id.disclaimer, R.id.over };
		Class<?>[] pages = { GebruikersvoorwaardenActivity.class, DisclaimerActivity.class, OverdezeappActivity.class };
		String[] titles = { "Gebruikersvoorwaarden", "Disclaimer", "Over deze app" };
		for (int s = 0; s < SCREENS.length; s++) {
			Activity screen = Robolectric.buildActivity(SCREENS[s].asSubclass(Activity.class)).setup().get();
			for (int i = 0; i < items.length; i++) {
				Intent intent = choose(screen, items[i]);
				assertEquals(pages[i].getName(), intent.getComponent().getClassName());
				Activity page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class), intent).setup().get();
				assertEquals(titles[i], ((TextView) page.findViewById(R.id.titel)).getText().toString());
				// More than 100 characters rules out an empty or one-line body.
				assertTrue(((TextView) page.findViewById(R.id.tekst)).getText().length() > 100);
			}
			Intent mail = choose(screen, R.id.bugreport);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertArrayEquals(mailTo[s], mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			assertEquals("Duikersgids: werk mee", mail.getStringExtra(Intent.EXTRA_SUBJECT));
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hallo,"));
		}
	}

	@Test
	public void werkMeeMailsTheGuide() throws Exception {
		SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		home.findViewById(R.id.btnWerkMee).performClick();
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "info@spotfinder.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Duikersgids: werk mee", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void quitStopsTheLocationUpdates() throws Exception {
		GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (Class<?> s : SCREENS) {
			Activity screen = Robolectric.buildActivity(s.asSubclass(Activity.class)).setup().get();
			// The application object itself is registered as a listener, so quit has to remove it
			// from the location manager.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, app);
			// Cleared on each pass so the check below sees this screen's quit, not the previous
			// one.
			ShadowProcess.clearKilledProcesses();
			choose(screen, R.id.quit);
			assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
			// Quit ends by killing the app's own process.
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		}
	}
}
