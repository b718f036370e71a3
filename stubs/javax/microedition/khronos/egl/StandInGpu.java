package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Device stand-in, test class path only: EGL and OpenGL ES 1 without a GPU. EGL offers three
 * configs with their attributes, makes contexts and surfaces (refusing them, as EGL refuses a
 * window that is gone, while the window is lost), and counts swapped frames. GL takes
 * every call, draws nothing, and keeps the calls of the latest whole frame and the size of each
 * texture image it is given.
 */
public final class StandInGpu {

	/** Red, green, blue, alpha, depth and stencil bits of each config. */
	private static final int[][] CONFIGS = { { 8, 8, 8, 8, 24, 8 }, { 5, 6, 5, 0, 16, 0 }, { 5, 6, 5, 0, 0, 0 } };
	private static final int[] ATTRIBUTES = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
			EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE };

	public static final EGL10 EGL = (EGL10) Proxy.newProxyInstance(StandInGpu.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, (proxy, method, args) -> egl(method, args));
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(StandInGpu.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> gl(method, args));

	private static final EGLDisplay DISPLAY = new EGLDisplay() {
	};
	private static int frames, handles, textureNames;
	private static boolean windowLost;
	private static List<String> frame = new ArrayList<>(), lastFrame = new ArrayList<>();
	private static final List<String> textureImages = new ArrayList<>();

	private static class Config extends EGLConfig {
		final int[] sizes;

		Config(int[] sizes) {
			this.sizes = sizes;
		}

		int get(int attribute) {
			for (int i = 0; i < ATTRIBUTES.length; i++)
				if (ATTRIBUTES[i] == attribute)
					return sizes[i];
			return -1;
		}

		/** EGL reads the sizes of a spec as minimums. */
		boolean matches(int[] spec) {
			for (int i = 0; spec[i] != EGL10.EGL_NONE; i += 2)
				if (get(spec[i]) < spec[i + 1])
					return false;
			return true;
		}
	}

	private static synchronized Object egl(Method method, Object[] args) {
		switch (method.getName()) {
		case "eglGetDisplay":
			return DISPLAY;
		case "eglChooseConfig": {
			List<Config> found = new ArrayList<>();
			for (int[] sizes : CONFIGS) {
				Config config = new Config(sizes);
				if (config.matches((int[]) args[1]))
					found.add(config);
			}
			EGLConfig[] configs = (EGLConfig[]) args[2];
			int count = configs == null ? found.size() : Math.min(found.size(), (Integer) args[3]);
			for (int i = 0; configs != null && i < count; i++)
				configs[i] = found.get(i);
			((int[]) args[4])[0] = count;
			return true;
		}
		case "eglGetConfigAttrib": {
			int value = ((Config) args[1]).get((Integer) args[2]);
			((int[]) args[3])[0] = value;
			return value >= 0;
		}
		case "eglCreateContext":
			return new EGLContextImpl(++handles);
		case "eglCreateWindowSurface":
			if (windowLost)
				throw new IllegalArgumentException("the window is gone");
			return new EGLSurface() {
			};
		case "eglSwapBuffers":
			frames++;
			lastFrame = frame;
			frame = new ArrayList<>();
			return true;
		case "eglGetError":
			return EGL10.EGL_SUCCESS;
		default:
			return method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? (Object) 0 : null;
		}
	}

	private static synchronized Object gl(Method method, Object[] args) {
		StringBuilder call = new StringBuilder(method.getName()).append('(');
		for (int i = 0; args != null && i < args.length; i++)
			call.append(i == 0 ? "" : ", ").append(args[i] instanceof Number ? args[i] : "_");
		frame.add(call.append(')').toString());
		switch (method.getName()) {
		case "glGenTextures":
			for (int i = 0; i < (Integer) args[0]; i++)
				((int[]) args[1])[(Integer) args[2] + i] = ++textureNames;
			break;
		case "glTexImage2D":
			textureImages.add(args[3] + "x" + args[4]);
			break;
		}
		Class<?> type = method.getReturnType();
		return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
	}

	/** While lost, no window surface can be made. */
	public static synchronized void loseWindow(boolean lost) {
		windowLost = lost;
	}

	/** Frames swapped so far. */
	public static synchronized int frames() {
		return frames;
	}

	/** The GL calls of the latest swapped frame, as name(numbers), other arguments as _. */
	public static synchronized List<String> lastFrame() {
		return new ArrayList<>(lastFrame);
	}

	/** The width x height of every texture image given so far. */
	public static synchronized List<String> textureImages() {
		return new ArrayList<>(textureImages);
	}
}
