package com.dorvizo.core.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;

import com.dorvizo.core.R;
import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.sprite.TrailParticle;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the active scene in screen pixels on the atlas texture, and ticks it with the time each
 * frame took. The force layer is the particle scene that touches and the handler reach.
 */
public class SceneRenderer implements GLSurfaceView.Renderer {

	/** Milliseconds to wait after each frame. */
	public static long frameDelay = 16;
	public static boolean backgroundEnabled = false;
	/** Multiplies the elapsed time of each tick. */
	public static float timeScale = 1f;

	protected Scene forceLayer;
	protected Scene activeLayer;

	private final Context context;
	private final TextureAtlas textures = TextureAtlas.getInstance();
	private final FloatBuffer screenQuad = BufferUtil.createEmptyBuffer();
	private final FloatBuffer wholeTexture = BufferUtil.toFloatBuffer(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });
	private int atlasTexture, backgroundTexture;
	/** The background bitmap whose texture is loaded in this GL context, null for none. */
	private Bitmap loadedBackground;
	/** Whether the saved file has been looked for; a later save reaches the atlas directly. */
	private boolean backgroundFileRead;
	private long lastFrame;

	public SceneRenderer(Context context) {
		this.context = context;
		forceLayer = new ParticleScene();
		activeLayer = forceLayer;

		checkLayers();
	}

	/** Starts the active layer once the layers are in place. */
	protected void checkLayers() {
		activeLayer.running = true;
	}

	public int getForceCount() {
		return ((ParticleScene) forceLayer).balls.size();
	}

	public void setHandler(Handler handler) {
		((ParticleScene) forceLayer).setHandler(handler);
	}

	public void dispatchTouch(MotionEvent event) {
		activeLayer.onTouch(event);
	}

	public void pause() {
		activeLayer.running = false;
	}

	/** The time spent paused is not ticked. */
	public void resume() {
		lastFrame = 0;
		activeLayer.running = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		// Bitmap pixels come premultiplied by their alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		Bitmap atlas = TextureAtlas.loadBitmap(context, R.drawable.tex_atlas);
		atlasTexture = loadTexture(gl, atlas);
		atlas.recycle();
		// A new context holds no background texture yet.
		loadedBackground = null;

		float half = TrailParticle.size / 2f;
		BufferUtil.fillQuad(textures.quadVertices, -half, -half, half, half);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// One unit is one pixel, with y growing downwards as in touch events.
		gl.glOrthof(0, width, height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		ScreenConfig.fieldRight = width;
		ScreenConfig.fieldBottom = height;
		BufferUtil.fillQuad(screenQuad, 0, 0, width, height);
		activeLayer.updateBounds();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now = System.currentTimeMillis();
		long elapsed = lastFrame == 0 ? 0 : now - lastFrame;
		lastFrame = now;

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (backgroundEnabled)
			drawBackground(gl);
		if (activeLayer.running)
			activeLayer.tick((long) (elapsed * timeScale));
		activeLayer.draw(gl);

		try {
			Thread.sleep(frameDelay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The saved background, read from its file once when the atlas holds none. */
	private void drawBackground(GL10 gl) {
		Bitmap background = textures.getBitmap();
		if (background == null) {
			if (backgroundFileRead)
				return;
			backgroundFileRead = true;
			background = BitmapFactory.decodeFile(ScreenConfig.getFilesImageFile(context).getPath());
			// nothing saved yet
			if (background == null)
				return;
			textures.setBitmap(background);
		}
		if (background != loadedBackground) {
			if (loadedBackground != null)
				gl.glDeleteTextures(1, new int[] { backgroundTexture }, 0);
			backgroundTexture = loadTexture(gl, background);
			loadedBackground = background;
		}
		gl.glColor4f(1f, 1f, 1f, 1f);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, backgroundTexture);
		BufferUtil.drawQuad(gl, screenQuad, wholeTexture);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, atlasTexture);
	}

	private static int loadTexture(GL10 gl, Bitmap bitmap) {
		int[] name = new int[1];
		gl.glGenTextures(1, name, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, name[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
		bitmap.copyPixelsToBuffer(pixels);
		((Buffer) pixels).position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, pixels);
		return name[0];
	}
}
