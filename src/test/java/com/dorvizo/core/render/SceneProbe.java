/*
 * Returns copies of a ParticleScene's lists for tests: groups and balls are copied while locked on
 * scene.groups, and the list in the private field dorviZo is read by reflection and copied under
 * its own lock.
 */
package com.dorvizo.core.render;

import com.dorvizo.core.sprite.ShapeBall;
import com.dorvizo.core.sprite.TrailParticle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helper: what a particle scene holds. */
public class SceneProbe {

	public static List<TrailParticle> groups(ParticleScene scene) {
		synchronized (scene.groups) {
			return new ArrayList<>(scene.groups);
		}
	}

	public static List<ShapeBall> balls(ParticleScene scene) {
		synchronized (scene.groups) {
			return new ArrayList<>(scene.balls);
		}
	}

	/** The force fields of the wallpaper's scene. */
	@SuppressWarnings("unchecked")
	public static List<ShapeBall> fields(ParticleScene scene) {
		try {
			Field fields = scene.getClass().getDeclaredField("dorviZo");
			fields.setAccessible(true);
			List<ShapeBall> list = (List<ShapeBall>) fields.get(scene);
			synchronized (list) {
				return new ArrayList<>(list);
			}
		} catch (ReflectiveOperationException e) {
			// A missing or unreadable field fails the test instead of surfacing a checked
			// exception.
			throw new AssertionError(e);
		}
	}
}
