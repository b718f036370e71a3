/*
 * Base for scenes driven by the renderer: tick, touch and draw do nothing by default, and
 * subclasses must supply step and updateBounds.
 */
package com.dorvizo.core.render;

import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public abstract class Scene {

	protected boolean running = false;

	public void tick(long dt) {}

	public abstract void step();

	public void onTouch(MotionEvent event) {}

	public void draw(GL10 gl) {}

	public abstract void updateBounds();

}
