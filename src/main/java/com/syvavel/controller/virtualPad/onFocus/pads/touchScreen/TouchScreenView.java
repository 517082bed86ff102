/*
 * Turns raw touch events into lists of EventTouch for a listener and sends only the pointers whose
 * state has changed. Each pointer is filtered in turn: ids of 10 or more are dropped, then
 * onPointChange compares the pointer count, position and masked action with the last record kept
 * at that pointer index in motionEventCustomOld. The listener must be set before the first touch,
 * because every event ends in a send call, even when the list is empty.
 */
package com.syvavel.controller.virtualPad.onFocus.pads.touchScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TouchScreenView extends View {

    private OnEventTouchListener onEventTouchListener;
    /**
     * Keyed by pointer index, not pointer id, so when a lower-index finger lifts, the fingers that
     * shift down an index are compared against another finger's old record and usually count as
     * changed.
     */
    private SparseArray<MotionEventCustom> motionEventCustomOld = new SparseArray<>();

    public TouchScreenView(Context context) {
        super(context);
    }

    public TouchScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchScreenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Masking drops the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // their constants whichever finger caused them.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        int count = motionEvent.getPointerCount();

        List<EventTouch> eventTouchList = new ArrayList<>();
        for (int i = 0; i < count;i++) {
            if (motionEvent.getPointerId(i) >= 10) {
                continue;
            }
            // Size is passed but never compared, so a change in touch size alone does not resend a
            // pointer.
            if (!onPointChange(i, action, count, motionEvent.getX(i), motionEvent.getY(i), motionEvent.getSize(i))) {
                continue;
            }
            // Pressed is true for down, pointer down and move, and on pointer up for the fingers
            // that stay. Up and cancel report false. The pointer id is passed, which a finger
            // keeps while others are lifted.
            EventTouch eventTouch = new EventTouch(motionEvent.getPointerId(i), motionEvent.getX(i), motionEvent.getY(i), motionEvent.getSize(i), (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_UP && i != motionEvent.getActionIndex()));
            eventTouchList.add(eventTouch);
        }

        onEventTouchListener.send(eventTouchList);

        // Returning true keeps this view as the target for the rest of the gesture, so move and up
        // events keep arriving.
        return true;
    }

    /**
     * A pointer counts as changed when it has no record yet or when its record differs, and in
     * both cases the new record replaces the old one. For example, one finger held still across
     * two ACTION_MOVE events with the same x and y gives equal records and is skipped the second
     * time. When a second finger lands, the count goes from 1 to 2, so the first finger is sent
     * again too.
     */
    private boolean onPointChange(int index, int action, int count, float x, float y, float size) {
        /* Si il y a un changement on envoie la données */
        MotionEventCustom motionEventCustom = new MotionEventCustom(count, x, y, action);
        if (motionEventCustomOld.get(index) != null) {
            if (!motionEventCustomOld.get(index).equals(motionEventCustom)) {
                motionEventCustomOld.put(index, motionEventCustom);
                return true;
            }
        } else {
            motionEventCustomOld.put(index, motionEventCustom);
            return true;
        }
        return false;
    }

    //region [GETTER - SETTER]

    public void setOnEventListenner(OnEventTouchListener onEventTouchListener) {
        this.onEventTouchListener = onEventTouchListener;
    }

    //endregion

    //Interface
    public interface OnEventTouchListener {
        void send(List<EventTouch> eventTouchList);
    }

    /**
     * Snapshot that onPointChange compares; two snapshots are equal only when all four fields
     * match, with x and y compared exactly.
     */
    private class MotionEventCustom {
        private int pointerCount;
        private float x;
        private float y;
        private int action;

        public MotionEventCustom() {

        }

        public MotionEventCustom(int pointerCount, float x, float y, int action) {
            this.pointerCount = pointerCount;
            this.x = x;
            this.y = y;
            this.action = action;
        }

        //region [GETTER - SETTER]

        public int getPointerCount() {
            return pointerCount;
        }

        public void setPointerCount(int pointerCount) {
            this.pointerCount = pointerCount;
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        //endregion

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MotionEventCustom that = (MotionEventCustom) o;
            return pointerCount == that.pointerCount && x == that.x && y == that.y && action == that.action;
        }

        @Override
        public int hashCode() {
            return Objects.hash(pointerCount, x, y, action);
        }

        @Override
        public String toString() {
            return "MotionEventCustom{" +
                    "pointerCount=" + pointerCount +
                    ", x=" + x +
                    ", y=" + y +
                    ", action=" + action +
                    '}';
        }
    }
}
