package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;

import nl.peldarel.guido.CloudIcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudIconTest extends AppTestSupport {

	// the backend's weather icons: one yellow frame, or for rain a sheet of three blue frames
	static final int SUN = 0xfffbc02d;
	static final int[] RAIN = {0xff90caf9, 0xff42a5f5, 0xff1565c0};

	/**
	 * Null until the icon shows a bitmap drawable.
	 */
	static Bitmap shown(CloudIcon icon) {
		Drawable d = icon.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** Gorishoek's screen, opened as Surroundings opens it; its weather icon is the rain sheet. */
	static ActivityController<SpotActivity> rainySpot() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpotActivity.class)
				.putExtra("id", 3).putExtra("spot", "Gorishoek").putExtra("from", "NearbySpots").putExtra("index", 1);
		ActivityController<SpotActivity> spot = Robolectric.buildActivity(SpotActivity.class, intent).setup();
		final CloudIcon icon = spot.get().findViewById(R.id.cloudicon);
		waitFor(() -> shown(icon) != null);
		return spot;
	}

	/** The frame colours the icon shows while it runs, until it has gone from the last frame back to the first. */
	static List<Integer> frames(CloudIcon icon) throws Exception {
		final List<Integer> seen = new ArrayList<Integer>();
		waitFor(() -> {
			// The frame is 64 pixels wide, so the centre pixel tells which coloured frame is
			// showing.
			int c = shown(icon).getPixel(32, 32);
			// Only changes are recorded, so a frame seen over many checks counts once.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != c)
				seen.add(c);
			// Done once RAIN[1] and RAIN[2] have shown and RAIN[0] shows again after RAIN[2],
			// meaning the sheet has wrapped around.
			return seen.contains(RAIN[1]) && seen.indexOf(RAIN[2]) >= 0 && seen.lastIndexOf(RAIN[0]) > seen.indexOf(RAIN[2]);
		});
		return seen;
	}

	static void pause(long ms) throws Exception {
		final long until = System.currentTimeMillis() + ms;
		// Waits through waitFor, so the main looper keeps running during the pause.
		waitFor(() -> System.currentTimeMillis() > until);
	}

	@Test
	public void theServersIconMaskedItsFramesCyclingAndPausedWithItsScreen() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		final ViewPager logs = home.findViewById(R.id.pager);
		// The first log page of the home pager carries a small icon. Waits until that icon has a
		// bitmap.
		waitFor(() -> EvaluateTest.firstPage(logs) != null && shown((CloudIcon) EvaluateTest.firstPage(logs).findViewById(R.id.imageView1)) != null);
		CloudIcon small = EvaluateTest.firstPage(logs).findViewById(R.id.imageView1);
		Bitmap icon = shown(small);
		assertEquals(64, icon.getWidth());
		assertEquals(SUN, icon.getPixel(32, 32));
		// the home pager's mask rounds the corners off
		assertTrue(icon.getPixel(2, 2) >>> 24 < 128);
		assertTrue(!small.doRun);

		ActivityController<SpotActivity> spot = rainySpot();
		CloudIcon big = spot.get().findViewById(R.id.cloudicon);
		List<Integer> seen = frames(big);
		for (int c : seen)
			assertTrue(Integer.toHexString(c), c == RAIN[0] || c == RAIN[1] || c == RAIN[2]);
		// the spot screen's mask is square
		assertEquals(0xff, shown(big).getPixel(2, 2) >>> 24);

		// it stops while its screen is paused and runs again on resume
		spot.pause();
		pause(300); // a frame already under way still shows
		int frame = shown(big).getPixel(32, 32);
		// The same frame after another 300 ms shows that nothing advanced while paused.
		pause(300);
		assertEquals(frame, shown(big).getPixel(32, 32));
		spot.resume();
		// After resume, a whole cycle must show again.
		frames(big);
		spot.pause().stop().destroy();
	}

	@Test
	public void aSheetsTransparentFrameShowsNoEarlierFrameThrough() throws Exception {
		// two frames: a red one, then an empty one
		int[] px = new int[128 * 64];
		// Pixels with x below 64 are red and the right half is transparent, giving a 128 by 64
		// sheet of two 64-wide frames.
		for (int i = 0; i < px.length; i++)
			px[i] = i % 128 < 64 ? 0xffff0000 : 0;
		final CloudIcon icon = new CloudIcon(RuntimeEnvironment.getApplication());
		icon.setBitmap(Bitmap.createBitmap(px, 128, 64, Bitmap.Config.ARGB_8888), CloudIcon.SHAPE_TYPE_0);
		try {
			assertEquals(0xffff0000, shown(icon).getPixel(32, 32));
			// Once the empty frame shows, the centre must turn fully transparent instead of
			// keeping the red.
			waitFor(() -> shown(icon).getPixel(32, 32) == 0);
		} finally {
			// Destroyed even when an assertion fails.
			icon.destroy();
		}
	}
}
