/*
 * Wallpaper scene that holds particle groups and a list of force fields. On each tick, every group
 * is pulled toward every field by that field's energy, every field loses ForceField.durationScale
 * energy, and fields at or below zero are removed. Fields come from launcher tap and drop
 * commands. In single-field mode a tap instead moves one centre ShapeBall kept in the inherited
 * balls list. Home-screen scrolling shifts groups and fields sideways.
 */
package com.dorvizo.lwp.scene;

import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.render.TextureAtlas;
import com.dorvizo.core.sprite.ShapeBall;
import com.dorvizo.core.sprite.TrailParticle;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

/**
 * Scene of particle groups pulled by force fields. The statics below are written by
 * DorviZoLWP.applyPreferences.
 */
public class ParticleScene extends com.dorvizo.core.render.ParticleScene 
{
	public static int particleCount;
	public static boolean singleField;
	public static float colorRed, colorGreen, colorBlue;
	
	private ShapeBall centerField;
    /**
     * -1 marks that no offset has been seen yet.
     */
    private float lastOffsetX = -1.0f;
    final private ArrayList<ForceField> dorviZo = new ArrayList<ForceField>();
    /**
     * A scratch list reused on each tick to collect expired fields, so they are removed after the
     * loop rather than during it.
     */
    final private ArrayList<ForceField> expiredFields = new ArrayList<ForceField>();
    
	final private TextureAtlas atlas = TextureAtlas.getInstance();

	public ParticleScene() 
	{
		super();
		spawnPreset();
	}
	
	public void shiftParticles(float xOffset, float xOffsetStep, int xPixelOffset) {
		// The first call only records the offset, so the difference is 0 and nothing moves.
		if(lastOffsetX == -1.0f) {
			lastOffsetX = xOffset;
		}
		
		float difference = xOffset - lastOffsetX;
		lastOffsetX = xOffset;
		
		synchronized (groups) {
			for (TrailParticle part : groups) {
				// Each unit of xOffset moves positions 150 pixels: going from offset 0.25 to 0.5
				// shifts everything 37.5 pixels left, while offset[0] moves by the raw 0.25.
				part.position[0] -= difference * 150;
				part.offset[0] -= difference;
			}
		}
		
		synchronized (dorviZo) {
			Iterator<ForceField> field = dorviZo.iterator();
			while(field.hasNext()) {
				field.next().position[0] -= difference * 150;
			}
		}
	}

	@Override
	public void tick(long dt) 
	{
		super.tick(dt);
		// The counts are read once, so a field added during this tick is first used on the next
		// one.
		int groupCount = groups.size();
		int fieldCount = dorviZo.size();
		ForceField ball;
		TrailParticle group;
		
		for (int i = 0; i < groupCount; i++) 
		{
			group = groups.get(i);
			for (int j = 0; j < fieldCount; j++) 
			{
				ball = dorviZo.get(j);
				group.attract((int) ball.getX(), (int) ball.getY(), ball.energy, dt);
			}
		}
		for (int j = 0; j < fieldCount; j++) 
		{
			ball = dorviZo.get(j);
			// Only tap fields run update, but every field loses energy. At scale 1 a new field
			// with 500 energy lasts 500 ticks; at scale 0.5 it lasts 1000.
			if(ball.isFromTouch()) {
				ball.update(dt);
			}
			ball.energy -= ForceField.durationScale;
			if (ball.energy <= 0)	expiredFields.add(ball);
		}
		if (expiredFields.size() != 0) {
			synchronized (dorviZo) {
				dorviZo.removeAll(expiredFields);
				expiredFields.clear();
			}
		}
	}

	@Override
	public void draw(GL10 gl) 
	{
		super.draw(gl);
		
		// In multi-field mode each tap field is drawn with alpha energy/500, so it fades as it
		// drains; energy 250 gives alpha 0.5.
		if( !singleField ) {
			synchronized (dorviZo) {
				for (int i = 0; i < dorviZo.size(); i++) 
				{
					ForceField ball = dorviZo.get(i);
					if ( ball == null || !ball.isFromTouch() ) continue;
					
					// maximum energy is 500 
					ball.setDefaultColor(colorRed, colorGreen, colorBlue, 1.0f * ball.energy / 500);
					ball.draw(gl, atlas);
				}
			}
		} else {
			if(centerField != null) {
				centerField.setDefaultColor(colorRed, colorGreen, colorBlue, 1.0f);
			}
		}
	}

	public void addDropField(int x, int y) {
		synchronized (dorviZo) {
			// Drop fields have isFromTouch() false. They are never updated or drawn, but they
			// still pull particles and lose energy.
			dorviZo.add(new ForceField(x, y, false));
		}
	}

	public void addTapField(int x, int y) {
		// In single-field mode a tap moves the centre field instead of adding a new one.
		if(singleField) {
			centerField.setPosition(x, y);
		} else {
			synchronized (dorviZo) {
				dorviZo.add(new ForceField(x, y, true));
			}
		}
		
	}
	
	@Override
	public void spawnPreset() 
	{
		synchronized (groups) 
		{
			// All groups are removed and particleCount new ones are placed at random, so a count
			// change rebuilds every group.
			while (groups.size() > 0) {
				removeLastGroup();
			}
			for (int i = 0; i < particleCount; i++) 
			{
				addRandomGroup();
			}
			if(singleField) {
				// a single field in the middle of the screen
				if(balls.size() == 0) {
					centerField = new ShapeBall();
					centerField.setPosition(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2);
					centerField.energy = 200f;
					centerField.setEnabled(true);
					balls.add(centerField);
				}
			} else {
				balls.clear();
				centerField = null;
			}
		}
	}
	
	@Override
	public void addRandomGroup() {
		TrailParticle group = new TrailParticle();
		// Each coordinate is uniform over the screen; for example, x lies in [0, screenWidth)
		// before truncation.
		group.setPosition((int) (Math.random() * ScreenConfig.screenWidth), (int) (Math.random() * ScreenConfig.screenHeight));
		synchronized (groups) {
			groups.add(group);
		}
	}
}
