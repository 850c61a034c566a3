/*
 * A platform image view subclass built from layout attributes, adding nothing.
 */
package com.elvadex.zuodian.view;

import android.content.Context;
import android.util.AttributeSet;

public class ImageView extends android.widget.ImageView {

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
