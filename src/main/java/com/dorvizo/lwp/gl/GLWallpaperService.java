package com.dorvizo.lwp.gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines draw with OpenGL ES on a GLThread of their own.
 */
public abstract class GLWallpaperService extends WallpaperService {

	/** Called on the GL thread, as GLSurfaceView calls its renderer. */
	public interface Renderer extends GLSurfaceView.Renderer {
	}

	public class GLEngine extends Engine implements HelperOwner {

		private GLThread glThread;

		/** Starts the GL thread that draws with the renderer; call it once. */
		public void setRenderer(Renderer renderer) {
			glThread = new GLThread(renderer, new BaseConfigChooser.Rgb444ConfigChooser(true), new DefaultContextFactory(),
					new DefaultWindowSurfaceFactory(), this);
			glThread.start();
		}

		public void setRenderMode(int renderMode) {
			glThread.setRenderMode(renderMode);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible)
				glThread.onResume();
			else
				glThread.onDetach();
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			glThread.setSurface(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			glThread.onWindowResize(width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			glThread.onPause();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			glThread.requestExitAndWait();
		}
	}
}
