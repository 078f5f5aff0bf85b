/*
 * ImageView that draws the app icon at its centre and, on its first draw, starts an endless
 * rotate-and-scale animation around that centre. onDraw reads the canvas size once,
 * createAnimation builds and starts the animation set, and every draw then paints the bitmap
 * shifted by half its size.
 */
package nl.peldarel.guido;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.ixlario.Duikersgids.R;

public class Sprite extends ImageView {
    // drawing support vars
    Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
    /**
     * Half the bitmap size, so drawing at centre minus offset centres it: a 48-pixel icon on a
     * 200-pixel canvas lands at 76. Integer division drops the half pixel for odd sizes.
     */
    float offsetX = bitmap.getWidth() / 2;
    float offsetY = bitmap.getHeight() / 2;
    float centerX, centerY;
    Paint paint;
    // animation variables
    RotateAnimation rotate;
    ScaleAnimation scale;
    AlphaAnimation blend;
    AnimationSet spriteAnimation;

    public Sprite(Context context) {
        super(context);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }


    // the animation is created on the first draw
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (spriteAnimation == null) {
            // determine center
            centerX = canvas.getWidth() / 2;
            centerY = canvas.getHeight() / 2;
            
            createAnimation(canvas);
        }

        canvas.drawBitmap(bitmap, centerX - offsetX, centerY - offsetY, paint);
    }

    private void createAnimation(Canvas canvas) {
        rotate = new RotateAnimation(0, 360, centerX, centerY);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setRepeatCount(Animation.INFINITE);

        // Scales from 0 to 2 times about the centre; with REVERSE and INFINITE, both animations
        // swing back and forth without end.
        scale = new ScaleAnimation(0, 2, 0, 2, centerX, centerY);
        scale.setRepeatMode(Animation.REVERSE);
        scale.setRepeatCount(Animation.INFINITE);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());

        spriteAnimation = new AnimationSet(true);

        spriteAnimation.addAnimation(rotate);
        spriteAnimation.addAnimation(scale);
        // The set passes this 10-second duration down to both animations.
        spriteAnimation.setDuration(10000);

        this.startAnimation(spriteAnimation);
    }

}
