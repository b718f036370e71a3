/*
 * Live wallpaper service that copies the saved wallpaper settings into static fields of the scene,
 * renderer and sprite classes, then builds one engine whose SceneHost does the drawing.
 * onCreateEngine records display density, version name and screen size, applies the settings, and
 * registers the engine for setting changes. Each later change runs applyPreferences again and, for
 * some keys, respawns particles or releases buffers. The engine passes launcher commands,
 * home-screen scrolling and visibility changes on to the host's particle scene or to the host
 * itself.
 */
package com.dorvizo.lwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dorvizo.core.Haptics;
import com.dorvizo.core.IconCache;
import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.render.SceneRenderer;
import com.dorvizo.core.sprite.ShapeBall;
import com.dorvizo.core.sprite.TrailParticle;
import com.dorvizo.lwp.gl.GLWallpaperService;
import com.dorvizo.lwp.gl.SceneHost;
import com.dorvizo.lwp.scene.ForceField;
import com.dorvizo.lwp.scene.ParticleScene;

public class DorviZoLWP extends GLWallpaperService {
	private WallpaperEngine engine;

	/** Reads the wallpaper settings into the static configuration of the scene. */
	public void applyPreferences() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		Haptics.enabled = false;

		ScreenConfig.gravityEnabled = false;

		// The shape is stored as a numeric string, with the sphere's code as the default; parseInt
		// throws NumberFormatException on anything else.
		ShapeBall.currentShape = IconCache.IconType.fromCode(Integer.parseInt(prefs
				.getString("ff_shape_SB", "" + IconCache.IconType.SPHERE.getCode())));

		ShapeBall.colorMode = -1;

		ShapeBall.pulsing = true;

		ScreenConfig.particleInteraction = Integer.parseInt(prefs.getString("particles_interaction", "1"));

		// The slider value times five: the default 50 gives an attraction force of 250.
		TrailParticle.attractionForce = prefs.getInt("particle_strength", 50) * 5;

		ParticleScene.particleCount = prefs.getInt("particles_number", 3);
		// The flag is the negation of the checkbox. With the default (checked), singleField is
		// false, so each touch adds its own ForceField.
		ParticleScene.singleField = !prefs.getBoolean("multiple_ff_CB", true);

		// The default 0xFF00 has red 0, green 255 and blue 0, so fields default to green (0, 1,
		// 0); the 1f factor makes each division floating point.
		int ballColor = prefs.getInt("ff_color", 0xFF00);
		ParticleScene.colorRed = 1f * Color.red(ballColor) / 255;
		ParticleScene.colorGreen = 1f * Color.green(ballColor) / 255;
		ParticleScene.colorBlue = 1f * Color.blue(ballColor) / 255;

		// Battery save picks the longer delay, 33 ms instead of 16 ms.
		SceneRenderer.frameDelay = prefs.getBoolean("battery_save_mode", false) ? 33L : 16L;

		// The default 80 gives a base trail length of 240.
		TrailParticle.baseTrailLength = 3 * prefs.getInt("particle_traces", 80);

		// With the checkbox on, which is the default, the extension is ScreenConfig.ballRadius;
		// with it off, the extension is 0.
		ScreenConfig.screenExtension = prefs.getBoolean("screen_extension", true) ? ScreenConfig.ballRadius : 0;

		TrailParticle.coloredTrail = prefs.getBoolean("colored_particles_CB", false);
		TrailParticle.gradientTrail = prefs.getBoolean("colored_traces_CB", false);

		ShapeBall.glowEnabled = prefs.getBoolean("drawradius_ff_CB", true);

		// The default -1 is 0xFFFFFFFF, so every channel is 255 and the trail color defaults to
		// white (1, 1, 1).
		int particleColor = prefs.getInt("particle_color", -1);
		TrailParticle.trailColor[0] = 1f * Color.red(particleColor) / 255;
		TrailParticle.trailColor[1] = 1f * Color.green(particleColor) / 255;
		TrailParticle.trailColor[2] = 1f * Color.blue(particleColor) / 255;

		// Code 2, the default, gives a scale of 1. Codes outside 0 to 4 fall to the same case in
		// setDurationScale.
		ForceField.setDurationScale(Integer.parseInt(prefs.getString("ff_duration", "2")));

		SceneRenderer.backgroundEnabled = prefs.getBoolean("background_CB", false);

		// On the first call, from onCreateEngine, the engine is still null, so only later calls
		// release the scene's buffers.
		if (engine != null && engine.renderHost != null && engine.renderHost.getParticleScene() != null)
			engine.renderHost.getParticleScene().releaseBuffers();
	}

	@Override
	public Engine onCreateEngine() {

		ScreenConfig.applyScale(getResources().getDisplayMetrics().density);

		try {
			// If the package is not found under this name, the version name falls back to "debug".
			ScreenConfig.versionName = getPackageManager().getPackageInfo("com.dorvizo.lwp", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ScreenConfig.versionName = "debug";
		}

		// The screen size is stored before the engine is built, because spawnPreset places random
		// groups within ScreenConfig.screenWidth and screenHeight.
		ScreenConfig.screenWidth = getResources().getDisplayMetrics().widthPixels;
		ScreenConfig.screenHeight = getResources().getDisplayMetrics().heightPixels;

		applyPreferences();

		engine = new WallpaperEngine(this);
		engine.setTouchEventsEnabled(true);
		// Once registered, every later settings change calls onSharedPreferenceChanged on this
		// engine.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.registerOnSharedPreferenceChangeListener(engine);

		return engine;
	}

	class WallpaperEngine extends GLEngine
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * The host is built from the application context when the field is initialised, which is
		 * before the constructor passes it to setRenderer.
		 */
		SceneHost renderHost = new SceneHost(DorviZoLWP.this.getApplicationContext());

		public WallpaperEngine(Context context) {
			super();

			setRenderer(renderHost);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
				boolean resultRequested) {
			// Actions are matched by substring, and "drop" is tested first, so an action that
			// contains both words adds a drop field.
			if (action.contains("drop")) {
				renderHost.getParticleScene().addDropField(x, y);
			} else if (action.contains("tap")) {
				renderHost.getParticleScene().addTapField(x, y);
			}
			return null;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Once the host is cleared, onSharedPreferenceChanged skips all scene work after the
			// engine is destroyed.
			renderHost = null;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// The scene shifts its particles before the superclass sees the new offsets.
			renderHost.getParticleScene().shiftParticles(xOffset, xOffsetStep, xPixelOffset);

			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset,
					yPixelOffset);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Settings are reapplied for every key. A change to the particle count or the
			// multiple-field checkbox respawns the preset, and a change to the trace length
			// releases the buffers.
			applyPreferences();
			if (renderHost != null) {
				if ("particles_number".equals(key)) {
					renderHost.getParticleScene().spawnPreset();
				}
				if ("multiple_ff_CB".equals(key)) {
					renderHost.getParticleScene().spawnPreset();
				}
				if ("particle_traces".equals(key)) {
					renderHost.getParticleScene().releaseBuffers();
				}
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible)
				renderHost.resume();
			else
				renderHost.pause();
			System.gc();
		}

	}
}
