/*
 * Checks the pull between particle groups in TrailParticle. pullBetweenGroups sets the static
 * interaction mode and screen size, places two groups 100 px apart on one row and steps the left
 * one by 10 ms, so the sign and size of its x velocity show the pull. The second test calls
 * attract directly to check the cap and the dead zone at close range.
 */
package com.dorvizo.core.sprite;

import static org.junit.Assert.assertEquals;

import com.dorvizo.core.ScreenConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrailParticleTest {

	/** The x velocity the left one of two groups 100 px apart gets in one step. */
	private static float pullBetweenGroups(int interaction) {
		ScreenConfig.particleInteraction = interaction;
		ScreenConfig.screenWidth = 480;
		ScreenConfig.screenHeight = 800;
		TrailParticle left = new TrailParticle(), right = new TrailParticle();
		left.setPosition(100, 100);
		right.setPosition(200, 100);
		left.updateTrail(10, new ArrayList<>(Arrays.asList(left, right)));
		return left.velocity[0];
	}

	@Test
	public void interactionSetsWhetherAndWhichWayGroupsPullEachOther() {
		TrailParticle.attractionForce = 50;
		assertEquals(0f, pullBetweenGroups(0), 0f);
		// 50 / 10 / 100² px/ms² over 10 ms
		assertEquals(0.005f, pullBetweenGroups(1), 1e-6f);
		// An interaction of -1 gives the same size of pull with the sign flipped, so the groups
		// push apart.
		assertEquals(-0.005f, pullBetweenGroups(-1), 1e-6f);
	}

	@Test
	public void pullIsCappedAndNoneAtCloseRange() {
		// The cap only applies while limitAcceleration is set, so it must be switched on before
		// attract is called.
		ScreenConfig.limitAcceleration = true;
		TrailParticle group = new TrailParticle();
		group.setPosition(100, 100);
		group.attract(100, 105, 5000, 10);
		// At 5 px the pull is zero, not a very large value.
		assertEquals(0f, group.velocity[1], 0f);
		group.attract(100, 120, 5000, 10);
		// At 20 px, with the cap on, the pull comes out as 0.15 over 10 ms, which is 0.015 px/ms².
		assertEquals(0.15f, group.velocity[1], 1e-6f);
	}
}
