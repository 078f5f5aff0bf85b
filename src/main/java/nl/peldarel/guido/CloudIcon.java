package nl.peldarel.guido;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * Shows one 64-pixel-wide frame at a time from a horizontal sprite sheet, clipped by a mask,
 * cycling frames on a background thread.
 */
public class CloudIcon extends ImageView {
	public static int SHAPE_TYPE_0 = 0;
	public static int SHAPE_TYPE_1 = 1;
	
    //Timing controls
    int fps = 25; //frames per second

    //Create Bitmap objects for later use
    Bitmap bitmap, part;

    //Create Rect objects for later use
    Rect destRect, sourceRect;

    int framewidth = 64;

    //Create int for storing the width of the spritesheet
    int spritewidth;

    //Create int variables for storing the total number of frames, and the
    // current frame
    int frames, frame;

    //Create Canvas for later use
    Canvas spritecanvas;

    //boolean for drawing the sprites
    public volatile boolean doRun = false;

    //create Handler for controlling FPS timing
    private final Handler myHandler = new Handler();

    //create Runnable for controlling FPS timing
    final Runnable updateRunnable = new Runnable() {
        public void run() {

            //Method call to our update method
            update();
        }
    };

    /**
     * thread for running animation loop
     */
    private Thread background;

    /**
     * the animation loop that background runs
     */
    private Runnable loop;

    /**
     * Mask bitmap that gives each frame its shape.
     */
    private Bitmap rounder;
    
    /**
     * Stores the Paint object that modifies hardware layer composition.
     */
    private Paint xferPaint;

	/**
	 * 
	 * @param bm
	 *            The sprite sheet
	 */
	public void setBitmap(Bitmap bm, int shapeType) {
		//create a mask bitmap
		rounder = Bitmap.createBitmap(framewidth, framewidth, Bitmap.Config.ARGB_8888);
		// Create a Canvas on which to draw the mask Bitmap.
		Canvas canvas = new Canvas(rounder);
		// Drawn first without a transfer mode to paint the mask shape; only the color's alpha
		// matters once DST_IN is applied.
		xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		//make a red paint for masking
		xferPaint.setColor(Color.RED);
		
		// Type 0 gives a plain square mask, type 1 a square with corners rounded by 9 pixels; any
		// other value leaves the mask transparent, hiding the whole frame.
		if(shapeType == SHAPE_TYPE_0){
			canvas.drawRoundRect(new RectF(0, 0, framewidth, framewidth), 0, 0, xferPaint);
			canvas.drawRect(new RectF(0, 0, framewidth, framewidth), xferPaint);
		}else if(shapeType == SHAPE_TYPE_1){
			canvas.drawRoundRect(new RectF(0, 0, framewidth, framewidth), 9, 9, xferPaint);
		}
		// Apply Xfermode
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        //create a new Bitmap (part) that is frame-size
        part = Bitmap.createBitmap(framewidth, framewidth, Bitmap.Config.ARGB_8888);

        //Use a Canvas for drawing into the part Bitmap
        spritecanvas = new Canvas(part);

        //bitmap is the reference to the supplied spritesheet Bitmap
        bitmap = bm;

        //Store the width of the supplied sprite sheet
        spritewidth = bitmap.getWidth();

        //Calculate the number of available frames in the sprite sheet
        frames = spritewidth / framewidth;

        //Start the sprite on the first animation frame
        frame = 0;

        //use the source and destination rectangles to put the correct
        // animation frame from the sprite sheet onto the part Bitmap
        destRect = new Rect(0, 0, framewidth, framewidth);

        //Rectangle that represents the dimensions of a single frame of
        // sprite animation.
        sourceRect = new Rect(0, 0, spritewidth, framewidth);

        //call animation
        update();

        //Run the animation on a seperate thread using the Android Handler
        // class.
        if (frames > 1) {

            // Only sheets at least two frames wide animate; a 64-pixel sheet shows its single
            // frame once.
            doRun = true;

            //start the loop
            background = new Thread(loop = new Runnable() {

                public void run() {

                    // Each frame waits 1000 / 25 = 40 ms, and only the frame index changes here;
                    // drawing is posted to the UI thread through myHandler.
                    while (doRun) {

                        //check FPS
                        try {

                            //determine when the next frame should be
                            // displayed based on the current FPS setting
                            Thread.sleep(1000 / fps);

                            //increment the frame
                            int next = frame + 1;

                            //Once the frame number is equal to the
                            // number of frames, reset the frame number
                            if (next >= frames) {
                                // A 192-pixel sheet has 3 frames, so the index cycles 0, 1, 2, 0.
                                next = 0;
                            }
                            frame = next;

                            //redraw the animation by queuing the
                            // updateRunnable event in the queue of the
                            // Android Handler event queue
                            myHandler.post(updateRunnable);

                        } catch (Exception e) {
                            Log.v("Error", e.toString());
                        }

                    }
                }

            });

            //start the loop
            background.start();

        }
    }

    /**
     * Perform animation on view
     */
    private void update() {

        //Select the correct frame in the sprite sheet by moving the
        // sourceRect reference
        sourceRect.left = frame * framewidth;
        // Frame 2 reads pixels 128 to 192 of the sheet.
        sourceRect.right = sourceRect.left + framewidth;

        //put the next frame of the sprite in the part Bitmap using the
        // destRect, sourceRect, and spritecanvas
        part.eraseColor(Color.TRANSPARENT);
        spritecanvas.drawBitmap(bitmap, sourceRect, destRect, null);
        
        //draw the masked bmp
        spritecanvas.drawBitmap(rounder, 0, 0, xferPaint);
        
        //set the image
        setImageBitmap(part);
    }

    /**
     * stop the animation
     */
    public void destroy() {
        // Setting doRun false ends the loop; the interrupt cuts short a sleep already in progress.
        doRun = false;
        try {
            background.interrupt();
        } catch (Exception e) {
            //do nothing
        }

    }

    /**
     * resume the animation
     */
    public void resume() {

        doRun = true;
        // A loop thread that has ended after a pause is started again.
        if (frames > 1 && !background.isAlive()) {
            background = new Thread(loop);
            background.start();
        }

    }

    /**
     * stop the animation
     */
    public void pause() {

        doRun = false;

    }

    public CloudIcon(Context context) {
        super(context);

    }

    public CloudIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CloudIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
	
}
