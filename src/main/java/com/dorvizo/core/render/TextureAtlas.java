package com.dorvizo.core.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.FloatBuffer;

/**
 * The sprite atlas drawable: a grid 8 cells wide and 4 high, cut the way IconCache cuts it. Each
 * uvTile holds the texture corners of one cell, in BufferUtil's strip order. It also keeps the
 * background bitmap that is drawn behind the scene.
 */
public class TextureAtlas {

	private static final float COLUMNS = 8f, ROWS = 4f;
	private static TextureAtlas instance;

	public final FloatBuffer uvTile9 = cell(0, 0, 1f);
	public final FloatBuffer uvTile3 = cell(0, 3, 0.5f);
	public final FloatBuffer uvTile4 = cell(0, 4, 1f);
	public final FloatBuffer uvTile6 = cell(0, 6, 1f);
	public final FloatBuffer uvTile7 = cell(0, 7, 1f);
	public final FloatBuffer uvTile10 = cell(2, 0, 1f);
	public final FloatBuffer uvTile11 = cell(2, 1, 1f);
	public final FloatBuffer uvTile12 = cell(2, 2, 1f);
	public final FloatBuffer uvTile13 = cell(2, 3, 1f);
	public final FloatBuffer uvTile14 = cell(2, 4, 1f);
	public final FloatBuffer uvTile15 = cell(2, 5, 1f);
	/** The particle sprite's corners, sized by the renderer once the scale is known. */
	public final FloatBuffer quadVertices = BufferUtil.createEmptyBuffer();

	private Bitmap bitmap;

	public static synchronized TextureAtlas getInstance() {
		if (instance == null)
			instance = new TextureAtlas();
		return instance;
	}

	/** A part of one cell from its top left corner; 0.5 is the half-size cell. */
	private static FloatBuffer cell(int row, int column, float part) {
		float left = column / COLUMNS, top = row / ROWS;
		FloatBuffer buffer = BufferUtil.createEmptyBuffer();
		BufferUtil.fillQuad(buffer, left, top, left + part / COLUMNS, top + part / ROWS);
		return buffer;
	}

	/** Decodes a drawable at its own pixel size, without density scaling. */
	public static Bitmap loadBitmap(Context context, int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
	}

	public synchronized Bitmap getBitmap() {
		return bitmap;
	}

	public synchronized void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
