/*
 * Makes the video view fill the size its parent offers: getDefaultSize with a zero minimum takes
 * the spec size for exact or at-most specs and 0 when unspecified, replacing the aspect-ratio size
 * from super.
 */
package com.cyrenex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoView10 extends VideoView {
    public VideoView10(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
