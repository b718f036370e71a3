/*
 * Render thread that owns an EGL helper and waits on the threadManager monitor until it has a
 * window surface, a size and permission to draw. It then calls the renderer's surface-created,
 * surface-changed and draw-frame callbacks and swaps buffers. UI-side calls (setSurface,
 * onWindowResize, onPause, onDetach, onResume, requestExitAndWait) change flags under the
 * threadManager lock and wake the thread with notifyAll. The ThreadManager records the EGL context
 * owner: the EGL surface is created only after tryAcquireEglContext succeeds, and ownership is
 * given up when the surface stops or the thread ends.
 */
package com.dorvizo.lwp.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer thread that manages the rendering cycle
 */
class GLThread extends Thread {

	private final HelperOwner eglHelperOwner;
	private final EGLConfigChooser configChooser;
	private final EGLContextFactory contextFactory;
	private final EGLWindowSurfaceFactory surfaceFactory;
	private final GLWallpaperService.Renderer renderer;
	private EGLHelper eglHelper;

	GLThread(GLWallpaperService.Renderer renderer, EGLConfigChooser configChooser, EGLContextFactory contextFactory, EGLWindowSurfaceFactory surfaceFactory, HelperOwner helperOwner) {
		super();
		this.renderer = renderer;
		this.configChooser = configChooser;
		this.contextFactory = contextFactory;
		this.surfaceFactory = surfaceFactory;
		this.eglHelperOwner = helperOwner;
	}

	@Override
	public void run() {
		setName("GLThread " + getId());
		try {
			guardedRun();
		} catch (InterruptedException e) {
		} finally {
			// However guardedRun ends, this sets exitRequested and drops EGL ownership, which also
			// frees an onPause caller waiting on that flag.
			threadManager.releaseEglContextLocked(this);
		}
	}

	/**
	 * The caller must hold threadManager. hasEglSurface is cleared first, so a second call
	 * destroys nothing.
	 */
	private void stopEglSurfaceLocked() {
		if (hasEglSurface) {
			hasEglSurface = false;
			eglHelper.destroySurface();
			threadManager.releaseEglContext(this);
		}
	}

	/**
	 * Each outer pass decides what to do under the lock, then renders outside it, so calls from
	 * the UI are not blocked while a frame draws.
	 */
	private void guardedRun() throws InterruptedException {
		eglHelper = new EGLHelper(configChooser, contextFactory, surfaceFactory, eglHelperOwner);
		boolean createEglContext = true;
		boolean createEglSurface = true;
		GL10 gl = null;
		try {
			while (!shouldExit()) {
				boolean eglSurfaceAcquired;
				boolean runEvents;
				boolean sizeChanged;
				int width;
				int height;

				synchronized (threadManager) {
					eglSurfaceAcquired = false;
					while (true) {

						// if paused - destroy the surface
						// if has no surface - destroy the surface once and report it
						// if has surface but no EGL surface - acquire the EGL context
						// if exiting - leave, clean-up happens below

						if (paused) {
							stopEglSurfaceLocked();
						}

						if (!hasSurface) {
							// The first time the surface is seen as gone, the EGL surface is
							// destroyed, then surfaceReady is set and waiters are woken; onPause
							// waits for exactly this flag.
							if (!surfaceReady) {
								stopEglSurfaceLocked();
								surfaceReady = true;
								threadManager.notifyAll();
							}
						} else if (!hasEglSurface && threadManager.tryAcquireEglContext(this)) {
							hasEglSurface = true;
							eglHelper.start();
							requestRender = true;
							eglSurfaceAcquired = true;
						}

						if (exitRequested) {
							return;
						}

						// A pending request sends this pass to run queued events instead of
						// drawing, with the size left at zero.
						if (renderPending) {
							renderPending = false;
							runEvents = true;
							sizeChanged = false;
							width = 0;
							height = 0;
							break;
						}

						// The thread sleeps while it is paused, has no surface or EGL surface, has
						// no size yet, or is in when-dirty mode with no request. Any notifyAll
						// reruns all these checks.
						if (paused || !hasSurface || !hasEglSurface || this.width <= 0 || this.height <= 0
								|| !requestRender && renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
							threadManager.wait();
							continue;
						}

						sizeChanged = this.sizeChanged;
						width = this.width;
						height = this.height;
						this.sizeChanged = false;// don't pollute another iteration
						requestRender = false;
						runEvents = false;
						// The first frame after a surface returns clears surfaceReady, wakes
						// waiters and forces sizeChanged, so the GL surface is recreated.
						if (hasSurface && surfaceReady) {
							surfaceReady = false;
							threadManager.notifyAll();
							sizeChanged = true;
						}
						break;
					}
				}

				if (runEvents) {
					Runnable eglRequest;
					// Queued runnables run on this thread with no lock held, and the loop returns
					// early if an exit is requested meanwhile.
					while ((eglRequest = takeEvent()) != null) {
						eglRequest.run();
						if (shouldExit()) {
							return;
						}
					}
					continue;
				}

				// A newly acquired EGL surface needs fresh GL state, so these flags force
				// createSurface, then onSurfaceCreated, then onSurfaceChanged.
				if (eglSurfaceAcquired) {
					createEglContext = true;
					sizeChanged = true;
				}

				if (sizeChanged) {
					gl = eglHelper.createSurface(surfaceHolder);
					createEglSurface = true;
				}

				if (createEglContext) {
					renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
					createEglContext = false;
				}

				if (createEglSurface) {
					renderer.onSurfaceChanged(gl, width, height);
					createEglSurface = false;
				}

				if (width > 0 && height > 0) {
					renderer.onDrawFrame(gl);
					eglHelper.swap();
				}
			}
		} finally {
			/*
			 * clean-up everything...
			 */
			synchronized (threadManager) {
				// On exit, the EGL surface and then the helper are torn down while the lock is
				// held.
				stopEglSurfaceLocked();
				eglHelper.finish();
			}
		}
	}

	private boolean shouldExit() {
		synchronized (threadManager) {
			if (exitRequested) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Events are taken first in, first out under this object's own lock, not under threadManager.
	 */
	private Runnable takeEvent() {
		synchronized (this) {
			if (eventQueue.size() > 0) {
				return eventQueue.remove(0);
			}

			return null;
		}
	}

	// ----------------------------------------------------------------------

	private class ThreadManager {

		/**
		 * Runs as the thread ends: sets exitRequested so waiters in onPause stop, and frees
		 * ownership if this thread held it.
		 */
		public synchronized void releaseEglContextLocked(GLThread thread) {
			thread.exitRequested = true;
			if (eglOwner == thread) {
				eglOwner = null;
			}
			notifyAll();
		}

		/**
		 * Succeeds when no thread owns the context or this thread already does, so the owner can
		 * call it again and still succeed.
		 */
		public synchronized boolean tryAcquireEglContext(GLThread thread) {
			if (eglOwner == thread || eglOwner == null) {
				eglOwner = thread;
				notifyAll();
				return true;
			}
			return false;
		}

		public synchronized void releaseEglContext(GLThread thread) {
			if (eglOwner == thread) {
				eglOwner = null;
			}
			notifyAll();
		}
	}

	/**
	 * Blocks the caller until the render thread has destroyed its EGL surface and set
	 * surfaceReady, or until the thread is dead or exiting. An interrupt is recorded on the
	 * calling thread.
	 */
	public void onPause() {
		synchronized (threadManager) {
			hasSurface = false;
			threadManager.notifyAll();
			while ((!surfaceReady) && (isAlive()) && (!exitRequested)) {
				try {
					threadManager.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

		}
	}

	public void setRenderMode(int mode) {
		// Only RENDERMODE_WHEN_DIRTY (0) through RENDERMODE_CONTINUOUSLY (1) are accepted.
		if ((GLSurfaceView.RENDERMODE_WHEN_DIRTY > mode) || (mode > GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
			throw new IllegalArgumentException("renderMode");
		}
		synchronized (threadManager) {
			renderMode = mode;
			// Only a switch to continuous mode wakes the thread, since when-dirty mode draws only
			// when asked.
			if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
				threadManager.notifyAll();
			}
		}
	}

	public void onWindowResize(int w, int h) {
		synchronized (threadManager) {
			width = w;
			height = h;
			sizeChanged = true;
			threadManager.notifyAll();
		}
	}

	/**
	 * surfaceHolder is written before the lock is taken. Setting hasSurface then lets the thread
	 * build its EGL surface from it.
	 */
	public void setSurface(SurfaceHolder holder) {
		surfaceHolder = holder;
		synchronized (threadManager) {
			hasSurface = true;
			threadManager.notifyAll();
		}
	}

	/**
	 * The thread destroys its EGL surface at its next check while paused is set.
	 */
	public void onDetach() {
		synchronized (threadManager) {
			paused = true;
			threadManager.notifyAll();
		}
	}

	/**
	 * requestRender makes one frame draw after resuming, even in when-dirty mode.
	 */
	public void onResume() {
		synchronized (threadManager) {
			paused = false;
			requestRender = true;
			threadManager.notifyAll();

		}
	}

	public void requestExitAndWait() {
		// don't call this from GLThread thread or it is a guaranteed
		// deadlock!
		synchronized (threadManager) {
			exitRequested = true;
			threadManager.notifyAll();
		}
		try {
			// join returns only after guardedRun's cleanup and the finally block in run have
			// finished.
			join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

	}

	private final ThreadManager threadManager = new ThreadManager();

	private final ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();
	private boolean sizeChanged = true;

	// Once the thread is started, all accesses to the following member
	// variables are protected by the threadManager

	public boolean exitRequested = false;
	public SurfaceHolder surfaceHolder;

	private boolean hasSurface;
	/**
	 * Set once the thread has acknowledged a lost surface; onPause waits for it.
	 */
	private boolean surfaceReady;
	private boolean hasEglSurface;
	/**
	 * Never touch this without holding the threadManager lock
	 */
	private GLThread eglOwner;
	private boolean paused;
	private int width = 0;
	private int height = 0;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean requestRender = true;
	private boolean renderPending;
}
