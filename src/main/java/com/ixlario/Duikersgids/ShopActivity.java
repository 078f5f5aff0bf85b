/*
 * Shows one shop passed in the launching intent under "Shop", with buttons to call, mail, browse
 * to and navigate to it. onCreate fills the text views and registers a connectivity receiver. Each
 * connectivity broadcast calls networkChangeHandler, which greys the mail, website and navigate
 * buttons and tags them "9" while offline. onClick checks that tag before acting and shows a toast
 * instead, so the tag is the state the two share. onDestroy unregisters the receiver and sets
 * GlobalState's map-detail launch flag back to true.
 */
package com.ixlario.Duikersgids;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlario.Duikersgids.Classes.Shop;

//disables the network dependent buttons when no connection is present
public class ShopActivity extends DuikersgidsActivity implements android.view.View.OnClickListener
{
	/**
	 * Kept in a field so onDestroy can unregister the same instance.
	 */
	private BroadcastReceiver networkStateReceiver;
	private Shop shop = null;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		
		  super.onCreate(savedInstanceState);
	        setContentView(R.layout.shop);
	        try
	        {
	        	// If the extras or the cast fail, the exception stops here and shop keeps its
	        	// null.
	        	this.shop = (Shop)getIntent().getExtras().get("Shop");
	        	this.GAName = "Shop/" + shop.name;
	        	
	        }
	        catch(Exception ex)
	        {
	        	ex.getMessage();
	        }
	        
	        ((TextView)this.findViewById(R.id.shopname)).setText(shop.name);
	        ((TextView)this.findViewById(R.id.shopaddress)).setText(shop.address);
	        ((TextView)this.findViewById(R.id.shopzipcity)).setText(shop.zipcode + " " + shop.city);
	        ((TextView)this.findViewById(R.id.shopphone)).setText(shop.phone);
	        ((TextView)this.findViewById(R.id.shopemail)).setText(shop.email);
	        ((TextView)this.findViewById(R.id.shopurl)).setText(shop.websiteurl);
	        
	        
	        
	        //set data bindings and on click
	        ImageView btnphone = (ImageView)this.findViewById(R.id.btnphone);
	        btnphone.setOnClickListener(this);
	        
	        ImageView btnnavigate = (ImageView)this.findViewById(R.id.btnnavigate);
	        btnnavigate.setOnClickListener(this);
	        
	        ImageView btnmail = (ImageView)this.findViewById(R.id.btnmail);
	        btnmail.setOnClickListener(this);
	        
	        ImageView btnwebsite = (ImageView)this.findViewById(R.id.btnwebsite);
	        btnwebsite.setOnClickListener(this);
		
	        //fill kinds
	        String kinds = ""; 
	        // Collects up to six kind names, one per line; with three kinds, get(3) throws and the
	        // catch keeps the three lines already built, and kinds past the sixth are never shown.
	        try
	        {
	        	kinds += shop.kinds.get(0).name + "\n";
	        	kinds += shop.kinds.get(1).name + "\n";
	        	kinds += shop.kinds.get(2).name + "\n";
	        	kinds += shop.kinds.get(3).name + "\n";
	        	kinds += shop.kinds.get(4).name + "\n";
	        	kinds += shop.kinds.get(5).name + "\n";

	        }
	        catch(Exception ex)
	        {
	        	ex.getMessage();
	        }
	        ((TextView)this.findViewById(R.id.shopkind)).setText(kinds);
	        
	        //network controlled controls to disable
	        this.networkStateReceiver = new BroadcastReceiver() 
	        {
	            @Override
	            public void onReceive(Context context, Intent intent) 
	            {
	                    // Button state changes only when this receiver fires.
	                    ShopActivity.this.networkChangeHandler();
	            }
	    	};	
    	
	        //register for network connectivity
	        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	        registerReceiver(networkStateReceiver,filter);
	}
	
	protected void networkChangeHandler()
	{
		//On a network change we enable or disable UI elements
		final ImageView btnnavigate = (ImageView)this.findViewById(R.id.btnnavigate);
        final ImageView btnmail = (ImageView)this.findViewById(R.id.btnmail);
        final ImageView btnwebsite = (ImageView)this.findViewById(R.id.btnwebsite);

        // The phone button is not touched here, so dialing is never blocked by this check.
        if (isNetworkAvailable())
        {
        	btnnavigate.setImageResource(R.drawable.btnnavigate);
        	btnnavigate.setTag(null);
        	
        	btnmail.setImageResource(R.drawable.btnmail);
        	btnmail.setTag(null);
        	
        	btnwebsite.setImageResource(R.drawable.btnwebsite);
        	btnwebsite.setTag(null);
        }
        else
        {			        	
        	btnnavigate.setImageResource(R.drawable.btnnavigategray);
        	// The "9" tag is the marker onClick tests to refuse the action and show a toast.
        	btnnavigate.setTag("9");
        	
        	btnmail.setImageResource(R.drawable.btnmailgray);
        	btnmail.setTag("9");
        	
        	btnwebsite.setImageResource(R.drawable.btnwebsitegray);
        	btnwebsite.setTag("9");
        }
		
	}
	private boolean isNetworkAvailable() 
	{
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	        // No active network, or one that is not connected, both count as offline.
	        if (info==null || ! info.isConnected())
	        {
	                return false;
	        }
	        else 
	        {
	            return true;
	        }
	}
	protected void onDestroy()
	{
//		do some cleanup
		try
		{
			// Unregistering comes first in the same try, so if it throws, the flag below is not
			// reset.
			unregisterReceiver(this.networkStateReceiver);
			GlobalState gs = ((GlobalState)getApplication());
    		gs.setCanLaunchMapDetail(true);
		}
		catch(Exception ex)
		{
			;
		}
		
        super.onDestroy();    
    }
	public void onClick(View v) 
	{
		// A "9" tag set by networkChangeHandler marks the button as offline.
		if (v.getTag()!=null && v.getTag().toString()=="9")
		{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.require_connection, Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
	        switch (v.getId())
	        {
			    case R.id.btnmail:
			    case R.id.shopemail:
			        try
			        {	
			    		// Sends a plain-text share intent with the shop's address as the only
			    		// recipient and a fixed subject; exceptions, such as no app able to handle
			    		// it, are swallowed.
			    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			        		
			    		 emailIntent.setType("text/plain");
			    		 String aEmailList[] = { this.shop.email };
			    		 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			    		 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Mailen vanuit de Duikergids App");
			    		 this.startActivity(emailIntent);
			        }
			        catch(Exception ex)
			        {
			        	ex.getMessage();
			        }
			    break;
			    case R.id.btnwebsite:
			    case R.id.shopurl:
			    String url = "http://" + shop.websiteurl;
			    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
			    startActivity( browse );
			    break;
			    case R.id.btnphone:
			    // ACTION_DIAL only opens the dialer with the number filled in and does not place
			    // the call.
			    Intent phonecallIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + shop.phone));
	    		startActivity(phonecallIntent);
			    break;
			    case R.id.btnnavigate:
			    try
		    	{
			    final String maprequest = "http://maps.google.com/maps?f=d&saddr=&daddr=";
			    
			    // lat 52.37 and lng 4.89 give a destination of "52.37, 4.89" followed by "&hl=en",
			    // with an empty start address.
			    Uri uri = Uri.parse( maprequest +  Double.valueOf(this.shop.lat).toString().replaceAll(",", ".") + ", " +  Double.valueOf(this.shop.lng).toString().replaceAll(",", ".") + "&hl=en");  
			    Intent it = new Intent( Intent.ACTION_VIEW, uri);  
			    startActivity(it);
		    	}
		    	catch(Exception ex)
		    	{    		
		    		ex.printStackTrace();
		    	}
			    break;
	        }
		}
	}
}
