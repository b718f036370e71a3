package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.StandInGpu;
import javax.microedition.khronos.opengles.GL;

/**
 * Device stand-in, test class path only: a context of StandInGpu, whose GL it hands out. EGL10's
 * static init makes one for EGL_NO_CONTEXT.
 */
public class EGLContextImpl extends EGLContext {

	final long handle;

	public EGLContextImpl(long handle) {
		this.handle = handle;
	}

	@Override
	public GL getGL() {
		return StandInGpu.GL;
	}
}
