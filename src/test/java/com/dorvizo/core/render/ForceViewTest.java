/*
 * Robolectric tests of ForceView inside ForceViewExampleActivity. Setup builds the activity and
 * hands the view's renderer a GL object and a surface of the screen's size, as GLSurfaceView's
 * thread would. touch sends one MotionEvent, idles the main looper so the handler's messages
 * arrive, and turns them into what:obj strings for comparison. The tests cover adding, dragging,
 * deleting and editing balls, the fifteen-ball cap and its vibration, pausing, and the scaling of
 * accelerometer readings.
 */
package com.dorvizo.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.ScreenConfig.TouchMode;
import com.dorvizo.core.sprite.ShapeBall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.StandInGpu;

@RunWith(RobolectricTestRunner.class)
public class ForceViewTest {

	private ForceViewExampleActivity activity;
	private ForceView view;
	private int width, height;

	@Before
	public void placeView() {
		// setup runs the activity up to resumed, so onCreate has already set ScreenConfig's size
		// and the view's handler.
		activity = Robolectric.buildActivity(ForceViewExampleActivity.class).setup().get();
		view = activity.forceView;
		width = ScreenConfig.screenWidth;
		height = ScreenConfig.screenHeight;
		// GLSurfaceView's own GL thread would hand the renderer its surface.
		view.getRenderer().onSurfaceCreated(StandInGpu.GL, null);
		view.getRenderer().onSurfaceChanged(StandInGpu.GL, width, height);
	}

	/** Touches the view and returns the handler's messages as what:obj. */
	private List<String> touch(int action, int x, int y) {
		activity.messages.clear();
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		// The handler runs on the main looper, so its messages are delivered only once that looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<>();
		for (Message message : activity.messages)
			messages.add(message.what + (message.obj instanceof ShapeBall ? ":ball" : message.obj == null ? "" : ":" + message.obj));
		return messages;
	}

	private ShapeBall onlyBall() {
		List<ShapeBall> balls = SceneProbe.balls((ParticleScene) view.getRenderer().forceLayer);
		assertEquals(1, balls.size());
		return balls.get(0);
	}

	@Test
	public void touchesAddDragDeleteAndReportBalls() {
		int button = ScreenConfig.buttonSize;
		assertEquals(Arrays.asList("0:true", "4"), touch(MotionEvent.ACTION_DOWN, 100, 100));
		assertEquals(1, view.getBallCount());
		assertEquals(Arrays.asList("3:" + TouchMode.FREE), touch(MotionEvent.ACTION_MOVE, 120, 130));
		assertEquals(120, onlyBall().getX(), 0f);
		// Dragging into the bottom right corner switches to DELETE and holds the ball at width -
		// button / 2; e.g. width 480 and button 64 give x 448.
		assertEquals(Arrays.asList("3:" + TouchMode.DELETE), touch(MotionEvent.ACTION_MOVE, width - 5, height - 5));
		assertEquals(width - button / 2, onlyBall().getX(), 0f);
		assertEquals(Arrays.asList("1", "0:false"), touch(MotionEvent.ACTION_UP, width - 5, height - 5));
		assertEquals(0, view.getBallCount());

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		ShapeBall ball = onlyBall();
		// The bottom left corner switches to EDIT; releasing there sends 2 carrying the ball
		// object itself, and the ball stays in the scene.
		assertEquals(Arrays.asList("3:" + TouchMode.EDIT), touch(MotionEvent.ACTION_MOVE, 5, height - 5));
		assertEquals(Arrays.asList("2:ball", "0:false"), touch(MotionEvent.ACTION_UP, 5, height - 5));
		assertSame(ball, activity.messages.get(0).obj);
		assertEquals(1, view.getBallCount());

		// a touch on a ball picks it up instead of adding one
		assertEquals(Arrays.asList("0:true"), touch(MotionEvent.ACTION_DOWN, button / 2, height - button / 2));
		assertEquals(Arrays.asList("3:" + TouchMode.FREE), touch(MotionEvent.ACTION_MOVE, 200, 200));
		assertEquals(200, ball.getX(), 0f);
		assertEquals(1, view.getBallCount());
	}

	@Test
	public void fifteenBallsAtMostAndTheNextTouchVibrates() {
		for (int i = 0; i < 16; i++) {
			// The downs fill a grid four wide, 60 px apart from 40; e.g. i 5 lands at 100,100 and
			// i 15 at 220,220.
			List<String> messages = touch(MotionEvent.ACTION_DOWN, 40 + 60 * (i % 4), 40 + 60 * (i / 4));
			assertEquals(i < 15 ? Arrays.asList("0:true", "4") : Arrays.asList("0:true"), messages);
			touch(MotionEvent.ACTION_UP, 40 + 60 * (i % 4), 40 + 60 * (i / 4));
		}
		assertEquals(15, view.getBallCount());
		// The vibrator must have been run for 200 ms during the loop, by the refused sixteenth
		// down.
		assertEquals(200, ((ShadowVibrator) shadowOf(activity.getSystemService(android.os.Vibrator.class))).getMilliseconds());
	}

	@Test
	public void pauseHoldsTheSceneAndResumeMovesItOn() {
		SceneRenderer renderer = view.getRenderer();
		view.onPause();
		ShapeBall.glowAmount = 0f;
		renderer.onDrawFrame(StandInGpu.GL);
		renderer.onDrawFrame(StandInGpu.GL);
		// While paused, frames must leave the static glowAmount where the test set it.
		assertEquals(0f, ShapeBall.glowAmount, 0f);
		view.onResume();
		renderer.onDrawFrame(StandInGpu.GL);
		renderer.onDrawFrame(StandInGpu.GL);
		assertEquals(0.03f, ShapeBall.glowAmount, 0.001f);
	}

	@Test
	public void tiltIsKeptScaledDown() {
		view.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 9.81f, -2f, 0f }).build());
		// Each value is kept divided by 1000: 9.81 becomes 0.00981 and -2 becomes -0.002.
		assertEquals(0.00981f, ForceView.acceleration[0], 1e-6f);
		assertEquals(-0.002f, ForceView.acceleration[1], 1e-6f);
	}
}
