/*
 * Drives a WallpaperEngine through the lifecycle calls Android makes, then sends a tap, a drop, a
 * hide, two offset changes and a show. After each step it prints StandInGpu's frame count and
 * every group and field that SceneProbe finds in the scene. It asserts nothing, so its output is
 * only for reading. The sleeps give the engine's GL thread time to draw between steps.
 */
package com.dorvizo.lwp;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.render.SceneProbe;
import com.dorvizo.core.sprite.ShapeBall;
import com.dorvizo.core.sprite.TrailParticle;
import com.dorvizo.lwp.scene.ForceField;
import com.dorvizo.lwp.scene.ParticleScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import javax.microedition.khronos.egl.StandInGpu;

/** Runs the wallpaper as Android does, on the stand-in GPU, and prints what each input did. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperExample {

	/**
	 * Each field is cast to ForceField to read isFromTouch, so a field of any other type would
	 * throw ClassCastException here.
	 */
	private static void print(String what, ParticleScene scene) {
		System.out.println(what + " (" + StandInGpu.frames() + " frames drawn)");
		for (TrailParticle group : SceneProbe.groups(scene))
			System.out.printf("  group at %.1f, %.1f with a trace of %d points%n", group.getX(), group.getY(), group.trailSize());
		for (ShapeBall field : SceneProbe.fields(scene))
			System.out.printf("  field at %.1f, %.1f, energy %.0f, %s%n", field.getX(), field.getY(), field.energy,
					((ForceField) field).isFromTouch() ? "drawn" : "not drawn");
	}

	@Test
	public void start() throws InterruptedException {
		// The order create, surface created, surface changed with the ScreenConfig size, then
		// visible matches what the platform does before the first frame. The scene is read only
		// after all four calls.
		DorviZoLWP service = Robolectric.setupService(DorviZoLWP.class);
		DorviZoLWP.WallpaperEngine engine = (DorviZoLWP.WallpaperEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
		engine.onVisibilityChanged(true);
		ParticleScene scene = engine.renderHost.getParticleScene();
		Thread.sleep(500);
		print("shown on a " + ScreenConfig.screenWidth + " x " + ScreenConfig.screenHeight + " surface", scene);

		// A wallpaper tap adds a field that is drawn, and a home-screen drop adds one that is not
		// drawn, which print shows as drawn or not drawn.
		engine.onCommand("android.wallpaper.tap", 100, 150, 0, null, false);
		print("tap at 100, 150", scene);
		engine.onCommand("android.home.drop", 220, 300, 0, null, false);
		print("drop at 220, 300", scene);
		engine.onVisibilityChanged(false);
		Thread.sleep(100);
		print("hidden", scene);
		// The first offset call only fixes where scrolling starts. The second, going from 0.5 to
		// 0.75 with a step of 0.25, is what moves the groups and fields.
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		engine.onOffsetsChanged(0.75f, 0f, 0.25f, 0f, 0, 0);
		print("scrolled a quarter to the right", scene);
		engine.onVisibilityChanged(true);
		Thread.sleep(3000);
		print("3 s later", scene);

		engine.onDestroy();
		// The frame count is sampled right after onDestroy. The difference 200 ms later shows
		// whether anything was still swapping frames.
		int frames = StandInGpu.frames();
		Thread.sleep(200);
		System.out.println("destroyed: " + (StandInGpu.frames() - frames) + " frames since");
	}
}
