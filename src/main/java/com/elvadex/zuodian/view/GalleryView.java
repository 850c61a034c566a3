/*
 * Shows an image with a D3Gallery strip and a title. Once attached, it shows the decoded file and
 * name of each selected gallery item. Touches on the image record the down point in x and y and
 * test later points against it with a 2-pixel threshold: a drag hides the gallery and title, and a
 * tap toggles them together.
 */
package com.elvadex.zuodian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvadex.zuodian.R;

import java.io.File;

public class GalleryView extends RelativeLayout {
    /**
     * Raw screen coordinates of the last ACTION_DOWN, the origin for both the move test and the
     * tap test.
     */
    private float x;
    private float y;

    public GalleryView(Context context) {
        this(context,null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
     }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // ImageView here is this package's own type, and the layout must provide the img, title
        // and gallery ids.
        final ImageView imageView = findViewById(R.id.img);
        final TextView title = findViewById(R.id.title);
        final D3Gallery dgy = findViewById(R.id.gallery);
        dgy.setOnItemListener(new D3Gallery.OnItemListener() {
            @Override
            public void onItemSelected(String name, Drawable drawable, File file, int position) {
                title.setText(name);
                // The full file is decoded on the UI thread, and a null result leaves the previous
                // image in place.
                Bitmap bitmap =  BitmapFactory.decodeFile(file.getPath());
                if(bitmap!=null){
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        imageView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case  MotionEvent.ACTION_DOWN:
                            x=event.getRawX();
                            y=event.getRawY();
                            break;
                        case  MotionEvent.ACTION_MOVE:
                            // A move hides the pair only when both axes have moved at least 2 px.
                            // From a down at (100,100), (105,103) hides them, but (105,101) does
                            // not, and nothing happens if they are already hidden.
                            if(Math.abs(x-event.getRawX())<2||Math.abs(y-event.getRawY())<2 || dgy.getVisibility()!=VISIBLE)
                                break;
                            dgy.setVisibility(INVISIBLE);
                            title.setVisibility(INVISIBLE);
                            break;
                        case  MotionEvent.ACTION_CANCEL:
                            // A cancel within 2 px on both axes falls through and is handled
                            // exactly like an up.
                            if(Math.abs(x-event.getRawX())>2||Math.abs(y-event.getRawY())>2)
                                break;
                        case  MotionEvent.ACTION_UP:
                            // A tap is an up within 2 px of the down point on both axes, and it
                            // flips the gallery and title between visible and invisible.
                            if(Math.abs(x-event.getRawX())>2||Math.abs(y-event.getRawY())>2)
                                break;
                            if (dgy.getVisibility() == VISIBLE) {
                                dgy.setVisibility(INVISIBLE);
                                title.setVisibility(INVISIBLE);
                            } else {
                                dgy.setVisibility(VISIBLE);
                                title.setVisibility(VISIBLE);
                            }
                            break;
                    }
                    // Nothing is consumed here, so MOVE and UP only arrive if the image view's own
                    // touch handling claims the DOWN.
                    return false;
                }
            });

    }
    @Override
     protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
     }
}
