package com.ixlario.Duikersgids;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Terms of use of the app. Opened from the options menu.
 */
public class GebruikersvoorwaardenActivity extends DuikersgidsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shares the tekstpagina layout with the other text pages; only the title and text strings
		// differ.
		setContentView(R.layout.tekstpagina);

		((TextView) findViewById(R.id.titel)).setText(R.string.gebruikersvoorwaarden_titel);
		((TextView) findViewById(R.id.tekst)).setText(R.string.gebruikersvoorwaarden_tekst);
	}
}
