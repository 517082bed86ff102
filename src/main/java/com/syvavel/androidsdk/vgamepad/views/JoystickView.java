/*
 * Draws an on-screen joystick and turns touch positions into axis values and an eight-way
 * direction code. The FrameLayout holds one of two child views at a time: a resting background
 * drawing while idle, swapped for a stick drawing while a touch is active. Each MotionEvent is
 * passed to drawStick, which computes geometry from the current size on its first call, then
 * updates the shared distance, angle and touch state. The public getters and both children's
 * onDraw read those same fields. A one-shot layout listener adds the background and dispatches a
 * synthetic down event once the view has been laid out.
 */
package com.syvavel.androidsdk.vgamepad.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class JoystickView extends FrameLayout {

    public static final String TAG = "JoystickView";
    /**
     * Percentage applied to the circle radius to get the distance that counts as full deflection;
     * 100 makes them equal.
     */
    public static final int DEFAULT_SENSIBILITY = 100;
    /**
     * Pixel inset subtracted once to get the circle radius and again for the free-movement radius.
     */
    private static final int OFFSET = 8;
    private static final int SWEEP_ANGLE_DIRECTIONNAL = 45;
    private static final int SWEEP_ANGLE_MAX = 30;
    private static final int OFFSET_ARC = 5;
    /**
     * Radian bounds splitting the circle into eight 45-degree sectors, each centred on a multiple
     * of pi/4; for example 5.89 to 0.39 wraps around angle 0.
     */
    private static final double ANGLE_5_10 = 5.10;
    private static final double ANGLE_5_89 = 5.89;
    private static final double ANGLE_0_39 = 0.39;
    private static final double ANGLE_1_18 = 1.18;
    private static final double ANGLE_1_96 = 1.96;
    private static final double ANGLE_2_75 = 2.75;
    private static final double ANGLE_3_53 = 3.53;
    private static final double ANGLE_4_31 = 4.31;
    /**
     * These hold color resource ids, resolved through getResources().getColor in the child views.
     */
    private final int pathColor;
    private final int backgroundColor;
    private final int activeColor;

    private int joystickSensibility = DEFAULT_SENSIBILITY;
    /**
     * Half the width and half the height, used everywhere as the centre coordinates.
     */
    private int maxDistanceWidth = 0;
    private int maxDistanceHeight = 0;
    private int maxDistance = 0;
    /**
     * Radius inside which the stick follows the finger exactly; beyond it the stick is clamped.
     */
    private float maxDistanceCalc = 0;
    private int maxDistanceSend = 0;
    /**
     * Dead-zone radius: below it the axis values are 0 and the direction is 9.
     */
    private int minDistance = 0;
    private float stickSize;
    /**
     * Distance and angle of the last touch relative to the centre; angle is in radians in [0,
     * 2*pi), and because screen y grows downward, increasing angle turns clockwise.
     */
    private float distance = 0;
    private float angle = 0;

    private DrawCanvas draw;
    private DrawCanvasBackground drawBackground;
    /**
     * Geometry is computed once, so later size or sensitivity changes are not picked up.
     */
    private boolean settingNotInit = true;
    private boolean touchState = false;
    private boolean isDirectionnal = false;


    public JoystickView(Context context, int pathColor, int backgroundColor, int activeColor) {
        super(context);
        this.pathColor = pathColor;
        this.backgroundColor = backgroundColor;
        this.activeColor = activeColor;

        draw = new DrawCanvas(context);
        drawBackground = new DrawCanvasBackground(context);

        // The listener removes itself before acting, so the background is added only on the first
        // layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    boolean first = true;

                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (first) {
                            drawBackground();
                        }
                    }
                });
    }

    public void drawStick(MotionEvent event) {
        settings();

        // Offsets from the centre, with touch coordinates truncated to whole pixels.
        double drawX = (int) event.getX() - maxDistanceWidth;
        double drawY = (int) event.getY() - maxDistanceHeight;

        distance = (float) Math.sqrt(Math.pow(drawX, 2) + Math.pow(drawY, 2));
        angle = (float) cal_angle(drawX, drawY);


        // A press only starts tracking if it lands inside the circle; otherwise touchState stays
        // false and move events are ignored until release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (distance <= (maxDistance)) {
                draw.position(event.getX(), event.getY());
                draw();
                touchState = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && touchState) {
            if (distance <= maxDistanceCalc) {
                draw.position(event.getX(), event.getY());
                draw();

            } else if (distance > maxDistanceCalc) {
                // Beyond the free radius the stick is placed at the same angle on the clamp
                // ellipse from getMaxX/getMaxY.
                draw.position((float) getMaxX(drawX, drawY), (float) getMaxY(drawX, drawY));
                draw();

            } else {
                removeDraw();
            }


        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeDraw();
            touchState = false;
        }

    }


    private void settings() {
        if (settingNotInit) {
            // stickSize must be set first because setMaxDistance subtracts half of it.
            setStickSize();
            setMaxDistance();
            setMinDistance();
            settingNotInit = false;
        }
    }

    /**
     * Example for a 400x300 view: centre (200,150), radius (150+200)/2-8 = 167, stickSize 43.75,
     * free radius 167-21.875-8 = 137.125, full-deflection distance 167 at 100 percent or 83 at 50
     * percent (integer division).
     */
    private void setMaxDistance() {
        maxDistanceWidth = this.getWidth() / 2;
        maxDistanceHeight = this.getHeight() / 2;
        //  Use average of half width and half height for the circle radius, scale the sent range by sensitivity
        maxDistance = (maxDistanceHeight + maxDistanceWidth) / 2 - OFFSET;
        maxDistanceCalc = maxDistance - (stickSize / 2) - OFFSET;
        maxDistanceSend = (maxDistance * joystickSensibility) / 100;

    }

    private void setStickSize() {
        // use height &  width to deduce a decent stick size
        stickSize = ((this.getWidth() + this.getHeight()) / 2.0f) / 8f;
    }

    private void setMinDistance() {
        // Dead zone is one twelfth of the width, e.g. 33 for a 400-pixel width.
        minDistance = this.getWidth() / 12;

    }

    /**
     * The clamped point lies on an ellipse with semi-axes 0.62 of each half size, not on the
     * free-movement circle; for a 400x300 view dragged straight down it gives y = 150 + 93 = 243.
     */
    private double getMaxY(double drawX, double drawY) {
        double desiredAngle = cal_angle(drawX, drawY);
        return Math.sin(desiredAngle) * (maxDistanceHeight * 0.62) + maxDistanceHeight;
    }

    private double getMaxX(double drawX, double drawY) {
        double desiredAngle = cal_angle(drawX, drawY);
        // Dragged right in a 400-wide view: x = 200 + 124 = 324.
        return Math.cos(desiredAngle) * (maxDistanceWidth * 0.62) + maxDistanceWidth;
    }


    /**
     * Deflection fraction times the cosine, rounded to one decimal; e.g. distance 100, full
     * deflection 167, angle 0 gives 0.599, Math.round(5.99) = 6, result 0.6.
     */
    public double getNormalizedX() {
        if (distance > minDistance && touchState) {
            return (double) Math.round(getDistanceComp() * Math.cos(angle) * 10) / 10;
        } else {
            return 0;
        }
    }

    /**
     * Positive values mean the touch is below the centre, since angle follows screen y.
     */
    public double getNormalizedY() {
        if (distance > minDistance && touchState) {
            return (double) Math.round(getDistanceComp() * Math.sin(angle) * 10) / 10;
        } else {
            return 0;
        }
    }

    /**
     * Fraction of the full-deflection distance, capped at 1; touches outside the circle still
     * report 1 because the raw finger distance is used, not the clamped stick position.
     */
    private double getDistanceComp() {
        if (distance > minDistance && touchState) {
            if (distance > maxDistanceSend) {
                return 1;
            }
            return (double) distance / maxDistanceSend;
        } else {
            return 0;
        }
    }

    public boolean isTouchState() {
        return touchState;
    }

    /**
     * Codes follow screen orientation: 3 is right (angle near 0), 5 down, 7 left, 1 up, even codes
     * are diagonals; 9 means touched inside the dead zone and 0 means no active touch.
     */
    public int get8Direction() {
        if (distance > minDistance && touchState) {
            if ((angle >= ANGLE_4_31) && (angle < ANGLE_5_10)) {
                return (1);
            } else if ((angle >= ANGLE_5_10) && (angle < ANGLE_5_89)) {
                return (2);
            } else if ((angle >= ANGLE_5_89) || (angle < ANGLE_0_39)) {
                return (3);
            } else if ((angle >= ANGLE_0_39) && (angle < ANGLE_1_18)) {
                return (4);
            } else if ((angle >= ANGLE_1_18) && (angle < ANGLE_1_96)) {
                return (5);
            } else if ((angle >= ANGLE_1_96) && (angle < ANGLE_2_75)) {
                return (6);
            } else if ((angle >= ANGLE_2_75) && (angle < ANGLE_3_53)) {
                return (7);
            } else if ((angle >= ANGLE_3_53) && (angle < ANGLE_4_31)) {
                return (8);
            }
        } else if ((distance <= minDistance) && touchState) {
            return 9;
        }

        return 0;
    }

    /**
     * Maps a direction code to the centre of its sector in degrees, in the canvas arc convention
     * (0 is right, clockwise); 0 yields null and codes outside 0 to 8, including 9, yield -1.
     */
    private Integer getRelativeAngleFrom(int direction) {
        switch (direction) {
            case 0:
                return null;
            case 1:
                return 270;
            case 2:
                return 315;
            case 3:
                return 0;
            case 4:
                return 45;
            case 5:
                return 90;
            case 6:
                return 135;
            case 7:
                return 180;
            case 8:
                return 225;
            default:
                return -1;
        }
    }

    /**
     * atan2 returns (-pi, pi]; negative results are shifted into [0, 2*pi). Example: offset
     * (0,-10), straight up, gives -pi/2, shifted to about 4.71, which get8Direction reports as 1.
     */
    private double cal_angle(double x, double y) {
        double result = Math.atan2(y, x);
        if (result < 0) {
            result += 2 * Math.PI;
        }
        return result;
    }

    /**
     * The stick view is removed before being added because addView on a view that already has this
     * parent throws; failures from removing a non-child are swallowed.
     */
    private void draw() {
        try {
            removeView(drawBackground);
        } catch (Exception e) {
        }
        try {
            removeView(draw);
        } catch (Exception e) {
        }
        try {
            addView(draw);
        } catch (Exception e) {
        }
    }

    /**
     * Adding the background when it is already a child throws, which the empty catch ignores, so
     * repeated releases are harmless.
     */
    private void removeDraw() {
        try {
            removeView(draw);
        } catch (Exception e) {
        }


        try {
            addView(drawBackground);
        } catch (Exception e) {
        }


    }

    public void drawBackground() {
        try {
            addView(drawBackground);
        } catch (Exception e) {
        }

        // Dispatches a down event at (20,20) to this view, using the current uptime as its event
        // time.
        long eventTime = SystemClock.uptimeMillis();
        this.dispatchTouchEvent(MotionEvent
                .obtain(200, eventTime, MotionEvent.ACTION_DOWN, 20, 20, 1));
    }

    public void setDirectionnal(boolean state) {
        isDirectionnal = state;
    }

    /**
     * Only takes effect if called before the first drawStick, since maxDistanceSend is computed
     * once.
     */
    public void setJoystickSensibility(int percent) {
        joystickSensibility = percent;
    }

    /**
     * Child shown while a touch is active: redraws the base plus the stick, a line from the
     * centre, and an arc showing direction.
     */
    private class DrawCanvas extends View {
        private Paint paintBackground = new Paint();
        private Paint paintLine;
        private RectF oval;

        private Paint paintCenter;

        private Paint paintBorder;

        private Paint paintArrow;

        private Paint paintArrowPoint;

        private float posX;
        private float posY;


        private DrawCanvas(Context mContext) {
            super(mContext);
            paintBackground.setStyle(Paint.Style.FILL);
            paintBackground.setAntiAlias(true);
            paintBackground.setDither(true);
            paintBackground.setColor(mContext.getResources().getColor(backgroundColor));

            paintBorder = new Paint();
            paintBorder.setStyle(Paint.Style.STROKE);
            paintBorder.setAntiAlias(true);
            paintBorder.setDither(true);
            paintBorder.setColor(mContext.getResources().getColor(pathColor));
            paintBorder.setStrokeWidth(4.0f);

            paintLine = new Paint();
            paintLine.setAntiAlias(true);
            paintLine.setDither(true);
            paintLine.setColor(mContext.getResources().getColor(pathColor));
            paintLine.setStyle(Paint.Style.STROKE);
            paintLine.setStrokeJoin(Paint.Join.ROUND);
            paintLine.setStrokeCap(Paint.Cap.ROUND);
            paintLine.setStrokeWidth(8.0f);

            paintCenter = new Paint();
            paintCenter.setStyle(Paint.Style.FILL);
            paintCenter.setColor(mContext.getResources().getColor(pathColor));

            paintArrow = new Paint();
            paintArrow.setAntiAlias(true);
            paintArrow.setDither(true);
            paintArrow.setStyle(Paint.Style.STROKE);
            paintArrow.setStrokeJoin(Paint.Join.ROUND);
            paintArrow.setStrokeCap(Paint.Cap.ROUND);
            paintArrow.setColor(mContext.getResources().getColor(activeColor));
            paintArrow.setStrokeWidth(4.0f);

            paintArrowPoint = new Paint();
            paintArrowPoint.setStyle(Paint.Style.STROKE);
            paintArrowPoint.setAntiAlias(true);
            paintArrowPoint.setDither(true);
            paintArrowPoint.setColor(mContext.getResources().getColor(pathColor));
            paintArrowPoint.setStrokeWidth(4.0f);
            paintArrowPoint.setAlpha(100);

        }


        @Override
        public void onDraw(Canvas canvas) {
            // The arc rectangle is built once: a square of side 2*maxDistance centred in the view
            // and widened by OFFSET_ARC on each side, so the arc sits just outside the circle.
            if (oval == null) {
                oval = new RectF();
                oval.set(
                        ((getWidth() - (maxDistance * 2)) / 2.0f) - OFFSET_ARC,
                        ((getHeight() - (maxDistance * 2)) / 2.0f) - OFFSET_ARC,
                        ((getWidth() - (maxDistance * 2)) / 2.0f) + (maxDistance * 2) + OFFSET_ARC,
                        ((getHeight() - (maxDistance * 2)) / 2.0f) + (maxDistance * 2) + OFFSET_ARC);
            }


            // Draw order matters: fill, then border, centre ring, arrows and points, then the line
            // and stick on top.
            canvas.drawCircle(maxDistanceWidth, maxDistanceHeight, maxDistance, paintBackground);
            canvas.drawCircle(maxDistanceWidth, maxDistanceHeight, maxDistance, paintBorder);
            canvas.drawCircle(maxDistanceWidth, maxDistanceHeight, 10, paintBorder);
            drawArrow(canvas, paintArrowPoint);
            DrawPoint(canvas, paintArrowPoint);
            canvas.drawLine(maxDistanceWidth,
                    maxDistanceHeight, posX, posY, paintLine);
            canvas.drawCircle(posX, posY, stickSize, paintCenter);

            // Canvas arcs measure degrees clockwise from the positive x-axis, matching angle here,
            // so only a radians-to-degrees conversion is needed.
            float degrees = (float) Math.toDegrees(angle);

            int sweepAngle = 0;
            float startAngle = 0;
            boolean drawArc = true;

            if (distance < minDistance) {
                drawArc = false;
            } else if (isDirectionnal) {
                int direction = get8Direction();
                Integer relativeAngle = getRelativeAngleFrom(direction);
                if (relativeAngle != null) {
                    startAngle = relativeAngle;
                } else {
                    drawArc = false;
                }
                sweepAngle = SWEEP_ANGLE_DIRECTIONNAL;
            } else {
                // In analog mode the arc width grows with deflection up to 30 degrees.
                if (distance >= maxDistanceSend) {
                    sweepAngle = SWEEP_ANGLE_MAX;
                } else {
                    // Example: distance 100, dead zone 33, full deflection 167 gives (67/134)*30 =
                    // 15 degrees.
                    sweepAngle = (int) (((distance - minDistance) / (maxDistanceSend - minDistance)) * SWEEP_ANGLE_MAX);
                }

                startAngle = degrees;
            }

            if (drawArc) {
                // The start is shifted back by half the sweep so the arc is centred on the
                // direction.
                canvas.drawArc(oval, startAngle - ((float) sweepAngle / 2), sweepAngle, false, paintArrow);
            }
        }

        private void position(float x, float y) {
            this.posX = x;
            this.posY = y;
        }
    }

    /**
     * Resting child shown when no touch is active: same base drawing with the stick at the centre.
     */
    private class DrawCanvasBackground extends View {
        private Paint paintBackground = new Paint();
        private Paint paintCenter;
        private Paint paintBorder;
        private Paint paintArrowPoint;

        private DrawCanvasBackground(Context mContext) {
            super(mContext);
            paintBackground.setStyle(Paint.Style.FILL);
            paintBackground.setAntiAlias(true);
            paintBackground.setDither(true);
            paintBackground.setColor(mContext.getResources().getColor(backgroundColor));

            paintCenter = new Paint();
            paintCenter.setStyle(Paint.Style.FILL);
            paintCenter.setColor(mContext.getResources().getColor(pathColor));

            paintBorder = new Paint();
            paintBorder.setStyle(Paint.Style.STROKE);
            paintBorder.setAntiAlias(true);
            paintBorder.setDither(true);
            paintBorder.setColor(mContext.getResources().getColor(pathColor));
            paintBorder.setStrokeWidth(4.0f);

            paintArrowPoint = new Paint();
            paintArrowPoint.setStyle(Paint.Style.STROKE);
            paintArrowPoint.setAntiAlias(true);
            paintArrowPoint.setDither(true);
            paintArrowPoint.setColor(mContext.getResources().getColor(pathColor));
            paintArrowPoint.setStrokeWidth(4.0f);
            paintArrowPoint.setAlpha(100);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawCircle(maxDistanceWidth, maxDistanceHeight, maxDistance, paintBackground);
            canvas.drawCircle(maxDistanceWidth, maxDistanceHeight, maxDistance, paintBorder);
            canvas.drawCircle(maxDistanceWidth, maxDistanceHeight, stickSize, paintCenter);
            drawArrow(canvas, paintArrowPoint);
            DrawPoint(canvas, paintArrowPoint);
        }
    }

    /**
     * Marks the four diagonal directions at the quarter and three-quarter points of each axis.
     */
    private void DrawPoint(Canvas canvas, Paint paint) {
        // Top Left Arrow
        canvas.drawPoint(maxDistanceWidth / 2.0f, maxDistanceHeight / 2.0f, paint);
        // Bottom Left Arrow
        canvas.drawPoint(maxDistanceWidth / 2.0f, (maxDistanceHeight + (maxDistanceHeight / 2.0f)), paint);
        // Bottom Right Arrow
        canvas.drawPoint((maxDistanceWidth + (maxDistanceWidth / 2.0f)), (maxDistanceHeight + (maxDistanceHeight / 2.0f)), paint);
        // Top Right Arrow
        canvas.drawPoint((maxDistanceWidth + (maxDistanceWidth / 2.0f)), maxDistanceHeight / 2.0f, paint);
    }

    /**
     * Places an arrowhead on each axis, one eighth of the size in from the edge; e.g. for a
     * 400-wide view the right tip is at x = 350.
     */
    private void drawArrow(Canvas canvas, Paint paint) {
        // Right Arrow
        fillArrow(paint, canvas, maxDistanceWidth, maxDistanceHeight, (maxDistanceWidth * 2) - maxDistanceWidth / 4.0f, maxDistanceHeight);
        // Left Arrow
        fillArrow(paint, canvas, maxDistanceWidth, maxDistanceHeight, maxDistanceWidth / 4.0f, maxDistanceHeight);
        // Bottom Arrow
        fillArrow(paint, canvas, maxDistanceWidth, maxDistanceHeight, maxDistanceWidth, (maxDistanceHeight * 2) - maxDistanceHeight / 4.0f);
        // Top Arrow
        fillArrow(paint, canvas, maxDistanceWidth, maxDistanceHeight, maxDistanceWidth, maxDistanceHeight / 4.0f);
    }

    /**
     * Builds two 20-pixel strokes meeting at the tip, then rotates them about the tip by the
     * start-to-tip direction plus 45 degrees so they form a chevron pointing away from the centre;
     * for a rightward arrow the strokes end up going up-left and down-left from the tip.
     */
    private void fillArrow(Paint paint, Canvas canvas, float startX, float startY, float stopX, float stopY) {
        // Forces stroke style on the passed paint, so the caller's paint is changed.
        paint.setStyle(Paint.Style.STROKE);
        float[] fillArrowpt1 = {stopX - 20, stopY, stopX, stopY};
        float[] fillArrowpt2 = {stopX, stopY, stopX, stopY + 20};

        Matrix rotation = new Matrix();
        rotation.setRotate((float) (((Math.atan2(stopY - startY, stopX - startX) * 180) / Math.PI) + 45), stopX, stopY);


        rotation.mapPoints(fillArrowpt1);
        rotation.mapPoints(fillArrowpt2);

        canvas.drawLine(fillArrowpt1[0], fillArrowpt1[1], fillArrowpt1[2], fillArrowpt1[3], paint);
        canvas.drawLine(fillArrowpt2[0], fillArrowpt2[1], fillArrowpt2[2], fillArrowpt2[3], paint);

    }

}
