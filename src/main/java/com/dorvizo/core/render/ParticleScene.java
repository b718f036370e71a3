/*
 * Simulates and draws up to 25 particle groups with trails and up to 15 balls that pull on them,
 * and turns touches into ball creation, dragging, deletion and editing. tick moves every ball,
 * then lets each enabled ball attract each group before advancing its trail; draw renders enabled
 * balls, then each group's trail line and sprite. The groups list is the lock guarding both lists
 * for ticking, drawing and structural changes. Touch results go out as handler messages: 0 carries
 * the touching flag, 1 follows a deletion, 2 carries the ball released over the edit zone, 3 the
 * TouchMode while dragging, 4 a new ball.
 */
package com.dorvizo.core.render;

import android.os.Handler;
import android.view.MotionEvent;

import com.dorvizo.core.Haptics;
import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.sprite.ShapeBall;
import com.dorvizo.core.sprite.TrailParticle;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ParticleScene extends Scene {

	/**
	 * Capacity matches the 25-group cap enforced by addGroup and addRandomGroup.
	 */
	protected final ArrayList<TrailParticle> groups = new ArrayList<TrailParticle>(25);
	protected final ArrayList<ShapeBall> balls = new ArrayList<ShapeBall>(15);

	/**
	 * Ball being dragged; addBall also sets it, and spawnPreset relies on that.
	 */
	private ShapeBall selectedBall = null;
	private final FloatBuffer deleteZoneQuad = BufferUtil.createEmptyBuffer();
	private final FloatBuffer editZoneQuad = BufferUtil.createEmptyBuffer();
	private final TextureAtlas textures = TextureAtlas.getInstance();

	/**
	 * Static, so shared by every instance; draw sizes both from the first group's trail.
	 */
	private static FloatBuffer vertexBuffer, colorBuffer;
	private Handler handler;

	@Override
	public void step() {
	}

	public void addGroup(int x, int y) {

		// Checked outside the lock; at the cap vibrate(200) is called and nothing is added.
		if (groups.size() == 25) {
			Haptics.getInstance().vibrate(200);
			return;
		}

		TrailParticle group = new TrailParticle();
		group.setPosition(x, y);

		synchronized (groups) {
			groups.add(group);
		}
	}

	public void tick(long dt) {

		synchronized (groups) {
			// A zero or negative time scale freezes the scene and also keeps the division below
			// from running.
			if (SceneRenderer.timeScale <= 0)
				return;

			// shorten the trail as the time scale grows
			TrailParticle.trailLength = (int) (TrailParticle.baseTrailLength / SceneRenderer.timeScale);

			// Glow climbs from -1.5 to 1 and wraps; at time scale 1 a cycle takes about 167 ticks.
			ShapeBall.glowAmount += 0.015f * SceneRenderer.timeScale;
			if (ShapeBall.glowAmount >= 1) {
				ShapeBall.glowAmount = -1.5f;
			}

			int groupCount = groups.size();
			int ballCount = balls.size();

			// Balls move first, so each group is pulled toward this tick's ball positions.
			for (int j = 0; j < ballCount; j++) {
				balls.get(j).update(dt);
			}

			for (int i = 0; i < groupCount; i++) {

				TrailParticle group = groups.get(i);

				for (int j = 0; j < ballCount; j++) {
					ShapeBall ball = balls.get(j);
					if (ball.isEnabled()) {
						// Disabled balls exert no pull; their coordinates are truncated to ints.
						group.attract((int) ball.getX(), (int) ball.getY(), ball.energy, dt);
					}
				}

				group.updateTrail(dt, groups);
			}

		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onTouch(MotionEvent event) {

		float[] touchPoint = {event.getX(), event.getY()};

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				handler.sendMessage(handler.obtainMessage(0, true));

				if (selectedBall == null) {
					// No break, so when balls overlap the last hit ball in the list is selected.
					for (ShapeBall ball : balls) {
						if (ball.hitTest((int) event.getX(), (int) event.getY())) {
							selectedBall = ball;
						}
					}
				}

				// A press on empty space creates a ball there unless the 15-ball cap is hit, in
				// which case addBall returns false and nothing is selected.
				if (selectedBall == null && addBall()) {
					selectedBall.setPosition((int) event.getX(), (int) event.getY());
					selectedBall.setEnabled(true);
					handler.sendEmptyMessage(4);
				}
				break;

			case MotionEvent.ACTION_UP:
				// Deletion needs both a release in the delete zone and a selected ball; removal
				// holds the lock so it cannot overlap tick or draw.
				if (isInDeleteZone(touchPoint)) {
					if (selectedBall != null) {
						selectedBall.setEnabled(false);
						synchronized (groups) {
							balls.remove(selectedBall);
							selectedBall = null;
							handler.sendEmptyMessage(1);
						}
					}
				}
				else if (isInEditZone(touchPoint)) {
                    // selectedBall is null here if the press neither hit nor created a ball.
                    handler.sendMessage(handler.obtainMessage(2, selectedBall));
				}
				// Selection ends on every release, whatever zone it was in.
				selectedBall = null;
				handler.sendMessage(handler.obtainMessage(0, false));
				break;

			case MotionEvent.ACTION_MOVE:
				if (selectedBall != null) {
					selectedBall.setPosition((int) event.getX(), (int) event.getY());
					selectedBall.setEnabled(true);

					ScreenConfig.TouchMode mode = ScreenConfig.TouchMode.FREE;
					// snap the ball onto the delete or edit button while it is over one
					if (isInDeleteZone(touchPoint)) {
						mode = ScreenConfig.TouchMode.DELETE;
						// Centres the ball on the delete button: with screenWidth 1080 and
						// buttonSize 72 it sits at x 1044, 36 above fieldBottom.
						selectedBall.setPosition(ScreenConfig.screenWidth - ScreenConfig.buttonSize / 2, ScreenConfig.fieldBottom - ScreenConfig.buttonSize / 2);
					}
					else if (isInEditZone(touchPoint)) {
						mode = ScreenConfig.TouchMode.EDIT;
						selectedBall.setPosition(ScreenConfig.buttonSize / 2, ScreenConfig.fieldBottom - ScreenConfig.buttonSize / 2);
					}

					// Sent on every move with a selection; FREE when the pointer is outside both
					// zones.
					handler.sendMessage(handler.obtainMessage(3, mode));
				}
				break;
		}
	}

	private boolean isInDeleteZone(float[] point) {
		// Bottom-right square one button wide, measured from screenWidth; the bounds are strict,
		// so a point exactly on an edge is outside.
		return point[0] > ScreenConfig.screenWidth - ScreenConfig.buttonSize && point[1] > ScreenConfig.fieldBottom - ScreenConfig.buttonSize;
	}

	private boolean isInEditZone(float[] point) {
		// Bottom-left square mirroring the delete zone.
		return point[0] < ScreenConfig.buttonSize && point[1] > ScreenConfig.fieldBottom - ScreenConfig.buttonSize;
	}


	@Override
	public void draw(final GL10 gl) {

		synchronized (groups) {

			int groupCount = groups.size();
			int ballCount = balls.size();

			// Balls are drawn first, so trails and group sprites are drawn after them.
			for (int i = 0; i < ballCount; i++) {
				ShapeBall ball = balls.get(i);

				if (!ball.isEnabled())
					continue;

				ball.draw(gl, textures);
			}

			gl.glColor4f(1, 1, 1, 1);

			// the trail buffers are shared by all groups and sized from the first one
			if (groupCount > 0) {
				int trailLength = groups.get(0).trailSize();

				// Two floats per trail point for positions and four color components per point;
				// each buffer is rebuilt only when the first group's trail size no longer matches.
				if (vertexBuffer == null || vertexBuffer.capacity() / 2 != trailLength)
					vertexBuffer = BufferUtil.toFloatBuffer(new float[trailLength * 2]);
				if (colorBuffer == null || colorBuffer.capacity() / 4 != trailLength)
					colorBuffer = groups.get(0).trailBuffer();
			}

			for (int i = 0; i < groupCount; i++) {

				TrailParticle group = groups.get(i);

				// Trails of 4 points or fewer are skipped; texturing is turned off for the
				// untextured line strip and restored afterwards so group.draw still gets its
				// texture.
				if (TrailParticle.trailLength > 4) {

					if (colorBuffer != null) {
						gl.glDisable(GL10.GL_TEXTURE_2D);
						gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
						gl.glVertexPointer(2, GL10.GL_FLOAT, 0, group.writeTrailPositions(vertexBuffer));
						gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
						gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, group.trailSize());
						gl.glEnable(GL10.GL_TEXTURE_2D);
						gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
					}
				}

				group.draw(gl, textures.quadVertices, textures);
			}

		}
	}

	public void updateBounds() {
		// Recomputes the two zone rectangles from the current ScreenConfig sizes, so it must run
		// after those change.
		BufferUtil.fillQuad(deleteZoneQuad, ScreenConfig.fieldRight - ScreenConfig.buttonSize, ScreenConfig.fieldBottom - ScreenConfig.buttonSize, ScreenConfig.fieldRight, ScreenConfig.fieldBottom);
		BufferUtil.fillQuad(editZoneQuad, 0, ScreenConfig.fieldBottom - ScreenConfig.buttonSize, ScreenConfig.buttonSize, ScreenConfig.fieldBottom);
	}

	public void resetBalls() {
		synchronized (groups) {
			for (ShapeBall ball : balls) {
				ball.updateVertices();
			}
		}
	}

	public void releaseBuffers() {
		synchronized (groups) {
			// Trails are cleared only when the base trail length is zero.
			if (TrailParticle.baseTrailLength == 0) {
				for (TrailParticle group : groups)
					group.clearTrail();
			}
			// Clearing the shared color buffer makes the next draw fetch it again from the first
			// group.
			colorBuffer = null;
		}
	}

	public void spawnPreset() {

		synchronized (groups) {
			// Starts from empty, so the cap checks in addBall and addGroup cannot fail here and
			// groups.get(0) and get(1) exist.
			balls.clear();
			groups.clear();
			Random generator = new Random();

			// Spacing scales with the display: scale 2 gives 220 pixels.
			int dx = (int) (110 * ScreenConfig.scale);
			switch (generator.nextInt(5)) {

				// one centred ball, a group on each side
				case 0:
					// addBall leaves the new ball in selectedBall, which is positioned through it
					// and then cleared so no ball stays selected; addBall's own synchronized block
					// re-enters the lock already held here.
					addBall();
					selectedBall.setPosition(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
					selectedBall.setEnabled(true);
					selectedBall = null;
					addGroup(ScreenConfig.screenWidth / 2 - dx, ScreenConfig.screenHeight / 2);
					groups.get(0).setVelocity(0, 0.15f);
					addGroup(ScreenConfig.screenWidth / 2 + dx, ScreenConfig.screenHeight / 2);
					groups.get(1).setVelocity(0, -0.15f);
					break;

				// a ball on each side, one centred group
				case 1:
					addBall();
					selectedBall.setPosition(ScreenConfig.screenWidth / 2 - dx, ScreenConfig.screenHeight / 2);
					selectedBall.setEnabled(true);
					addBall();
					selectedBall.setPosition(ScreenConfig.screenWidth / 2 + dx, ScreenConfig.screenHeight / 2);
					selectedBall.setEnabled(true);

					selectedBall = null;
					addGroup(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
					groups.get(0).setVelocity(0.15f, 0.3f);
					break;

				// Same layout as case 1, but the group starts with no x velocity.
				case 2:
					addBall();
					selectedBall.setPosition(ScreenConfig.screenWidth / 2 - dx, ScreenConfig.screenHeight / 2);
					selectedBall.setEnabled(true);
					addBall();
					selectedBall.setPosition(ScreenConfig.screenWidth / 2 + dx, ScreenConfig.screenHeight / 2);
					selectedBall.setEnabled(true);

					selectedBall = null;
					addGroup(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
					groups.get(0).setVelocity(0.0f, 0.3f);
					break;

				// two groups only, moving in opposite directions
				case 3:
					addGroup(ScreenConfig.screenWidth / 2 + dx / 2, ScreenConfig.screenHeight / 2);
					groups.get(0).setVelocity(0, 0.15f);
					addGroup(ScreenConfig.screenWidth / 2 - dx / 2, ScreenConfig.screenHeight / 2);
					groups.get(1).setVelocity(0, -0.15f);
					break;

				// four balls around one resting group
				case 4:
					addBall();
					selectedBall.setPosition(ScreenConfig.screenWidth / 2 - dx, ScreenConfig.screenHeight / 2);
					selectedBall.setEnabled(true);
					addBall();
					selectedBall.setPosition(ScreenConfig.screenWidth / 2 + dx, ScreenConfig.screenHeight / 2);
					selectedBall.setEnabled(true);
					addBall();
					selectedBall.setPosition(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2 + dx);
					selectedBall.setEnabled(true);
					addBall();
					selectedBall.setPosition(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2 - dx);
					selectedBall.setEnabled(true);

					selectedBall = null;
					addGroup(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
					groups.get(0).setVelocity(0.0f, 0.0f);
					break;
			}
		}
	}

	protected boolean addBall() {

		// At the 15-ball cap false is returned and selectedBall is left unchanged.
		if (balls.size() == 15) {
			Haptics.getInstance().vibrate(200);
			return false;
		}

		selectedBall = new ShapeBall();

		synchronized (groups) {
			balls.add(selectedBall);
			return true;
		}
	}

	public void addRandomGroup() {

		if (groups.size() == 25) {
			Haptics.getInstance().vibrate(200);
			return;
		}

		TrailParticle group = new TrailParticle();
		// Lands within 25 pixels of the field centre on each axis, since Math.random() * 50 - 25
		// falls in [-25, 25).
		group.setPosition((int) (ScreenConfig.screenWidth / 2 + Math.random() * 50 - 25), (int) (ScreenConfig.fieldBottom / 2 + Math.random() * 50 - 25));

		synchronized (groups) {
			groups.add(group);
		}
	}

	public void removeLastGroup() {
		synchronized (groups) {
			// An empty list is left unchanged.
			if (groups.size() > 0)
				groups.remove(groups.size() - 1);
		}
	}
}
