/*
 * Checks that a wrong premium code is refused from both places that ask for one: home's premium
 * button and the category list's lock icon. submit types the code into the open dialog, confirms
 * it, and returns the message of the reply dialog that replaces it.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PremiumTest extends AppTestSupport {

	/** Types the code into the dialog on screen, submits it and returns the answer's message. */
	private static String submit(Activity screen, String code) throws Exception {
		// The dialog is kept in a final local so the wait below can tell when a newer dialog has
		// taken its place.
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(code);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		// With a default of true, this passes only if false is actually stored under isPremium,
		// not merely when the key is absent.
		assertFalse(screen.getSharedPreferences("com.ixlario.duikersgids", Context.MODE_PRIVATE).getBoolean("isPremium", true));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void homePremiumButtonRefusesTheCode() throws Exception {
		SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		home.findViewById(R.id.btnPremium).performClick();
		assertEquals("Premiumcode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Home's reply shows the typed code upper-cased, while the category screen's reply in the
		// next test shows it as typed.
		assertEquals("De ingevoerde code is ongeldig: ABC123", submit(home, "abc123"));
		// After the refusal, home's lock image is still the btnlock drawable.
		assertEquals(R.drawable.btnlock, shadowOf(((ImageView) home.findViewById(R.id.btnpremium)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void categoryLockIconRefusesTheCode() throws Exception {
		SearchAndArchive home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		home.findViewById(R.id.btnAllSpots).performClick();
		final CategoryList categories = Robolectric.buildActivity(CategoryList.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// The lock icon is tapped only once the category list shows its Zoutwater entry.
		waitFor(() -> texts(categories.getListView()).contains("Zoutwater"));
		categories.findViewById(R.id.btnpremium).performClick();
		assertEquals("Dit is premium inhoud. Voer uw premiumcode in:",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("De ingevoerde code is ongeldig: abc123", submit(categories, "abc123"));
	}
}
