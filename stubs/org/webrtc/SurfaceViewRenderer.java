// Stand-in for org.webrtc.SurfaceViewRenderer (the WebRTC library): a SurfaceView that takes a
// remote track's frames once init has run and while it is visible, reports the first frame and
// each new frame size, and lays itself out to the frame's aspect for SCALE_ASPECT_FIT. It draws
// nothing. init again before release throws, as the library's renderer does.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents mEvents;
    private RendererCommon.ScalingType mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private boolean mFirstFrameRendered;
    private int mFrameWidth;
    private int mFrameHeight;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalingType(RendererCommon.ScalingType matchOrientation, RendererCommon.ScalingType mismatchOrientation) {
        mScalingType = matchOrientation;
        requestLayout();
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (mEvents != null) {
            throw new IllegalStateException("Already initialized");
        }
        mEvents = events;
        mFirstFrameRendered = false;
    }

    public void release() {
        mEvents = null;
    }

    @Override
    public void onFrame(int width, int height) {
        RendererCommon.RendererEvents events = mEvents;
        if (events == null || getVisibility() != View.VISIBLE) {
            return;
        }
        if (width != mFrameWidth || height != mFrameHeight) {
            mFrameWidth = width;
            mFrameHeight = height;
            events.onFrameResolutionChanged(width, height, 0);
            post(this::requestLayout);
        }
        if (!mFirstFrameRendered) {
            mFirstFrameRendered = true;
            events.onFirstFrameRendered();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(0, widthSpec);
        int height = getDefaultSize(0, heightSpec);
        if (mScalingType == RendererCommon.ScalingType.SCALE_ASPECT_FIT && mFrameWidth > 0 && width > 0 && height > 0) {
            if ((long) width * mFrameHeight > (long) height * mFrameWidth) {
                width = height * mFrameWidth / mFrameHeight;
            } else {
                height = width * mFrameHeight / mFrameWidth;
            }
        }
        setMeasuredDimension(width, height);
    }
}
