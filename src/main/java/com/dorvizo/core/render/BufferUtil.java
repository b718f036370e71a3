package com.dorvizo.core.render;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Native float buffers for GL, and quads drawn as a triangle strip of four x,y corners.
 */
public class BufferUtil {

	public static FloatBuffer toFloatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		((Buffer) buffer).position(0);
		return buffer;
	}

	/** Room for one quad: four corners of two floats. */
	public static FloatBuffer createEmptyBuffer() {
		return toFloatBuffer(new float[8]);
	}

	/** Writes the corners in strip order: left top, right top, left bottom, right bottom. */
	public static void fillQuad(FloatBuffer buffer, float left, float top, float right, float bottom) {
		((Buffer) buffer).position(0);
		buffer.put(new float[] { left, top, right, top, left, bottom, right, bottom });
		((Buffer) buffer).position(0);
	}

	public static void drawQuad(GL10 gl, FloatBuffer vertices, FloatBuffer textureCoordinates) {
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
