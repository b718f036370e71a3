package com.dorvizo.lwp.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An EGL config chooser that is given a "configuration specification" which is a list of desired EGL
 * configuration attributes. The config chooser attempts to find a configuration that matches the
 * desired configuration specification attributes as much as possible.
 */
abstract class BaseConfigChooser implements EGLConfigChooser {

	public BaseConfigChooser(int[] aConfigSpec) {
		configSpec = aConfigSpec;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		/*
		 * Get the number of EGL configurations that match the
		 * specification
		 */
		int[] num_config = new int[1];
		// First pass with a null array only counts the matches. The second pass fills an array of
		// that size.
		egl.eglChooseConfig(display, this.configSpec, null, 0, num_config);

		int numConfigs = num_config[0];

		// Throws rather than returning null when nothing matches.
		if (numConfigs <= 0) {
			throw new IllegalArgumentException("No configs match configSpec");
		}

		/* Allocate then read the array of EGL configurations */
		EGLConfig[] configs = new EGLConfig[numConfigs];
		egl.eglChooseConfig(display, this.configSpec, configs, numConfigs, num_config);
		
		/* Now return the "best" one */
		EGLConfig config = selectConfig(egl, display, configs);
		// selectConfig returns null when no config meets the depth and stencil minimums.
		if (config == null)
			throw new IllegalArgumentException("No config chosen");

		return config;
	}

	abstract EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);

	protected int[] configSpec;

	public static class Rgb444ConfigChooser extends ComponentSizeChooser {
		public Rgb444ConfigChooser(boolean withAlpha) {
			// The spec passed to eglChooseConfig requests at least 4 bits per color. Scoring then
			// targets 5/6/5. A true withAlpha requests a 16-bit depth buffer.
			super(4, 4, 4, 0, withAlpha ? 16 : 0, 0);	// initialize with 'predefined' state

			super.redSize = 5;	// adjust values that differ from initial state
			super.greenSize = 6;
			super.blueSize = 5;
		}
	}
	
	/**
	 * Choose a configuration with the r,g,b,a sizes closest to the specified ones, and
	 * at least the specified depth and stencil sizes.
	 */
	public static class ComponentSizeChooser extends BaseConfigChooser {
		
		public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
			super(new int[] { EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE, blueSize, EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize, EGL10.EGL_NONE });
			this.redSize = redSize;
			this.greenSize = greenSize;
			this.blueSize = blueSize;
			this.alphaSize = alphaSize;
			this.depthSize = depthSize;
			this.stencilSize = stencilSize;
		}

		@Override
		public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			EGLConfig result = null;
			// Ties keep the earlier config because the comparison is strict. For example, an
			// 8/8/8/8 config against a 5/6/5/0 target scores 3+2+3+8=16.
			int minDifference = 1000, currentDifference = -1;
			for (EGLConfig config : configs) {
				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				// Depth and stencil are minimums only; extra bits add nothing to the score.
				if ((d >= depthSize) && (s >= stencilSize)) {
					int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
					currentDifference = Math.abs(r - redSize) + Math.abs(g - greenSize) + Math.abs(b - blueSize) + Math.abs(a - alphaSize);
					if (currentDifference < minDifference) {
						minDifference = currentDifference;
						result = config;
					}
				}
			}
			return result;
		}

		/**
		 * mValue is reused for every query, so one chooser should serve one thread at a time. A
		 * failed query returns defaultValue.
		 */
		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}
			return defaultValue;
		}

		private final int[] mValue = new int[1];
		// Subclasses can adjust these values:
		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize;
		protected int depthSize;
		protected int stencilSize;
	}
}
