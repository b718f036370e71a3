/*
 * Holds settings shared across the program as static fields, names the cached and permanent
 * background image files, and derives pixel sizes from a display scale factor.
 */
package com.dorvizo.core;

import android.content.Context;

import com.dorvizo.core.sprite.Particle;
import com.dorvizo.core.sprite.ShapeBall;
import com.dorvizo.core.sprite.TrailParticle;

import java.io.File;

public class ScreenConfig {

	public enum TouchMode { FREE, EDIT, DELETE };

	public static boolean limitAcceleration = true;
	public static int screenWidth;
	public static int fieldRight;
	public static int screenHeight;
	public static int fieldBottom;
	public static int screenExtension;
	public static boolean gravityEnabled;
	public static int particleInteraction;
	public static int buttonSize;
	public static int buttonSpacing;
	public static int ballRadius;
	public static int particleMode;
	public static float scale;

	public static String versionName;

	public static File getCacheImageFile(Context context) {
		return new File(context.getCacheDir(), "bg.jpg");
	}

	public static File getFilesImageFile(Context context) {
		return new File(context.getFilesDir(), "bg.jpg");
	}

	/**
	 * Example with scale 1.5: defaultRadius 36, baseSize 30, trail particle size 15, buttonSize
	 * 72, buttonSpacing 54, ballRadius 225, ticks 3.
	 */
	public static void applyScale(float newScale) {
		scale = newScale;

		ShapeBall.defaultRadius = (int) (24 * scale);
		ShapeBall.baseSize = (int) (20 * scale);
		TrailParticle.size = (int) (10 * scale);
		buttonSize = (int) (48 * scale);
		buttonSpacing = (int) (36 * scale);
		ballRadius = (int) (150 * scale);

		// Scale 0.75 gives (int) 1.5 = 1, which is raised to the floor of 2.
		Particle.ticks = (int) (2 * scale);
		if (Particle.ticks < 2)
			Particle.ticks = 2;

		// Unlike the lines above, this multiplies the current value, so calls compound: applying
		// scale 2 twice quadruples the range.
		TrailParticle.attractionRange *= scale;
	}

}
