package com.syvavel.gstplayer.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface GStreamer draws the video in. Once the media size is known (media_width and
 * media_height, then requestLayout), it measures to the largest size with the media's aspect that
 * fits the space it is given.
 */
public class GStreamerSurfaceView extends SurfaceView {
    public int media_width = 0;

    public int media_height = 0;

    public GStreamerSurfaceView(Context context) {
        super(context);
    }

    public GStreamerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GStreamerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Before the first frame, or with no bound, the view takes what it is given.
        if (media_width == 0 || media_height == 0 || width == 0 || height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if ((long) width * media_height > (long) height * media_width) {
            width = height * media_width / media_height;
        } else {
            height = width * media_height / media_width;
        }
        setMeasuredDimension(width, height);
    }
}
