/*
 * Plays its drawable as a frame animation when that drawable is an AnimationDrawable, starting it
 * on any window focus change and starting or stopping it as visibility changes.
 */
package com.elvadex.zuodian.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

public class GifAnimation extends android.widget.ImageView {
    AnimationDrawable  animationDrawable;
    public GifAnimation(Context context) {
        this(context,null);
    }

    public GifAnimation(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Reads the drawable set during super; any other drawable type makes this cast throw, and
        // having no drawable leaves the field null.
        animationDrawable = (AnimationDrawable) getDrawable( );
    }
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // hasWindowFocus is not checked, so gaining or losing focus both start the animation.
        if(animationDrawable!=null)
            animationDrawable.start();

    }
    @Override
     protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
         // Any state other than VISIBLE, whether of this view or of an ancestor, stops the frames.
         if(visibility==VISIBLE){
            if(animationDrawable!=null)
                animationDrawable.start();
         }else{
            if(animationDrawable!=null)
                animationDrawable.stop();
         }
     }
}
