/*
 * Draws a ring shaded by a sweep gradient around a center circle filled with the current color,
 * and turns touches into picks. A touch outside the center circle recolors the center from the
 * touch angle, using colorAt on the same color stops as the ring. A touch that starts in the
 * center draws a halo, and reports the center color to the listener if it is also released there.
 * Hit tests use the center saved by the last onDraw.
 */
package com.dorvizo.core.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	// States
	private boolean trackingCenter;
	private boolean touchStartedInside;
	private boolean enabled;

	// Display
	private Paint ringPaint;
	private Paint selectedColorPaint;
	private int centerX = 100;
	private int centerY = 100;
	private int width;
	private int height;
	private int radius = 32;
	private int[] gradientColors;

	// Listeners
	private ColorPickerDialog.OnColorChangeListener listener;

	public ColorPickerView(Context context) {
		super(context);
		initPaints(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaints(context);
	}

	/**
	 * Linear blend rounded to the nearest int: from 0 to 255 at 0.5 gives 0 + round(127.5) = 128.
	 */
	private int interpolate(int minValue, int maxValue, float argument) {
		int valueDifference = maxValue - minValue;
		return minValue + Math.round(argument * valueDifference);
	}

	/**
	 * Treats scale as evenly spaced stops and blends each ARGB channel between the two stops
	 * around argument. With the seven ring colors, 0.25 gives intervalV 1.5, so stops 1 and 2 are
	 * mixed half and half. Clamping the ends keeps interval + 1 inside the array.
	 */
	private int colorAt(int[] scale, float argument) {
		if (argument <= 0) {
			return scale[0];
		} else if (argument >= 1) {
			return scale[scale.length - 1];
		}

		float intervalV = argument * (scale.length - 1);
		int interval = (int) intervalV;
		float subArgument = intervalV - interval;

		int ia1 = scale[interval];
		int ia2 = scale[interval + 1];

		int alpha = interpolate(Color.alpha(ia1), Color.alpha(ia2), subArgument);
		int red = interpolate(Color.red(ia1), Color.red(ia2), subArgument);
		int green = interpolate(Color.green(ia1), Color.green(ia2),
				subArgument);
		int blue = interpolate(Color.blue(ia1), Color.blue(ia2), subArgument);

		return Color.argb(alpha, red, green, blue);
	}

	private void initPaints(Context context) {
		// The colors to be used in the ring
		gradientColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
				0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

		// The shader
		SweepGradient shader = new SweepGradient(0, 0, gradientColors, null);

		// The paint for the ring
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setShader(shader);
		ringPaint.setStyle(Paint.Style.STROKE);
		// Ring thickness and center radius are both 32 dp in pixels, so at density 2 each is 64
		// px.
		ringPaint.setStrokeWidth(32 * context.getResources().getDisplayMetrics().density);

		// The paint for the center circle
		selectedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedColorPaint.setStrokeWidth(5);

		radius = (int) (32 * context.getResources().getDisplayMetrics().density);
		enabled = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		width = getWidth();
		height = getHeight();
		centerX = width / 2;
		centerY = height / 2;

		// The radius depends on the width only: for width 400 and a 64 px stroke, r = 200 - 32 -
		// 25 = 143.
		float r = centerX - ringPaint.getStrokeWidth() * 0.5f - 25;

		canvas.translate(centerX, centerY);

		RectF oval = new RectF(-r, -r, r, r);
		canvas.drawOval(oval, ringPaint);
		if (enabled) {
			selectedColorPaint.setStyle(Paint.Style.FILL);
			selectedColorPaint.setAlpha(255);
		} else {
			selectedColorPaint.setStyle(Paint.Style.STROKE);
			selectedColorPaint.setAlpha(127);
		}
		canvas.drawCircle(0, 0, radius * 0.95f, selectedColorPaint);

		// setAlpha changes the alpha of the paint color, so the color is saved first and restored
		// after the halo is drawn just outside the center circle.
		if (trackingCenter) {
			int color = selectedColorPaint.getColor();
			selectedColorPaint.setStyle(Paint.Style.STROKE);

			selectedColorPaint.setAlpha(enabled ? 255 : 127);
			canvas.drawCircle(0, 0, radius + selectedColorPaint.getStrokeWidth(), selectedColorPaint);
			selectedColorPaint.setStyle(Paint.Style.FILL);
			selectedColorPaint.setColor(color);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch unconsumed and the center color unchanged.
		if (!enabled) {
			return false;
		}
		float x = event.getX() - centerX;
		float y = event.getY() - centerY;
		boolean inCenter = Math.sqrt(x * x + y * y) <= radius;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			trackingCenter = inCenter;
			if (inCenter) {
				touchStartedInside = true;
				break;
			}
			// a touch outside the center picks the color right away
		case MotionEvent.ACTION_MOVE:
			// A touch that began in the center redraws only when the finger crosses the circle
			// edge; other moves return without invalidating.
			if (trackingCenter) {
				if (touchStartedInside != inCenter) {
					touchStartedInside = inCenter;
				} else {
					return true;
				}
			} else {
				float angle = (float) Math.atan2(y, x);
				// need to turn angle [-PI ; PI] into unit [0, 1]
				float unit = angle / (float) (2 * Math.PI);
				// atan2 gives (-PI, PI], so unit falls in (-0.5, 0.5]; adding 1 to negatives maps,
				// for example, -PI/2 to 0.75.
				if (unit < 0) {
					unit += 1;
				}
				selectedColorPaint.setColor(colorAt(gradientColors, unit));
			}
			break;
		case MotionEvent.ACTION_UP:
			// Only a touch that began in the center can report a color; a release outside the
			// center just drops the halo.
			if (trackingCenter) {
				if (inCenter) {
					listener.onColorChanged(selectedColorPaint.getColor());
				}
				trackingCenter = false; // so we draw w/o halo
			} else {
				return true;
			}
			break;
		default:
			return true;
		}

		invalidate();
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		invalidate();

	}

	public void setInitialColor(int color) {
		selectedColorPaint.setColor(color);
	}

	public void setOnColorChangeListener(ColorPickerDialog.OnColorChangeListener listener) {
		this.listener = listener;
	}

}
