package com.ixlario.Duikersgids;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import java.util.Timer;

public class Banner extends Activity {
	
private Timer slideTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner);
		
		// The 5000 is passed as milliseconds; delayBeforJump only logs it, so no timer or jump is
		// started.
		delayBeforJump(5000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.banner, menu);
		return true;
	}
	
	
	
	/**
	 * Writes a debug log line and nothing else; slideTimer is never assigned here.
	 */
	public void delayBeforJump(final int millis)
    {
	    Log.d("duikersgids-debug", "startAutoSlide " + millis);
    }
	

}
