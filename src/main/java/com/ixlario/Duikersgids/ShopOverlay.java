package com.ixlario.Duikersgids;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ixlario.Duikersgids.Classes.Shop;

/**
 * Map overlay for one shop's location. Every item it creates uses the same point and title.
 */
public class ShopOverlay extends ItemizedOverlay<OverlayItem>
{
	private String Name;
	private Double Lat, Lng;
	private GlobalState gs1;
	private Context ctx;
	private Shop Shop;
	private int Index = -1;
	
	public ShopOverlay(Drawable defaultMarker, String name, Double lat, Double lng, Shop shop, Context cont, GlobalState gs) 
	{
		super(defaultMarker);
		this.Name = name;
		this.Lat = lat;
		this.Lng = lng;
		this.ctx = cont;
		this.gs1 = gs;
		this.Shop = shop;

		// populate calls size() and createItem for each index, so it must run after the fields are
		// set.
		populate();
	}

	protected OverlayItem createItem(int index) 
	{
	    // GeoPoint takes microdegrees, so a latitude of 52.1 becomes 52100000.
	    Double dbllat = Lat * 1E6;
	    Double dbllng = Lng * 1E6;
	    GeoPoint point = new GeoPoint(dbllat.intValue(),dbllng.intValue());
	    OverlayItem oi = new OverlayItem(point, Name, Name);
	    
	    // Index stays -1 until createItem has run at least once. onTap ignores taps before that.
	    Index = index;
	    
		return oi;
	}

	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
        // skip the shadow layer
		if(!shadow){
			// The shadow pass is skipped, so markers draw without a shadow.
			super.draw(canvas, mapView, false);           
        }       
    }

	@Override
    protected boolean hitTest(OverlayItem overlayItem, Drawable drawable, int x, int y) {
           Rect bounds = drawable.getBounds();
             
           //Create hit square
           int newLeft = (int) (30 * ( (double)bounds.left / bounds.width() ));
           int newTop = (int) (30 * ( (double)bounds.top / bounds.height() ));
            
           // The hit area is a fixed 30 by 30 square. Its left and top come from the marker's
           // bounds, so it keeps the marker's anchor.
           Rect square = new Rect(newLeft, newTop, newLeft + 30, newTop + 30);

           return square.contains(x, y);
       }	
	
	@Override
	protected boolean onTap(int index) 
	{
		if (Index > -1)
		{
			// The GlobalState flag is cleared before launching, so further taps open nothing until
			// the flag is set true again.
			if (gs1.getCanLaunchMapDetail())
			{
				gs1.setCanLaunchMapDetail(false);
				
				Intent shopact = new Intent(ctx, ShopActivity.class);
				// Tell the new activity which shop id to display
				shopact.putExtra("id", Shop.id);
				// put the shop as an extra
				shopact.putExtra("Shop", Shop);

				// Now start the shop activity
				ctx.startActivity(shopact);
			}
		}
	    
		return super.onTap(index);
	}

	@Override
	public int size() 
	{
		// populate creates this many items, all at the same location.
		return 5;
	}
}
