package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Device stand-in, test class path only: the platform class reaches native EGL, which the
 * Robolectric host lacks. getEGL answers with StandInGpu's EGL.
 */
public abstract class EGLContext {

	public static EGL getEGL() {
		return StandInGpu.EGL;
	}

	public abstract GL getGL();
}
