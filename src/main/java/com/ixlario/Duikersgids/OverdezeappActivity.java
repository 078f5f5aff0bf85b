/*
 * Shows the app's about text in the shared text-page layout, filling its title and body from
 * string resources.
 */
package com.ixlario.Duikersgids;

import android.os.Bundle;
import android.widget.TextView;

/**
 * About this app. Opened from the options menu.
 */
public class OverdezeappActivity extends DuikersgidsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tekstpagina);

		((TextView) findViewById(R.id.titel)).setText(R.string.overdezeapp_titel);
		((TextView) findViewById(R.id.tekst)).setText(R.string.overdezeapp_tekst);
	}
}
