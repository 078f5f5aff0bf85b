/*
 * Tests home's search field. Typed text filters the results list, and a tap on a result or the go
 * button opens that spot. A missing network connection makes go show a toast instead.
 * assertOpensSpot builds the SpotActivity that was started and waits until it shows the spot's
 * name.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends AppTestSupport {

	/** Starts the intent's SpotActivity and waits until it shows that spot, fetched from the backend. */
	static void assertOpensSpot(Intent intent, final String name) throws Exception {
		// The intent must target SpotActivity. The name check has to wait because the spot's data
		// is loaded after setup.
		assertEquals(SpotActivity.class.getName(), intent.getComponent().getClassName());
		final SpotActivity spot = Robolectric.buildActivity(SpotActivity.class, intent).setup().get();
		waitFor(() -> name.equals(((TextView) spot.findViewById(R.id.SiteName)).getText().toString()));
	}

	@Test
	public void typingPartOfANameListsTheSpotAndATapOpensIt() throws Exception {
		SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		final ListView results = (ListView) home.findViewById(R.id.searchResults);
		EditText search = (EditText) home.findViewById(R.id.searchTxt);
		// home opens undimmed; going into the empty search field dims it, typing clears that
		View dim = home.findViewById(R.id.bgView);
		assertEquals(View.GONE, dim.getVisibility());
		search.requestFocus();
		assertEquals(View.VISIBLE, dim.getVisibility());
		search.setText("zeel");
		assertEquals(View.GONE, dim.getVisibility());
		// The results fill in after typing, so the test waits for the single row before reading
		// it.
		waitFor(() -> results.getChildCount() == 1);
		assertEquals(Arrays.asList("Zeelandbrug"), texts(results));
		shadowOf(results).performItemClick(0);
		assertOpensSpot(shadowOf(home).getNextStartedActivity(), "Zeelandbrug");
	}

	@Test
	public void goOpensAnExactMatchOnly() throws Exception {
		SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		final ListView results = (ListView) home.findViewById(R.id.searchResults);
		EditText search = (EditText) home.findViewById(R.id.searchTxt);
		// Upper-case input still matches Zeelandbrug. Go then starts the spot with id 1 and the
		// spot's name as extras.
		search.setText("ZEELANDBRUG");
		waitFor(() -> results.getChildCount() == 1);
		home.findViewById(R.id.btngonow).performClick();
		Intent spot = shadowOf(home).getNextStartedActivity();
		assertEquals(1, spot.getIntExtra("id", 0));
		assertEquals("Zeelandbrug", spot.getStringExtra("spot"));

		// THIS is part of SS Thistlegorm, which is listed, but go starts nothing because the text
		// is not a whole name.
		search.setText("THIS");
		waitFor(() -> Arrays.asList("SS Thistlegorm").equals(texts(results)));
		home.findViewById(R.id.btngonow).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void textMatchingNothingListsNothing() throws Exception {
		SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		final ListView results = (ListView) home.findViewById(R.id.searchResults);
		EditText search = (EditText) home.findViewById(R.id.searchTxt);
		search.setText("ZEEL");
		waitFor(() -> results.getChildCount() == 1);
		search.setText("VLIET");
		// Both the shown rows and the adapter's count must reach zero, so a list that has not yet
		// redrawn is not mistaken for an empty result.
		waitFor(() -> results.getChildCount() == 0 && results.getAdapter().getCount() == 0);

		// With no active network, go only shows the toast asking for an internet connection.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.btngonow).performClick();
		assertEquals("Hiervoor is een internetverbinding nodig.", ShadowToast.getTextOfLatestToast());
	}
}
