/*
 * Must be driven in order: start gets the display, config and context; createSurface binds a
 * window surface to that context and returns its GL; swap presents each frame; destroySurface and
 * then finish release everything. start and createSurface each tear down what they replace first,
 * so calling them again does not leak an earlier context or surface.
 */
package com.dorvizo.lwp.gl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * EGL display, config, context and window surface of one GLThread, made with its chooser and
 * factories.
 */
class EGLHelper {

	/**
	 * Package-visible; start sets it and createSurface reads it, so it is null until start has
	 * run.
	 */
	EGLConfig eglConfig;

	private final EGLConfigChooser configChooser;
	private final EGLContextFactory contextFactory;
	private final EGLWindowSurfaceFactory surfaceFactory;
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLContext eglContext;
	private EGLSurface eglSurface;

	EGLHelper(EGLConfigChooser configChooser, EGLContextFactory contextFactory, EGLWindowSurfaceFactory surfaceFactory, HelperOwner owner) {
		this.configChooser = configChooser;
		this.contextFactory = contextFactory;
		this.surfaceFactory = surfaceFactory;
	}

	/** Initializes EGL and creates a context, releasing the one of an earlier start. */
	public void start() {
		finish();
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The two-int array receives the EGL major and minor version, which nothing here reads.
		egl.eglInitialize(eglDisplay, new int[2]);
		eglConfig = configChooser.chooseConfig(egl, eglDisplay);
		eglContext = contextFactory.createContext(egl, eglDisplay, eglConfig);
	}

	/** Makes a window surface for the holder current and returns the context's GL. */
	public GL10 createSurface(SurfaceHolder holder) {
		destroySurface();
		eglSurface = surfaceFactory.createSurface(egl, eglDisplay, eglConfig, holder);
		egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		return (GL10) eglContext.getGL();
	}

	public void swap() {
		egl.eglSwapBuffers(eglDisplay, eglSurface);
	}

	public void destroySurface() {
		if (eglSurface != null) {
			// The context is unbound before the surface is destroyed, so the surface is no longer
			// current when it is released.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			surfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
			eglSurface = null;
		}
	}

	public void finish() {
		if (eglContext != null) {
			contextFactory.destroyContext(egl, eglDisplay, eglContext);
			eglContext = null;
		}
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}
}
