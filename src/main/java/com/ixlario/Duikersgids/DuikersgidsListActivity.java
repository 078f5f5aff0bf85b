/*
 * ListActivity counterpart of DuikersgidsActivity, with the same analytics lifecycle and options
 * menu, for screens built on a list. onCreate and onDestroy raise and lower the
 * GoogleAnalyticsSessionManager activity count, with queued tracking dispatched first on destroy.
 * onResume tracks a page view named by GAName or by the class's simple name. The menu launches the
 * terms, disclaimer and about screens or a bug-report email, or quits by unregistering
 * GlobalState's location listener and killing the process.
 */
package com.ixlario.Duikersgids;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class DuikersgidsListActivity extends ListActivity {

	/**
	 * Optional tracking name for subclasses. It only takes effect if it is set before onResume
	 * runs.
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
    	
    	final String s = (GAName != null) ? GAName : getClass().getSimpleName();
    	
		Log.d("ga", s);
		
		GoogleAnalyticsTracker.getInstance().trackPageView(s);
    }

    @Override
    protected void onDestroy() {   
        super.onDestroy();
        
        GoogleAnalyticsTracker.getInstance().dispatch();
        
      //Must do this in the OnDestroy of activity
        GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();    }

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
				 final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				 String aEmailList[] = { "reporter@divesite.example", "info@divesite.example"};
				 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.Work_Mee_Email_Subject));
				 emailIntent.setType("text/plain");
				 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.Work_Mee_Email_Text));
				 // Any failure while starting the mail app is ignored, and the item still counts
				 // as handled.
				 startActivity(emailIntent);				
				 
			 }catch(Exception ex){;}
		 
		 handled = true;
	     break;
	   case R.id.quit:
		   
		   // The cast requires the application object to be a GlobalState, otherwise it throws
		   // ClassCastException. Updates are removed before the process is killed.
		   GlobalState gs = ((GlobalState) getApplication());
			gs.removeLocationUpdates();
		   
		   android.os.Process.killProcess(android.os.Process.myPid());
		   handled = true;
		   break;
	    default:
	       // Unlisted items go to the platform's default handling.
	       handled = super.onOptionsItemSelected(item);
	       break;
	    }
	    return handled;
	} 
}
