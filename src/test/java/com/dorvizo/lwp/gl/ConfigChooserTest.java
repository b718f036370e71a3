/*
 * sizes runs a chooser against StandInGpu's EGL, which offers three configs, and reads back the
 * red, alpha and depth bits of the config it picks. Rgb444ConfigChooser(true) gets the 565 config
 * with depth 16 rather than the one with none. ComponentSizeChooser(8, 8, 8, 0, 0, 0) gets the
 * 8888 config. A request that no config meets makes chooseConfig throw.
 */
package com.dorvizo.lwp.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.StandInGpu;

/** The stand-in offers 8888 with depth 24 and stencil 8, 565 with depth 16, and 565 alone. */
@RunWith(RobolectricTestRunner.class)
public class ConfigChooserTest {

	private static int[] sizes(EGLConfigChooser chooser) {
		EGL10 egl = StandInGpu.EGL;
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		EGLConfig config = chooser.chooseConfig(egl, display);
		int[] sizes = new int[3];
		int[] value = new int[1];
		int[] attributes = { EGL10.EGL_RED_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE };
		for (int i = 0; i < 3; i++) {
			egl.eglGetConfigAttrib(display, config, attributes[i], value);
			sizes[i] = value[0];
		}
		return sizes;
	}

	@Test
	public void picksTheClosestColoursWithEnoughDepth() {
		assertEquals("[5, 0, 16]", java.util.Arrays.toString(sizes(new BaseConfigChooser.Rgb444ConfigChooser(true))));
		assertEquals("[8, 8, 24]", java.util.Arrays.toString(sizes(new BaseConfigChooser.ComponentSizeChooser(8, 8, 8, 0, 0, 0))));
		// StandInGpu treats the sizes in a spec as minimums, and no config has 32 depth bits (the
		// most is 24), so none matches.
		assertThrows(IllegalArgumentException.class, () -> sizes(new BaseConfigChooser.ComponentSizeChooser(8, 8, 8, 8, 32, 0)));
	}
}
