/*
 * A progress bar that, each time it is attached to a window, tints the drawable for its current
 * mode with the app's accent color; the four constructors only pass through to ProgressBar.
 */
package com.syvavel.app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.syvavel.app.R;

public class MyProgressBar extends ProgressBar {
    public MyProgressBar(Context context) {
        super(context);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the drawable for the current mode is tinted, so switching mode after attachment
        // leaves the other drawable untinted by this code.
        Drawable drawable = isIndeterminate() ? getIndeterminateDrawable() : getProgressDrawable();
        if (drawable == null) {
            return;
        }
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the accent; the
        // null theme resolves the color without a theme.
        drawable.setColorFilter(getResources().getColor(R.color.colorAccent, null), PorterDuff.Mode.SRC_IN);
    }
}
