/*
 * A point sprite with position, velocity and a 0 to 255 alpha, plus shared static helpers for
 * random values and distances. update adds gravity from ForceView when enabled, fades alpha, moves
 * the particle by velocity times elapsed milliseconds, applies friction, then pushes it back
 * inside the screen edges. attract adds an inverse-square pull toward a point. A new particle has
 * alpha 0, so update and draw skip it until reset makes it visible. The static fields are shared
 * by every instance.
 */
package com.dorvizo.core.sprite;

import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.render.BufferUtil;
import com.dorvizo.core.render.ForceView;
import com.dorvizo.core.render.TextureAtlas;

import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Particle {

    /**
     * One Random serves all particles.
     */
    private static Random random = new Random();

    public static int ticks = 0;
  
    
    protected float radius = 2f;    
    /**
     * position advances by velocity times elapsed milliseconds, so velocity is in position units
     * per millisecond.
     */
    public float[] position = new float[2];

    public float[] velocity = new float[2];

    protected float alpha;
    
    public static int boundsMargin = 200;
    
    private boolean hasFriction;
    protected boolean fading;
    public static float damping=0.98f;
    
	/**
	 * Scales fading. At 0, alpha drops by elapsedMs/5 per update: 16 ms frames lose 3.2 each, so a
	 * particle starting at 255 falls below 10 after 77 updates. At 1, alpha does not fade.
	 */
	public static float fadeRate = 0f;
    
    /**
     * nextFloat is in [0, 1), so the result lies in [low, high).
     */
    public static float randomFloat(float low, float high) {
        return random.nextFloat()*(high-low) + low;
    }

    /**
     * The root is truncated toward zero: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
     */
    public static int intDistance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2, dy = y1 - y2;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static float floatDistance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2, dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Alpha 0 keeps the particle inert and undrawn until reset.
     */
    public Particle() {
        this.position[0] = -1;
        this.position[1] = -1;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.alpha = 0;
        this.fading  =true;
    }

    public void setPosition(int x, int y) {
        this.position[0] = x;
        this.position[1] = y;
    }

    /**
     * Pull strength is (factor/10)/distance² times elapsedMs, split along the atan2 angle toward
     * (x, y). For example, factor 50, distance 100 and 16 ms give 5/10000*16 = 0.008 added to
     * speed. Points within 10 px of the particle are ignored.
     */
    public void attract(int x, int y, float factor, long elapsedMs) {
        int leastDistance = 10;
        int difX = x - (int) (this.position[0]);
        int difY = y - (int) (this.position[1]);
        factor = factor / 10;
        float distance = intDistance(x, y, (int) (this.position[0]), (int) (this.position[1]));

        if (distance < leastDistance) {
            return;
        }

        double angle = Math.atan2(difY, difX);

        float deltaVel = factor / (distance * distance) * elapsedMs;
        // Only when ScreenConfig.limitAcceleration is set and there is no friction, a single step is
        // capped at 0.15 px/ms.
        if (ScreenConfig.limitAcceleration && !hasFriction && deltaVel >= 0.15f) {
        	deltaVel = 0.15f;
        }
        this.velocity[0] += deltaVel * Math.cos(angle);
        this.velocity[1] += deltaVel * Math.sin(angle);
        
    }

    public void update(long elapsedMs) {
         
        // Faded particles are skipped entirely: no movement, friction or bouncing.
        if (alpha < 10) {
            return;
        }
        
        if(ScreenConfig.gravityEnabled) {
        	// Gravity is added once per call, not scaled by elapsedMs, and its x component is
        	// negated.
        	velocity[0] += -ForceView.gravity[0];
        	velocity[1] += ForceView.gravity[1];
            
        	if(ScreenConfig.particleMode == 1) {
        		// In particle mode 1, each axis's velocity is jittered by up to ±5% per update.
        		velocity[0] *= (1f - randomFloat(-0.05f, 0.05f));
        		velocity[1] *= (1f - randomFloat(-0.05f, 0.05f));
        	}
        	
        	if(fading) {
        		alpha -= elapsedMs*(1f-fadeRate)/5f;
        	}
        	
        } else {
        	if(fading) {
        		alpha -= elapsedMs*(1f-fadeRate)/5f;
        	}
        }
         
        // Movement uses velocity after this update's gravity and jitter, and before friction.
        position[0] += velocity[0]*elapsedMs;
        position[1] += velocity[1]*elapsedMs;
      
        // Friction is per update, not per millisecond: 0.98 with gravity, 0.99 without.
        if (hasFriction) {
        	float frict;
        	if(ScreenConfig.gravityEnabled) {
        		frict = 0.98f;
        	} else {
        		frict = 0.99f;
        	}
            velocity[0] *= frict;
            velocity[1] *= frict;
        }

        bounceWalls();
    }
    
    public void draw(GL10 gl, FloatBuffer texture, TextureAtlas texAtlas) {
        if (!isVisible()) {
            return;
        }
       
        // All four colour components get alpha/255; alpha 128 gives 0.502 for each.
        float alp = alpha/255f;
        gl.glColor4f(alp, alp, alp, alp);
        BufferUtil.drawQuad(gl, texture, texAtlas.uvTile9);
    }

    /**
     * A particle past an edge (plus screenExtension) is put back inside the screen. Its velocity on
     * that axis flips and keeps 50–80% of its speed.
     */
    protected void bounceWalls() {

        // The original coordinates are checked, but the particle is moved to the true screen edge
        // rather than the extended line. Example: height 800, extension 50, radius 2, y = 853.
        // Since 855 > 850, y becomes 798.
        float px = position[0], py = position[1];
        
        if (py + radius > ScreenConfig.screenHeight + ScreenConfig.screenExtension) {
        	position[1] = ScreenConfig.screenHeight - radius;
            velocity[1] *= -randomFloat(0.5f, 0.8f);
        }

        if (py - radius < 0 - ScreenConfig.screenExtension) {
        	position[1] = radius;
            velocity[1] *= -randomFloat(0.5f, 0.8f);
        }

        if (px + radius > ScreenConfig.screenWidth + ScreenConfig.screenExtension) {
        	position[0] = ScreenConfig.screenWidth - radius;
        	velocity[0] *= -randomFloat(0.5f, 0.8f);
        }

        if (px - radius < 0 - ScreenConfig.screenExtension) {
        	position[0] = radius;
            velocity[0] *= -randomFloat(0.5f, 0.8f);
        }
    }

    public void setVelocity(float x, float y) {
    	velocity[0] = x;
    	velocity[1] = y;
    }

    public void setHasFriction(boolean hasFriction) {
        this.hasFriction = hasFriction;
    }
   

    /**
     * Makes the particle fully visible and gives each axis a random speed in [-0.15, 0.15).
     */
    public void reset(int x, int y) {
    	position[0] = x;
    	position[1] = y;
        alpha = 255;
        velocity[0] = randomFloat(-0.15f, 0.15f);
        velocity[1] = randomFloat(-0.15f, 0.15f);
    }

    public float getX() {
        return position[0];
    }

    public float getY() {
        return position[1];
    }
    
    /**
     * A particle with alpha exactly 10 still updates but is not drawn.
     */
    public boolean isVisible() {
        return alpha > 10;
    }
}
