/*
 * OpenGL surface that hosts a SceneRenderer and feeds it input. Touch position, a touching flag
 * and scaled accelerometer readings are written to static arrays that other code can read, then
 * each touch event is forwarded to the renderer; pause and resume are passed on to it too.
 */
package com.dorvizo.core.render;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;

public class ForceView extends GLSurfaceView implements SensorEventListener {

	/**
	 * Overwritten on every touch event with the latest pointer position in view pixels.
	 */
	public static int[] touchPosition = new int[2];
	public static float[] gravity = new float[]{0.0f, 0.0f};
	public static float[] acceleration = new float[]{0.0f, 0.0f};
	private SceneRenderer renderer;
	protected static boolean touching = false;


	public int getBallCount() {
		return renderer.getForceCount();
	}

	public SceneRenderer getRenderer() {
		return renderer;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onPause() {
		super.onPause();
		renderer.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		renderer.resume();
	}


	public void onSensorChanged(SensorEvent event) {
		// Readings are scaled by 0.001, so 9.81 becomes 0.00981.
		acceleration[0] = 0.001f * event.values[0];
		acceleration[1] = 0.001f * event.values[1];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		touchPosition[0] = (int) event.getX();
		touchPosition[1] = (int) event.getY();

		// Only down and up change the flag; move and cancel leave it as it was.
		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				touching = true;
				break;

			case MotionEvent.ACTION_UP:
				touching = false;
				break;

			default:
				break;
		}

		renderer.dispatchTouch(event);

		// Returning true claims the gesture, so later move and up events keep arriving here.
		return true;
	}

	public void setHandler(Handler handler) {
		renderer.setHandler(handler);
	}

	public ForceView(Context context) {
		super(context);
		// The renderer must exist before setRenderer and before any pause, resume or touch call
		// reaches it.
		renderer = new SceneRenderer(context);
		setRenderer(renderer);
	}

}
