/*
 * Wraps the system Vibrator in one lazily built instance, made from the current application on the
 * first getInstance call; vibrate does nothing while the static enabled flag is false.
 */
package com.dorvizo.core;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Vibrator;

/**
 * Vibration feedback of the application, silent while enabled is false.
 */
public class Haptics {

	public static boolean enabled = true;
	private static Haptics instance;
	private final Vibrator vibrator;

	private Haptics(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Synchronized so that two racing first calls cannot build two instances.
	 */
	public static synchronized Haptics getInstance() {
		if (instance == null)
			instance = new Haptics(ActivityThread.currentApplication());
		return instance;
	}

	public void vibrate(long milliseconds) {
		if (enabled)
			vibrator.vibrate(milliseconds);
	}
}
