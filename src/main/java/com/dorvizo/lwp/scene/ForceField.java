package com.dorvizo.lwp.scene;

import com.dorvizo.core.sprite.ShapeBall;

public class ForceField extends ShapeBall 
{
	// energy a field loses on every update
	public static float durationScale = 1f;
	private boolean fromTouch;

	/**
	 * 
	 * @param x
	 * @param y
	 * @param fromTouch
	 *            - whether the field is updated and drawn
	 */
	public ForceField(int x, int y, boolean fromTouch) {
		super();
		setPosition(x, y);
		// Fields start at 500 energy, which is the divisor used for alpha in ParticleScene.draw.
		energy = 500;
		
		setFromTouch(fromTouch);
	}

	/**
	 * Maps a setting code to the energy lost per step. Code 0 drains fastest (4) and code 4
	 * slowest (0.3). Unknown codes give 1.
	 */
	public static void setDurationScale(int durationCode) {
		float durationValue;
		switch (durationCode) {
		case 0:
			durationValue = 4f;
			break;
		case 1:
			durationValue = 2f;
			break;
		default:
		case 2:
			durationValue = 1f;
			break;
		case 3:
			durationValue = 0.5f;
			break;
		case 4:
			durationValue = 0.3f;
			break;
		}

		ForceField.durationScale = durationValue;
	}

	public void setFromTouch(boolean fromTouch) {
		this.fromTouch = fromTouch;
	}

	/**
	 * Returns the fromTouch flag. Only fields where it is true are updated in tick and drawn in
	 * draw.
	 */
	public boolean isFromTouch() {
		return fromTouch;
	}
}
