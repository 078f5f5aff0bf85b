/*
 * Finds the launcher activity through a package manager query instead of naming it, so the run
 * follows the manifest.
 */
package com.ixlario.Duikersgids;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: opens the manifest's launcher activity in Robolectric against the
 * backend replacement, prints the texts the screen shows and writes a PNG screenshot of it
 * (-Dscreenshot=path, target/home.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.ixlario.Duikersgids");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, PackageManager.MATCH_ALL).get(0);
		Class<? extends Activity> home = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(home, launcher).setup().get();
		// There is no condition to wait for, so waitFor keeps going until four seconds of
		// wall-clock time have passed, which gives the screen's background work time to finish.
		final long until = System.currentTimeMillis() + 4000;
		waitFor(() -> System.currentTimeMillis() > until);

		View root = activity.getWindow().getDecorView();
		for (String text : texts(root))
			System.out.println(text);
		// The bitmap takes the decor view's size. NATIVE graphics mode makes drawing into it
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String path = System.getProperty("screenshot", "target/home.png");
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + path);
	}
}
