/*
 * Each test starts the wallpaper with the lifecycle calls Android makes and waits for its first
 * frame. It then drives visibility, commands, offsets, surface loss or preference changes, and
 * checks the result through StandInGpu's frame count, recorded GL calls and texture sizes, and
 * through SceneProbe's view of the scene. Drawing runs on the engine's own GL thread, so
 * awaitFrames and hide poll the frame count with a 10 s limit rather than trusting fixed sleeps.
 * Preferences are written with commit, and the checks follow at once, so settings must take effect
 * before commit returns.
 */
package com.dorvizo.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.dorvizo.core.IconCache;
import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.render.SceneProbe;
import com.dorvizo.core.render.SceneRenderer;
import com.dorvizo.core.render.TextureAtlas;
import com.dorvizo.core.sprite.ShapeBall;
import com.dorvizo.core.sprite.TrailParticle;
import com.dorvizo.lwp.scene.ForceField;
import com.dorvizo.lwp.scene.ParticleScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

import javax.microedition.khronos.egl.StandInGpu;

/** The wallpaper driven as Android drives it: a surface, visibility, commands, offsets. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	private DorviZoLWP service;
	private DorviZoLWP.WallpaperEngine engine;
	private SharedPreferences prefs;

	@Before
	public void startWallpaper() {
		service = Robolectric.setupService(DorviZoLWP.class);
		// These are the preferences the engine reads its settings from. Tests write to them to
		// change settings while the wallpaper runs.
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
		engine = (DorviZoLWP.WallpaperEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
		engine.onVisibilityChanged(true);
		awaitFrames(1);
	}

	@After
	public void destroyWallpaper() {
		// The first test destroys the engine itself and expects renderHost to be null afterwards,
		// so a second onDestroy is skipped.
		if (engine.renderHost != null)
			engine.onDestroy();
	}

	/**
	 * Waits until count more frames have been swapped than at the call. If the GL thread stops,
	 * the test fails after 10 s instead of hanging.
	 */
	private static void awaitFrames(int count) {
		int target = StandInGpu.frames() + count;
		long end = System.currentTimeMillis() + 10000;
		while (StandInGpu.frames() < target) {
			assertTrue("frames stopped at " + StandInGpu.frames(), System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	private ParticleScene scene() {
		return engine.renderHost.getParticleScene();
	}

	private void tap(String action, int x, int y) {
		engine.onCommand(action, x, y, 0, null, false);
	}

	/** Hides the wallpaper and waits until its GL thread has stopped drawing. */
	private void hide() {
		engine.onVisibilityChanged(false);
		long end = System.currentTimeMillis() + 10000;
		// frames starts at -1, so at least one pass runs. The loop ends once the count stays
		// unchanged across a 100 ms sleep, meaning swapping has stopped.
		for (int frames = -1; frames != StandInGpu.frames(); sleep(100)) {
			assertTrue("still drawing while hidden", System.currentTimeMillis() < end);
			frames = StandInGpu.frames();
		}
	}

	@Test
	public void animatesWhileVisiblePausesWhileHiddenAndEndsWhenDestroyed() {
		// The group is taken before waiting, so the same object is watched across hide, show and
		// destroy.
		TrailParticle group = SceneProbe.groups(scene()).get(0);
		awaitFrames(20);
		assertTrue(StandInGpu.textureImages().contains("512x256"));
		assertTrue(group.trailSize() > 10);
		// Mode 3 is GL_LINE_STRIP, the mode the trails are drawn with.
		assertTrue(StandInGpu.lastFrame().toString().contains("glDrawArrays(3, 0, "));

		hide();
		int frames = StandInGpu.frames();
		float x = group.getX();
		sleep(200);
		assertEquals(frames, StandInGpu.frames());
		// While hidden, neither the frame count nor the group's position changes, so the
		// simulation pauses along with drawing.
		assertEquals(x, group.getX(), 0f);

		engine.onVisibilityChanged(true);
		awaitFrames(5);

		engine.onDestroy();
		frames = StandInGpu.frames();
		sleep(100);
		assertEquals(frames, StandInGpu.frames());
		assertNull(engine.renderHost);
	}

	@Test
	public void aWindowThatIsGoneNeitherHangsTheSurfaceLossNorStopsTheReturn() throws Exception {
		SurfaceHolder holder = engine.getSurfaceHolder();
		// While the window is lost, eglCreateWindowSurface throws, so the surface change that
		// follows fails to make a surface.
		StandInGpu.loseWindow(true);
		try {
			engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
			sleep(200);
			// Surface loss runs on its own thread so that a hang shows up through join(5000) and
			// isAlive instead of blocking the whole test.
			Thread loss = new Thread(() -> engine.onSurfaceDestroyed(holder));
			loss.start();
			loss.join(5000);
			assertFalse("surface loss hangs", loss.isAlive());
		} finally {
			// The window is restored in finally so later tests can create surfaces even if an
			// assertion above fails.
			StandInGpu.loseWindow(false);
		}
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
		awaitFrames(5);
	}

	@Test
	public void tapAddsADrawnFieldThatFadesAndIsRemoved() {
		// Duration code 0 gives a scale of 4, which empties a field in 125 ticks of 16 ms instead
		// of 500, so the wait below stays short.
		prefs.edit().putString("ff_duration", "0").commit();
		tap("android.wallpaper.tap", 100, 200);

		List<ShapeBall> fields = SceneProbe.fields(scene());
		assertEquals(1, fields.size());
		ForceField field = (ForceField) fields.get(0);
		assertTrue(field.isFromTouch());
		awaitFrames(2);
		// A translate to the tap point shows the field is drawn where it was tapped.
		assertTrue(StandInGpu.lastFrame().contains("glTranslatef(100.0, 200.0, 0.0)"));
		assertTrue(field.energy < 500);

		long end = System.currentTimeMillis() + 10000;
		// Polls until the field has faded and been removed, then checks that a later frame no
		// longer draws at that point.
		while (!SceneProbe.fields(scene()).isEmpty()) {
			assertTrue(System.currentTimeMillis() < end);
			sleep(5);
		}
		awaitFrames(1);
		assertFalse(StandInGpu.lastFrame().contains("glTranslatef(100.0, 200.0, 0.0)"));
	}

	@Test
	public void tapInSingleFieldModeMovesTheCentreField() {
		prefs.edit().putBoolean("multiple_ff_CB", false).commit();
		List<ShapeBall> balls = SceneProbe.balls(scene());
		assertEquals(1, balls.size());
		// This is integer division, so an odd screen width is rounded down.
		assertEquals(ScreenConfig.screenWidth / 2, balls.get(0).getX(), 0f);

		tap("android.wallpaper.tap", 50, 60);
		// In single-field mode a tap moves the existing ball instead of adding a field.
		assertTrue(SceneProbe.fields(scene()).isEmpty());
		assertEquals(50, balls.get(0).getX(), 0f);
		assertEquals(60, balls.get(0).getY(), 0f);
	}

	@Test
	public void dropAddsAnUndrawnFieldThatStillPulls() {
		// With one group, get(0) is the only group the dropped field can pull.
		prefs.edit().putInt("particles_number", 1).commit();
		TrailParticle group = SceneProbe.groups(scene()).get(0);
		// The drop happens while hidden, so no step runs between the drop and the velocity check.
		hide();
		int x = (int) group.getX() + 100, y = (int) group.getY();
		tap("android.home.drop", x, y);
		assertEquals(0f, group.velocity[0], 0f);

		engine.onVisibilityChanged(true);
		awaitFrames(3);
		ForceField field = (ForceField) SceneProbe.fields(scene()).get(0);
		assertFalse(field.isFromTouch());
		assertFalse(StandInGpu.lastFrame().contains("glTranslatef(" + (float) x + ", " + (float) y + ", 0.0)"));
		// The field lies 100 px to the right of the group, so once frames run the group gains a
		// positive x velocity toward it.
		assertTrue(group.velocity[0] > 0);
	}

	@Test
	public void scrollShiftsParticlesAndFields() {
		tap("android.home.drop", 100, 100);
		// Hiding stops the steps, so after this point only the offset changes can move the group
		// and the field.
		hide();
		TrailParticle group = SceneProbe.groups(scene()).get(0);
		ShapeBall field = SceneProbe.fields(scene()).get(0);
		float x = group.getX();

		// the first offset only sets where scrolling starts
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -160, 0);
		assertEquals(x, group.getX(), 0f);
		engine.onOffsetsChanged(0.75f, 0f, 0.25f, 0f, -240, 0);
		// A step of 0.25 in the x offset moves both the group and the field 37.5 px left and
		// records -0.25 in the group's offset.
		assertEquals(x - 37.5f, group.getX(), 0.001f);
		assertEquals(-0.25f, group.offset[0], 0.001f);
		assertEquals(100 - 37.5f, field.getX(), 0.001f);
	}

	@Test
	public void settingsApplyLive() {
		// All settings are committed in one write. Each assertion below checks the value the
		// engine derived from one key, such as "8" for the shape giving STAR, particle_traces 10
		// giving a base trail length of 30, and battery_save_mode giving a frame delay of 33.
		prefs.edit().putString("ff_shape_SB", "8").putString("particles_interaction", "-1").putInt("particle_strength", 20)
				.putInt("particles_number", 5).putInt("ff_color", 0xFF0000).putBoolean("battery_save_mode", true)
				.putInt("particle_traces", 10).putBoolean("screen_extension", false).putBoolean("colored_particles_CB", true)
				.putBoolean("colored_traces_CB", true).putBoolean("drawradius_ff_CB", false).putInt("particle_color", 0x0000FF)
				.putString("ff_duration", "4").putBoolean("background_CB", true).commit();

		assertEquals(IconCache.IconType.STAR, ShapeBall.currentShape);
		assertEquals(-1, ScreenConfig.particleInteraction);
		assertEquals(100, TrailParticle.attractionForce);
		assertEquals(5, SceneProbe.groups(scene()).size());
		assertEquals(1f, ParticleScene.colorRed, 0f);
		assertEquals(0f, ParticleScene.colorGreen, 0f);
		assertEquals(33, SceneRenderer.frameDelay);
		assertEquals(30, TrailParticle.baseTrailLength);
		assertEquals(0, ScreenConfig.screenExtension);
		assertTrue(TrailParticle.coloredTrail && TrailParticle.gradientTrail);
		assertFalse(ShapeBall.glowEnabled);
		assertEquals(0f, TrailParticle.trailColor[0], 0f);
		assertEquals(1f, TrailParticle.trailColor[2], 0f);
		assertEquals(0.3f, ForceField.durationScale, 0f);
		assertTrue(SceneRenderer.backgroundEnabled);
	}

	@Test
	public void noParticleTracesReleasesTheTrails() {
		awaitFrames(5);
		// With particle_traces set to 0, every group drops its trail and the frame has no
		// line-strip draw.
		prefs.edit().putInt("particle_traces", 0).commit();
		awaitFrames(2);
		for (TrailParticle group : SceneProbe.groups(scene()))
			assertEquals(0, group.trailSize());
		assertFalse(StandInGpu.lastFrame().toString().contains("glDrawArrays(3,"));
	}

	@Test
	public void savedBackgroundIsDrawnBehindTheScene() throws Exception {
		Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(ScreenConfig.getFilesImageFile(service))) {
			image.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		awaitFrames(1);
		// Before the background is enabled, the third call of the frame is not a texture bind.
		assertFalse(StandInGpu.lastFrame().get(2).startsWith("glBindTexture"));

		// a new wallpaper process: nothing in the atlas yet, the file is read
		TextureAtlas.getInstance().setBitmap(null);
		prefs.edit().putBoolean("background_CB", true).commit();
		awaitFrames(3);
		assertTrue(StandInGpu.textureImages().contains("64x32"));
		List<String> frame = StandInGpu.lastFrame();
		// 3553 is GL_TEXTURE_2D. Mode 5 is GL_TRIANGLE_STRIP, and four vertices draw the
		// background as one quad.
		assertTrue(frame.get(2).startsWith("glBindTexture(3553, "));
		assertEquals("glDrawArrays(5, 0, 4)", frame.get(5));
	}

	@Test
	public void fieldEnergyLastsByTheDurationCode() {
		// For every code, ticks × scale comes to about 500: 125 × 4, 250 × 2, 500 × 1, 1000 × 0.5
		// and 1667 × 0.3. Code 5 falls back to a scale of 1.
		float[] scales = { 4f, 2f, 1f, 0.5f, 0.3f, 1f };
		int[] steps = { 125, 250, 500, 1000, 1667, 500 };
		for (int code = 0; code <= 5; code++) {
			ForceField.setDurationScale(code);
			assertEquals(scales[code], ForceField.durationScale, 0f);
			ParticleScene.particleCount = 0;
			ParticleScene scene = new ParticleScene();
			scene.addTapField(10, 10);
			int step = 0;
			// Ticks the scene in 16 ms steps until the field is gone, counting the ticks.
			while (!SceneProbe.fields(scene).isEmpty()) {
				scene.tick(16);
				step++;
			}
			assertEquals(steps[code], step);
		}
	}
}
