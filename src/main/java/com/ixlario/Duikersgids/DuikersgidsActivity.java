/*
 * Base activity that reports each screen to Google Analytics and supplies the shared options menu.
 * onCreate raises the GoogleAnalyticsSessionManager activity count, and onDestroy lowers it after
 * dispatching queued tracking, so the two calls stay paired over each activity's life. onResume
 * records a page view under GAName, or under the runtime class's simple name when a subclass
 * leaves GAName null. The menu opens the terms, disclaimer and about screens, composes a
 * bug-report email, or stops location updates through GlobalState and ends the process.
 */
package com.ixlario.Duikersgids;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/*
 * This activity can be extended to get the implicit tagging feature of GoogleAnalytics.
 */
public class DuikersgidsActivity extends Activity {

	/**
	 * Page name a subclass may set before onResume. When it is null, the class name is used, so a
	 * FavoriteActivity instance is tracked as "FavoriteActivity".
	 */
	protected String GAName;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        //Must do this in the OnCreate of the activity
        GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();       
    }  

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	String s;
    	if (GAName != null) {
    		s = GAName;
    	} else {
    		s = getClass().getSimpleName();
    	}
        
		Log.d("ga", s);
		
        //This is how you register tracking
        GoogleAnalyticsTracker.getInstance().trackPageView(s);
    }

    @Override
    protected void onDestroy() {   
        super.onDestroy();
        
        // Sends the page views queued by trackPageView before this activity's count is released.
        GoogleAnalyticsTracker.getInstance().dispatch();

        //Must do this in the OnDestroy of activity
        GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   MenuInflater inflater = getMenuInflater();		
	   inflater.inflate(R.menu.menu, menu);
	   return true;
	}
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
		Intent act;
	    switch (item.getItemId()) {
	    case R.id.gebruikersvoorwaarden:
	    	try{
				 act=new Intent(this,GebruikersvoorwaardenActivity.class);				 					
				 startActivity(act);	
			 }catch(Exception ex){ex.printStackTrace();}
	        handled = true;
	        break;
	   case R.id.disclaimer:	    	
	    	try{
				 act=new Intent(this,DisclaimerActivity.class);				 					
				 startActivity(act);	
			 }catch(Exception ex){ex.printStackTrace();}
			handled = true;
		    break;
	   case R.id.over:	    	
	    	try{
				 act=new Intent(this,OverdezeappActivity.class);				 					
				 startActivity(act);	
			 }catch(Exception ex){ex.printStackTrace();}
		 
			handled = true;
	        break;
	   case R.id.bugreport:	    	   
			 try{
				 // ACTION_SEND with type text/plain lets the user pick a mail app. The recipients
				 // come from the array, and the subject and body come from string resources.
				 final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				 String aEmailList[] = { "reporter@divesite.example", "info@divesite.example"};
				 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.Work_Mee_Email_Subject));
				 emailIntent.setType("text/plain");
				 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.Work_Mee_Email_Text));
				 startActivity(emailIntent);				
				 
			 }catch(Exception ex){;}
		 
		 handled = true;
	     break;
	   case R.id.quit:
		   
		   // Location updates are removed before the process is killed, because GlobalState
		   // registered itself as the location listener in its own onCreate.
		   GlobalState gs = ((GlobalState) getApplication()); 
			gs.removeLocationUpdates();

			 
		   android.os.Process.killProcess(android.os.Process.myPid());
		   handled = true;
		   break;
	    default:
	       // Items not listed here fall through to the platform's handling.
	       handled = super.onOptionsItemSelected(item);
	       break;
	    }
	    return handled;
	}
}
