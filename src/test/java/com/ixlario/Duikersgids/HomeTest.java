package com.ixlario.Duikersgids;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

	@Test
	public void homeShowsNewestDiveLogsAndNearbyCount() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		final View root = home.getWindow().getDecorView();
		waitFor(() -> texts(root).contains("Nu in de buurt (11)") && texts(root).contains("Lobster under the third pillar."));
		List<String> texts = texts(root);
		assertTrue(texts.toString(), texts.indexOf("9-8-2025") < texts.indexOf("5-7-2025"));
	}
}
