/*
 * Tests the dive-log form from three entries: the home screen, a spot's screen and a form opened
 * while the backend is down. Shared helpers fill every field, send the form and read the alert
 * that answers, and find a pager's first page. One test follows a stored log through to the home
 * pager and the spot screen. Another empties each required field in turn and checks refusal by the
 * backend. A third checks that text typed during or after a lost search is still searched.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlario.Duikersgids.Classes.Spot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class EvaluateTest extends AppTestSupport {

	/**
	 * The alert text the form shows when any field is left empty.
	 */
	static final String REQUIRED = "Alle velden zijn verplicht, graag alles invullen.";
	/**
	 * The order here matches the positions fill chooses, {5, 10, 3, 4}, so SPINNERS[i] gets the
	 * i-th position.
	 */
	static final int[] SPINNERS = {R.id.spzicht, R.id.spwatertemperatuur, R.id.spdiepte, R.id.spwaardering};

	/** The view of a pager's first page, once it has one. */
	static View firstPage(ViewPager pager) {
		PagerAdapter a = pager.getAdapter();
		if (a == null || a.getCount() == 0)
			return null;
		// getItem returns the fragment held by the adapter, and its view is null until the pager
		// has created it, which makes the result null too.
		Fragment f = a instanceof FragmentPagerAdapter ? ((FragmentPagerAdapter) a).getItem(0) : ((FragmentStatePagerAdapter) a).getItem(0);
		return f.getView();
	}

	static boolean firstPageShows(ViewPager pager, String text) {
		return firstPage(pager) != null && texts(firstPage(pager)).contains(text);
	}

	/** Fills the form: name, remarks, 5 m, 11 C. at 10 — 15 m, four stars and, if asked, 3 October 2025. */
	static void fill(Activity form, boolean date) {
		((EditText) form.findViewById(R.id.name)).setText("Sanne");
		((EditText) form.findViewById(R.id.opmerking)).setText("Baarzen & snoeken bij het wrak");
		// Position 0 of each spinner counts as no choice, as the required-field loop in the second
		// test relies on.
		for (int i = 0; i < SPINNERS.length; i++)
			((Spinner) form.findViewById(SPINNERS[i])).setSelection(new int[] {5, 10, 3, 4}[i]);
		// Month 9 is zero-based, which gives 3 October and appears in the log as "3-10-2025".
		if (date)
			PlannerTest.pickDate(form.findViewById(R.id.spdatumduik), 2025, 9, 3);
	}

	/** Sends the form and returns the message of the alert that answers it. */
	static String send(Activity form) throws Exception {
		// The last dialog is recorded before the click so that an earlier alert is not taken as
		// the answer.
		final Dialog before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.btnverstuur).performClick();
		// The wait ends only when a new alert exists and no progress dialog is the latest one,
		// meaning the send has finished.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aLogForASpotFoundByNameIsStoredAndShownOnTop() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		final ViewPager logs = home.findViewById(R.id.pager);
		waitFor(() -> firstPage(logs) != null);
		// The form is started with the intent home fires for the log-dive button.
		final Activity form = Robolectric.buildActivity(EvaluateActivity.class, ShopTest.click(home, R.id.btnLogDive)).setup().get();
		((EditText) form.findViewById(R.id.searchTxt)).setText("vinkeveen");
		final ListView found = form.findViewById(R.id.searchResults);
		waitFor(() -> found.getChildCount() > 0);
		shadowOf(found).performItemClick(0);
		// Picking a result writes the spot's name into the search field in upper case.
		assertEquals("VINKEVEENSE PLASSEN", ((TextView) form.findViewById(R.id.searchTxt)).getText().toString());
		fill(form, true);
		form.findViewById(R.id.btnverstuur).performClick();
		// A successful send finishes the form, with no alert to wait for.
		waitFor(form::isFinishing);

		waitFor(() -> firstPageShows(logs, "Baarzen & snoeken bij het wrak"));
		List<String> top = texts(firstPage(logs));
		// The home pager shows the new log first, with the spot name in normal case, the diver,
		// the picked date and the depth.
		assertTrue(top.toString(), top.containsAll(List.of("Vinkeveense Plassen", "Sanne", "3-10-2025", "5 meter")));
		// the spot's screen, opened from that log, has it first as the server now holds it
		firstPage(logs).findViewById(R.id.bg).performClick();
		Activity spot = Robolectric.buildActivity(SpotActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		final ViewPager spotLogs = spot.findViewById(R.id.remarks_pager);
		waitFor(() -> firstPageShows(spotLogs, "Baarzen & snoeken bij het wrak"));
		assertTrue(texts(firstPage(spotLogs)).containsAll(List.of("Sanne", "3-10-2025")));
	}

	@Test
	public void everyFieldIsNeededAndARefusedLogIsReported() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvaluateActivity.class).putExtra("home_screen", true);
		Activity form = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
		fill(form, true);
		// Opened from home with no spot chosen, the form refuses even a full entry.
		assertEquals("no spot", REQUIRED, send(form));

		// a spot's form (as SpotActivity opens it) for a spot the server does not know
		Spot gone = new Spot();
		gone.id = 99;
		gone.name = "Oude steiger";
		form = Robolectric.buildActivity(EvaluateActivity.class, intent.putExtra("Spot", gone)).setup().get();
		assertEquals("Oude steiger", ((TextView) form.findViewById(R.id.spotname)).getText().toString());
		// With a Spot extra, the name is shown and the search block is hidden.
		assertEquals(View.GONE, form.findViewById(R.id.searchLayout).getVisibility());
		fill(form, false);
		assertEquals("no date", REQUIRED, send(form));
		fill(form, true);
		// Each spinner is reset to 0 alone and then restored, so each refusal is caused by one
		// field only.
		for (int id : SPINNERS) {
			Spinner spinner = form.findViewById(id);
			int chosen = spinner.getSelectedItemPosition();
			spinner.setSelection(0);
			assertEquals(REQUIRED, send(form));
			spinner.setSelection(chosen);
		}
		for (int id : new int[] {R.id.name, R.id.opmerking}) {
			TextView field = form.findViewById(id);
			// The text is copied to a String before the field is cleared, so it can be put back.
			CharSequence text = field.getText().toString();
			field.setText("");
			assertEquals(REQUIRED, send(form));
			field.setText(text);
		}
		String failed = "Fout: de waardering is niet verstuurd. Controleer uw internetverbinding en probeer het opnieuw.";
		BackendServer.down(true); // a log lost in a network drop is reported as well
		try {
			// With the backend down, the send fails with the network error message.
			assertEquals(failed, send(form));
		} finally {
			BackendServer.down(false);
		}
		// Once the backend is back, spot 99 is unknown to it and the refusal is reported with the
		// same message, and the form stays open.
		assertEquals(failed, send(form));
		assertFalse(form.isFinishing());
	}

	@Test
	public void textTypedAfterALostSearchOrDuringASearchIsSearched() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvaluateActivity.class).putExtra("home_screen", true);
		Activity form;
		// The form is built while the backend is down, so its first fetches fail.
		BackendServer.down(true);
		try {
			form = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
			((EditText) form.findViewById(R.id.searchTxt)).setText("VINK");
			// the school list's fetch and the search are both lost
			waitFor(() -> HomeTest.failedSearches() == 2);
		} finally {
			BackendServer.down(false);
		}
		EditText search = form.findViewById(R.id.searchTxt);
		// Holding this lock keeps the backend from answering, so the search for "V" is still in
		// flight when "VINK" is typed.
		synchronized (BackendServer.class) { // the backend answers under this lock, so "V" is still looked up
			search.setText("V");
			search.setText("VINK");
		}
		final ListView found = form.findViewById(R.id.searchResults);
		// Only the later text's result may remain, meaning "VINK" was searched after the earlier
		// request.
		waitFor(() -> List.of("Vinkeveense Plassen").equals(texts(found)));
	}
}
