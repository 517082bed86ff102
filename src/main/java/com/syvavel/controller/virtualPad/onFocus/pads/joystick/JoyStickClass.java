/*
 * Renders an on-screen analog joystick inside a given ViewGroup and turns touch events into stick
 * values. drawStick receives each MotionEvent, measures distance and angle from the layout centre,
 * stores them in shared fields, and swaps between two child views: DrawCanvas for the active stick
 * and DrawCanvasBackground for the idle pad. The getters read that stored state and report zero or
 * no direction while untouched or inside the minimum distance. All geometry is derived once from
 * the layout params on the first event, so layout size and sensitivity must be set before any
 * touch arrives.
 */
package com.syvavel.controller.virtualPad.onFocus.pads.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvavel.utils.Logger;

/**
 * Angles are kept in radians from atan2 with screen y pointing down, so they grow clockwise: 0 is
 * right, about 1.57 is down and about 4.71 is up.
 */
public class JoyStickClass {

	public static final int STICK_NONE = 0;
	public static final int STICK_UP = 1;
	public static final int STICK_UP_RIGHT = 2;
	public static final int STICK_RIGHT = 3;
	public static final int STICK_DOWN_RIGHT = 4;
	public static final int STICK_DOWN = 5;
	public static final int STICK_DOWN_LEFT = 6;
	public static final int STICK_LEFT = 7;
	public static final int STICK_UP_LEFT = 8;
	public static final int STICK_CENTER = 9;

	private static final int OFFSET_ARC = 5;
	private static final int OFFSET = 25;

	private static final int SWEEP_ANGLE_MAX = 30;
	private static final int SWEEP_ANGLE_DIRECTIONNAL = 45;

	/**
	 * Sector bounds of the eight-way split, each about 0.785 rad wide and centred on a multiple of
	 * it, so 0.39 is roughly half a sector.
	 */
	private static final double ANGLE_0_39 = 0.39;

	private static final double ANGLE_1_18 = 1.18;

	private static final double ANGLE_1_96 = 1.96;

	private static final double ANGLE_2_75 = 2.75;

	private static final double ANGLE_3_53 = 3.53;

	private static final double ANGLE_4_31 = 4.31;

	private static final double ANGLE_5_10 = 5.10;

	private static final double ANGLE_5_89 = 5.89;

	public static final int DEFAULT_SENSIBILITY = 100;

	public static final String TAG = "JoyStickClass";

	private Context mContext;
	private DrawCanvas draw;
	private DrawCanvasBackground drawBackground;
	private Paint paint;

	private ViewGroup mLayout;
	/**
	 * Percentage of maxDistance at which output saturates; it is read only once in setMaxDistance.
	 */
	private int joystickSensibility = DEFAULT_SENSIBILITY;
	private int maxDistanceWidth = 0;
	private int maxDistanceHeight = 0;
	private int maxDistance = 0;
	private float maxDistanceCalc = 0;
	private int maxDistanceSend = 0;
	private float stickSize;
	private int posX = 0, posY = 0;
	private int minDistance = 0;
	private float distance = 0, angle = 0;

	private boolean settingNotInit = true;
	private boolean touchState = false;
	private boolean isDirectionnal = false;

	/**
	 * These three are color resource ids, resolved through getResources().getColor in the inner
	 * views.
	 */
	private final int pathColor;
	private final int backgroundColor;
	private final int activeColor;

	protected JoyStickClass(Context context, ViewGroup layout, int joystickPathColor, int joystickBackgroundColor, int joystickActiveColor) {
		mContext = context;
		mLayout = layout;
		pathColor = joystickPathColor;
		backgroundColor = joystickBackgroundColor;
		activeColor = joystickActiveColor;
		draw = new DrawCanvas(mContext);
		drawBackground = new DrawCanvasBackground(mContext);
		paint = new Paint();
	}

	/**
	 * The down event is accepted only inside the pad radius, and touchState then gates every later
	 * move, so a drag that starts outside is ignored until the next down.
	 */
	protected void drawStick(MotionEvent event) {
		settings();
		double dX = (int) event.getX() - maxDistanceWidth;
		double dY = (int) event.getY() - maxDistanceHeight;
		distance = (float) Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
		angle = (float) cal_angle(dX, dY);

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (distance <= maxDistance) {
				draw.position(event.getX(), event.getY());
				draw();
				touchState = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && touchState) {
			if (distance <= maxDistanceCalc) {
				draw.position(event.getX(), event.getY());
				draw();
			} else if (distance > maxDistanceCalc) {
				draw.position((float) getMaxX(dX, dY), (float) getMaxY(dX, dY));
				draw();
			} else {
				removeDraw();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			removeDraw();
			touchState = false;
		}
	}

	/**
	 * setStickSize must run before setMaxDistance because maxDistanceCalc subtracts half the stick
	 * size.
	 */
	private void settings() {
		if (settingNotInit) {
			setStickSize();
			setMaxDistance();
			setMinDistance();
			settingNotInit = false;
		}
	}

	/**
	 * For a 400 by 400 layout with stickSize 50: centre (200,200), maxDistance 175,
	 * maxDistanceCalc 175-25-25 = 125, and at sensitivity 100 maxDistanceSend 175; at 50 it would
	 * be 87, so output saturates at half the radius.
	 */
	private void setMaxDistance() {
		maxDistanceWidth = mLayout.getLayoutParams().width / 2;
		maxDistanceHeight = mLayout.getLayoutParams().height / 2;
		maxDistance = (maxDistanceWidth + maxDistanceHeight) / 2 - OFFSET;
		maxDistanceCalc = maxDistance - stickSize / 2 - OFFSET;
		maxDistanceSend = maxDistance * joystickSensibility / 100;
	}

	private void setStickSize() {
		// Integer division happens before the float assignment, so 400 by 400 gives 800/2/8 = 50.
		stickSize = ((mLayout.getLayoutParams().width) + (mLayout.getLayoutParams().height)) / 2 / 8;
	}

	private void setMinDistance() {
		// Dead-zone radius, for example 400/12 = 33 pixels.
		minDistance = mLayout.getLayoutParams().width / 12;
	}

	private double getMaxY(double dX, double dY) {
		return maxDistanceHeight + Math.sin(cal_angle(dX, dY)) * (maxDistanceHeight * 0.62);
	}

	/**
	 * Example: a finger far to the right (angle 0) pins the stick at x = 200 + 124 = 324 on a
	 * 400-wide layout.
	 */
	private double getMaxX(double dX, double dY) {
		return maxDistanceWidth + Math.cos(cal_angle(dX, dY)) * (maxDistanceWidth * 0.62);
	}

	/**
	 * Returns the drawn stick coordinates in layout pixels, or (0,0) inside the dead zone or when
	 * untouched.
	 */
	protected int[] getPosition() {
		if (distance > minDistance && touchState)
			return new int[] { (int) draw.posX, (int) draw.posY };
		return new int[] { 0, 0 };
	}

	/**
	 * Scales the normalised distance by the cosine of the angle and rounds to one decimal, e.g.
	 * distance 87.5 of 175 at angle 0 gives 0.5; getY uses sine, so positive values point down.
	 */
	protected double getX() {
		if (distance > minDistance && touchState) {
			return (double) Math.round(getDistanceComp() * Math.cos(angle) * 10) / 10;
		}
		return 0;
	}

	protected double getY() {
		if (distance > minDistance && touchState) {
			return (double) Math.round(getDistanceComp() * Math.sin(angle) * 10) / 10;
		}
		return 0;
	}

	private double getAngleRadius() {
		return (angle * Math.PI) / 180;
	}

	/**
	 * Returns the raw radian angle rounded to two decimals, not degrees.
	 */
	protected float getAngle() {
		if (distance > minDistance && touchState) {
			return (float) (Math.round(angle * 100.0) / 100.0);
		}
		return 0;
	}

	/**
	 * Ratio of distance to maxDistanceSend, clamped to 1.0; e.g. 100/175 gives 0.571, which
	 * getDistance rounds to 0.57.
	 */
	private double getDistanceComp() {
		if (distance > minDistance && touchState) {
			if (distance > maxDistanceSend) {
				return 1.0;
			}
			return (distance) / maxDistanceSend;
		}
		return 0;
	}

	protected double getDistance() {
		return (double) Math.round(getDistanceComp() * 100) / 100;
	}

	public boolean isTouchState() {
		return touchState;
	}

	protected int getMinimumDistance() {
		return minDistance;
	}

	/**
	 * Example: a finger straight above the centre gives dX 0, dY -100, atan2 returns -pi/2,
	 * cal_angle lifts it to 4.71, which falls in [4.31, 5.10) and yields STICK_UP; RIGHT is the
	 * one sector that wraps across 0.
	 */
	protected int get8Direction() {
		if (distance > minDistance && touchState) {
			if (angle >= ANGLE_4_31 && angle < ANGLE_5_10) {
				return STICK_UP;
			} else if (angle >= ANGLE_5_10 && angle < ANGLE_5_89) {
				return STICK_UP_RIGHT;
			} else if (angle >= ANGLE_5_89 || angle < ANGLE_0_39) {
				return STICK_RIGHT;
			} else if (angle >= ANGLE_0_39 && angle < ANGLE_1_18) { // RIGHT BOTTOM
				return STICK_DOWN_RIGHT;
			} else if (angle >= ANGLE_1_18 && angle < ANGLE_1_96) { // BOTTOM
				return STICK_DOWN;
			} else if (angle >= ANGLE_1_96 && angle < ANGLE_2_75) { // LEFT BOTTOM
				return STICK_DOWN_LEFT;
			} else if (angle >= ANGLE_2_75 && angle < ANGLE_3_53) { // LEFT
				return STICK_LEFT;
			} else if (angle >= ANGLE_3_53 && angle < ANGLE_4_31) {
				return STICK_UP_LEFT;
			}
		} else if (distance <= minDistance && touchState) { // CENTER
			return STICK_CENTER;
		}

		return STICK_NONE;
	}

	/**
	 * Maps a direction to degrees in drawArc's clockwise-from-right convention; null for no arc to
	 * draw.
	 */
	private Integer getRelativeAngleFrom(int direction) {
		switch (direction) {
		case STICK_NONE:
		case STICK_CENTER:
			return null;
		case STICK_UP:
			return 270;
		case STICK_RIGHT:
			return 0;
		case STICK_DOWN:
			return 90;
		case STICK_LEFT:
			return 180;
		case STICK_UP_RIGHT:
			return 315;
		case STICK_DOWN_RIGHT:
			return 45;
		case STICK_DOWN_LEFT:
			return 135;
		case STICK_UP_LEFT:
			return 225;
		default:
			return -1;
		}
	}

	/**
	 * Shifts atan2's (-pi, pi] result into [0, 2pi) so the sector tests in get8Direction need no
	 * negative ranges.
	 */
	private double cal_angle(double x, double y) {
		double angl = Math.atan2(y, x);
		if (angl < 0) {
			angl += 2 * Math.PI;
		}
		return angl;
	}

	/**
	 * Each child is removed before being added because adding a view that already has a parent
	 * throws; re-adding the stick view makes it lay out and draw again at the new position. Each
	 * step has its own try so one failure does not skip the rest.
	 */
	private void draw() {
		try {
			mLayout.removeView(drawBackground);
		} catch (Exception e) {
			Logger.INSTANCE.e(TAG, "draw removeView drawBackground", e);
		}
		try {
			mLayout.removeView(draw);
		} catch (Exception e) {
			Logger.INSTANCE.e(TAG, "draw removeView draw", e);
		}
		try {
			mLayout.addView(draw);
		} catch (Exception e) {
			Logger.INSTANCE.e(TAG, "draw addView draw", e);
		}
	}

	/**
	 * Restores the idle look once the stick is released.
	 */
	private void removeDraw() {
		try {
			mLayout.removeView(draw);
		} catch (Exception e) {
			Logger.INSTANCE.e(TAG, "removeDraw removeView draw", e);
		}
		try {
			mLayout.addView(drawBackground);
		} catch (Exception e) {
			Logger.INSTANCE.e(TAG, "removeDraw addView drawBackground", e);
		}
	}

	public void drawBackground() {
		try {
			mLayout.addView(drawBackground);
			Logger.INSTANCE.d(TAG, "drawBackground");
		} catch (Exception e) {
			Logger.INSTANCE.e(TAG, "removeDraw addView drawBackground", e);
		}
		// Dispatches a synthetic down event at (20,20) into the layout right after showing the
		// background.
		mLayout.dispatchTouchEvent(MotionEvent.obtain(200, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 20, 20, 1));
	}

	public void setDirectionnal(boolean directionnal) {
		isDirectionnal = directionnal;
	}

	/**
	 * Has effect only if called before the first drawStick, since maxDistanceSend is computed once
	 * there.
	 */
	public void setJoystickSensibility(int joystickSensibility) {
		this.joystickSensibility = joystickSensibility;
	}

	/**
	 * Marks the four diagonal quarter points; on a 400 by 400 layout these are (100,100),
	 * (100,300), (300,300) and (300,100).
	 */
	private void DrawPoint(Canvas canvas, Paint paint) {
		canvas.drawPoint(maxDistanceWidth / 2, maxDistanceHeight / 2, paint);
		canvas.drawPoint(maxDistanceWidth / 2, maxDistanceHeight + (maxDistanceHeight / 2), paint);
		canvas.drawPoint(maxDistanceWidth + (maxDistanceWidth / 2), maxDistanceHeight + (maxDistanceHeight / 2), paint);
		canvas.drawPoint(maxDistanceWidth + (maxDistanceWidth / 2), (maxDistanceHeight / 2), paint);
	}

	/**
	 * Draws chevrons at 7/8 and 1/8 of each axis, e.g. (350,200) on the right and (50,200) on the
	 * left.
	 */
	private void drawArrow(Canvas canvas, Paint paint) {
		fillArrow(paint, canvas, maxDistanceWidth, maxDistanceHeight, maxDistanceWidth * 2 - (maxDistanceWidth / 4), maxDistanceHeight);
		fillArrow(paint, canvas, maxDistanceWidth, maxDistanceHeight, maxDistanceWidth / 4, maxDistanceHeight);
		fillArrow(paint, canvas, maxDistanceWidth, maxDistanceHeight, maxDistanceWidth, maxDistanceHeight * 2 - (maxDistanceHeight / 4));
		fillArrow(paint, canvas, maxDistanceWidth, maxDistanceHeight, maxDistanceWidth, maxDistanceHeight / 4);
	}

	/**
	 * Builds an L of two 20-pixel segments meeting at (x,y), then rotates it about that tip by the
	 * direction from the origin plus 45 degrees. For the right arrow the angle is 45, turning the
	 * left arm to up-left and the lower arm to down-left, so the tip points right.
	 */
	private void fillArrow(Paint paint, Canvas canvas, float originX, float originY, float x, float y) {

		paint.setStyle(Paint.Style.STROKE);
		float arrowSize = 20;

		float[] test1 = new float[] { x - arrowSize, y, x, y };
		float[] test2 = new float[] { x, y, x, y + arrowSize };

		Matrix mtx = new Matrix();

		float angle = (float) (Math.atan2(y - originY, x - originX) * 180 / Math.PI + 45);

		mtx.setRotate(angle, x, y);
		mtx.mapPoints(test1);
		mtx.mapPoints(test2);

		canvas.drawLine(test1[0], test1[1], test1[2], test1[3], paint);
		canvas.drawLine(test2[0], test2[1], test2[2], test2[3], paint);
	}

	/**
	 * Active-stick view: pad, line from the centre to the stick, the stick itself, and a glow arc
	 * on the rim.
	 */
	private class DrawCanvas extends View {

		private float posX, posY;
		private Paint paintBackground, paintCenter, paintArrow, paintLine, paintArrowPoint, paintBorder;
		private RectF oval;

		private DrawCanvas(Context mContext) {
			super(mContext);
			paintBackground = new Paint();
			paintBackground.setStyle(Paint.Style.FILL);
			paintBackground.setAntiAlias(true);
			paintBackground.setDither(true);
			paintBackground.setColor(mContext.getResources().getColor(backgroundColor));

			paintBorder = new Paint();
			paintBorder.setStyle(Paint.Style.STROKE);
			paintBorder.setAntiAlias(true);
			paintBorder.setDither(true);
			paintBorder.setColor(mContext.getResources().getColor(pathColor));
			paintBorder.setStrokeWidth(4);

			paintLine = new Paint();
			paintLine.setAntiAlias(true);
			paintLine.setDither(true);
			paintLine.setColor(mContext.getResources().getColor(pathColor));
			paintLine.setStyle(Paint.Style.STROKE);
			paintLine.setStrokeJoin(Paint.Join.ROUND);
			paintLine.setStrokeCap(Paint.Cap.ROUND);
			paintLine.setStrokeWidth(8);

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
			paintArrow.setStrokeWidth(4);

			paintArrowPoint = new Paint();
			paintArrowPoint.setStyle(Paint.Style.STROKE);
			paintArrowPoint.setAntiAlias(true);
			paintArrowPoint.setDither(true);
			paintArrowPoint.setColor(mContext.getResources().getColor(pathColor));
			paintArrowPoint.setStrokeWidth(4);
			paintArrowPoint.setAlpha(100);

		}

		@Override
		public void onDraw(Canvas canvas) {
			// The arc rectangle is built once, as a square about the centre with half side
			// maxDistance plus OFFSET_ARC; for 400 by 400 that is 20 to 380 on both axes.
			if (oval == null) {
				oval = new RectF();
				oval.set(
						((mLayout.getLayoutParams().width) - maxDistance * 2) / 2 - OFFSET_ARC, (mLayout.getLayoutParams().height - maxDistance * 2) / 2 - OFFSET_ARC,
						((mLayout.getLayoutParams().width - maxDistance * 2) / 2) + maxDistance * 2 + OFFSET_ARC, ((mLayout.getLayoutParams().height - maxDistance * 2) / 2)
								+ maxDistance * 2 + OFFSET_ARC);
			}

			canvas.drawCircle(maxDistanceWidth, maxDistanceHeight, maxDistance, paintBackground);
			canvas.drawCircle(maxDistanceWidth, maxDistanceHeight, maxDistance, paintBorder);
			canvas.drawCircle(maxDistanceWidth, maxDistanceHeight, 10, paintBorder);
			drawArrow(canvas, paintArrowPoint);
			DrawPoint(canvas, paintArrowPoint);
			canvas.drawLine(maxDistanceWidth, maxDistanceHeight, posX, posY, paintLine);
			canvas.drawCircle(posX, posY, stickSize, paintCenter);

			//user glow

			int alpha = 0;
			float startAngle = 0.f;
			int sweepAngle = 0;
			// alpha only acts as a flag saying whether an arc is drawn.
			if (distance >= minDistance) {
				// Directional mode always shows a 45-degree sector centred on the snapped
				// direction, or no arc for centre or none.
				if (isDirectionnal) {
					alpha = 1;
					int dir = get8Direction();
					Integer relAngle = getRelativeAngleFrom(dir);
					if (relAngle != null) {
						startAngle = relAngle;
					} else {
						alpha = 0;
					}
					sweepAngle = SWEEP_ANGLE_DIRECTIONNAL;
				} else {

					if (distance >= maxDistanceSend) {
						sweepAngle = SWEEP_ANGLE_MAX;
					} else {
						// Analog sweep grows linearly from the dead zone to maxDistanceSend; e.g.
						// distance 104 with limits 33 and 175 gives (71/142)*30 = 15 degrees.
						sweepAngle = (int) (((distance - minDistance) / (maxDistanceSend - minDistance)) * SWEEP_ANGLE_MAX);
					}
					alpha = 1;
					startAngle = (float) Math.toDegrees(angle);
				}
			}
			if (alpha != 0) {
				// Centres the arc on startAngle; sweepAngle/2 is integer division, so 15 gives a
				// start 7 degrees back.
				canvas.drawArc(oval, startAngle - sweepAngle / 2, sweepAngle, false, paintArrow);
			}
		}

		private void position ( float x, float y){
			posX = x;
			posY = y;
		}
	}

	/**
	 * Idle view: same pad and markings with the stick drawn at the centre and no line or glow.
	 */
	private class DrawCanvasBackground extends View {

		private Paint paintBackground, paintCenter, paintArrowPoint, paintBorder;

		private DrawCanvasBackground(Context mContext) {
			super(mContext);
			paintBackground = new Paint();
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
			paintBorder.setStrokeWidth(4);

			paintArrowPoint = new Paint();
			paintArrowPoint.setStyle(Paint.Style.STROKE);
			paintArrowPoint.setAntiAlias(true);
			paintArrowPoint.setDither(true);
			paintArrowPoint.setColor(mContext.getResources().getColor(pathColor));
			paintArrowPoint.setStrokeWidth(4);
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
}
