/*
 * Feeds synthetic touches to an anonymous JoyStickClass on a 400 by 400 layout and checks the
 * position it reports: the touch point inside the ring, a pinned point past it, and zero after
 * release.
 */
package com.syvavel.controller.virtualPad.onFocus.pads.joystick;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvavel.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoyStickClassTest {

    @Test
    public void positionIsTheKnobsWhileTheStickIsHeld() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        JoyStickClass stick = new JoyStickClass(activity, layout, R.color.pad_joystick_path, R.color.pad_joystick_background, R.color.pad_joystick_active) {};

        // The centre is (200, 200), so x 300 lies 100 from it, under the 124 limit, and the
        // reported position is the touch point itself.
        stick.drawStick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        assertArrayEquals(new int[] {300, 200}, stick.getPosition());
        // Past the ring the knob is pinned at 0.62 of the half-size: 200 + 124.
        stick.drawStick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 390, 200, 0));
        assertArrayEquals(new int[] {324, 200}, stick.getPosition());
        // Lifting the finger resets the position to (0, 0), whatever the last touch was.
        stick.drawStick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 390, 200, 0));
        assertArrayEquals(new int[] {0, 0}, stick.getPosition());
    }
}
