/*
 * Robolectric tests of the favorites screen and how home leads to it. store writes one selected
 * category and two favorite spots into the two preference files the screens read. The tests check
 * that the category row comes before the spot rows and that each tap opens a spot list or a spot.
 * They also cover the two sparse cases: a category with no favorite spots, and nothing stored,
 * which shows the no-favorites text.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixlario.Duikersgids.Classes.Favorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class FavoriteTest extends AppTestSupport {

	/** A selected category and two favorite spots, kept where the app keeps them. */
	static void store(Context context) {
		// commit writes at once, so an activity created or resumed right after this call already
		// sees the values. The category goes in the preferences named after the package, the
		// favorites in a file of their own.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("selectedCategory", "[{\"id\":1,\"premium\":false,\"name\":\"Zoutwater\"}]").commit();
		context.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("favoriteList",
				new Gson().toJson(Arrays.asList(new Favorite(1, "Zeelandbrug"), new Favorite(3, "Gorishoek")))).commit();
	}

	@Test
	public void favoritesListCategoriesThenSpotsAndATapOpensThem() throws Exception {
		SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		// Written after home is set up, so the favorites screen started by the click below is the
		// first screen to read them.
		store(home);
		home.findViewById(R.id.btnFavorite).performClick();
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) favorites.findViewById(R.id.list);
		// Rows are filled asynchronously; three rows means the category plus both spots. They are
		// stored as Zeelandbrug then Gorishoek, yet Gorishoek is expected first.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("Zoutwater", "Gorishoek", "Zeelandbrug"), texts(list));

		// Row 0 is the category, which opens a spot list carrying its id and name rather than a
		// single spot.
		shadowOf(list).performItemClick(0);
		Intent spots = shadowOf(favorites).getNextStartedActivity();
		assertEquals(SpotList.class.getName(), spots.getComponent().getClassName());
		assertEquals(1, spots.getIntExtra("id", 0));
		assertEquals("Zoutwater", spots.getStringExtra("cat"));

		shadowOf(list).performItemClick(1);
		SearchTest.assertOpensSpot(shadowOf(favorites).getNextStartedActivity(), "Gorishoek");
	}

	@Test
	public void savedCategoriesShowWithoutFavoriteSpots() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("selectedCategory", "[{\"id\":1,\"premium\":false,\"name\":\"Zoutwater\"}]").commit();
		// Nothing is written to the favorites file here, so the category row is the only one that
		// can appear.
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.lllist).getVisibility());
		final ListView list = (ListView) favorites.findViewById(R.id.list);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals(Arrays.asList("Zoutwater"), texts(list));
	}

	@Test
	public void withoutFavoritesTheListMakesWayForTheNoFavoritesText() throws Exception {
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		// The text is filled in asynchronously, so its being non-empty marks that loading has
		// finished before the visibility is checked.
		waitFor(() -> ((TextView) favorites.findViewById(R.id.noFavs)).getText().length() > 0);
		assertEquals("U heeft nog geen favorieten.", ((TextView) favorites.findViewById(R.id.noFavs)).getText().toString());
		assertEquals(View.GONE, favorites.findViewById(R.id.lllist).getVisibility());
	}
}
