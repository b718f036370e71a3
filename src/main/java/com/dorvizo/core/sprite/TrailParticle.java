/*
 * A Particle that never fades and records its recent positions as a trail capped at trailLength.
 * It is pulled toward other particles within attractionRange and vibrates the device on hard wall
 * hits. updateTrail advances physics through Particle.update, appends to the trail and applies
 * attraction. writeTrailPositions and trailBuffer turn the trail into position and per-point
 * colour buffers for drawing. Every access to the trail synchronizes on the list itself. Colour
 * flags, sizes and ranges are static and shared by all instances.
 */
package com.dorvizo.core.sprite;

import android.graphics.PointF;

import com.dorvizo.core.Haptics;
import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.render.BufferUtil;
import com.dorvizo.core.render.TextureAtlas;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class TrailParticle extends Particle {

	public static final float[] trailColor = new float[]{ 1.0f, 1.0f, 1.0f, 0f };
	public static boolean coloredTrail = false, gradientTrail = false;
	
    /**
     * size is the diameter used for wall bounces. trailLength caps the stored points, and 0 stops
     * recording.
     */
    public static int size = 0, trailLength = 0;
    
    public static int baseTrailLength = 20, attractionRange = 400, attractionForce = 50;
    
    
    public final LinkedList<PointF> trail = new LinkedList<PointF>();
    /** Home-screen offset that scrolling has moved the particle by. */
    public final float[] offset = new float[2];

    /**
     * Alpha 255 with fading off means Particle.update never skips or fades this particle.
     */
    public TrailParticle() {
        alpha = 255;
        fading = false;
        clearTrail();
    }

    /**
     * Only speeds above 0.09 vibrate, for 20 + speed*20 ms, truncated; a speed of 0.5 gives 30 ms.
     */
    private void vibrateForSpeed(float speed) {
        float absSpeed = Math.abs(speed);
        if (absSpeed > 0.09f) {
        	Haptics h = Haptics.getInstance();
        	int ms = 20 + (int) (absSpeed * 20);
            h.vibrate(ms);
        }
    }

    
    /**
     * Writes x,y pairs from oldest to newest and rewinds, so the buffer needs room for
     * 2*trailSize() floats. If any exception occurs, such as overflow from a buffer that is too
     * small, it is swallowed and the buffer is returned without rewinding.
     */
    public Buffer writeTrailPositions(final FloatBuffer buffer) {
        synchronized (trail) {
            try {
                buffer.position(0);
                for (PointF pos : trail) {
                    buffer.put(pos.x);
                    buffer.put(pos.y);
                }
                buffer.position(0);
            } catch (Exception e) {
            }
            return buffer;
        }
    }

    public void clearTrail() {
        synchronized (trail) {
            trail.clear();
        }
    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        // The trail restarts from the new spot.
        clearTrail();
    }

    public void updateTrail(long elapsedMs, ArrayList<TrailParticle> particles) {
    	
        super.update(elapsedMs);
                
        if (trailLength != 0 && ScreenConfig.particleMode == 0) {
            synchronized (trail) {
                // The newest point goes at the tail and the oldest are dropped from the head, so
                // trailLength 20 keeps the last 20 positions. Points are recorded only in particle
                // mode 0.
                trail.addLast(new PointF(position[0], position[1]));

                while (trail.size() > trailLength) {
                    trail.removeFirst();
                }
            }
        }
        
        if (particles == null || ScreenConfig.particleInteraction == 0) {
            return;
        }
        
        // Pull this particle towards every other particle within range
        int count = particles.size();
        for (int i = 0; i < count; ++i) {
            TrailParticle particle = particles.get(i);
            int x = (int) particle.getX();
            int y = (int) particle.getY();
            // The particle itself is skipped, along with any whose truncated distance is
            // attractionRange or more.
            if (particle.equals(this) || intDistance(x, y, (int) position[0], (int) position[1]) >= attractionRange) {
                continue;
            }
                        
            // Example: force 50 at interaction level 2 gives 100, which attract divides to 10.
            int factor = attractionForce * ScreenConfig.particleInteraction;
            
            attract(x, y, factor, elapsedMs);
        }
    }
  
    @Override
    public void draw(GL10 gl, FloatBuffer texCoord, TextureAtlas texAtlas) {    
        gl.glPushMatrix();
        // The trail colour is set only when coloredTrail is on in mode 0. Otherwise the current GL
        // colour stays in effect, and alpha is ignored.
        if(coloredTrail && ScreenConfig.particleMode == 0) {
        	gl.glColor4f(trailColor[0], trailColor[1], trailColor[2], 1f);
        }
        gl.glTranslatef(position[0], position[1], 0);
        BufferUtil.drawQuad(gl, texCoord, texAtlas.uvTile3);
        gl.glPopMatrix();
    }

    @Override
    protected void bounceWalls() {

        float px = position[0], py = position[1];
        
        // size/2 is integer division, so size 9 uses 4. The vibration uses the speed after the
        // bounce: hitting at 0.2 and keeping 50% leaves 0.1, which is above 0.09 and vibrates for
        // 22 ms.
        if (py + size/2 > ScreenConfig.screenHeight + ScreenConfig.screenExtension) {
            position[1] = ScreenConfig.screenHeight - size/2;
            velocity[1] *= -randomFloat(0.5f, 0.8f);
            vibrateForSpeed(velocity[1]);
       
        }

        if (py - size/2 < 0 - ScreenConfig.screenExtension) {
            position[1] = size/2;
            velocity[1] *= -randomFloat(0.5f, 0.8f);
            vibrateForSpeed(velocity[1]);
        }

        if (px + size/2 > ScreenConfig.screenWidth + ScreenConfig.screenExtension) {
            position[0] = ScreenConfig.screenWidth - size/2;
            velocity[0] *= -randomFloat(0.5f, 0.8f);
            vibrateForSpeed(velocity[0]);   
        }

        if (px - size/2 < 0 - ScreenConfig.screenExtension) {
            position[0] = size/2;
            velocity[0] *= -randomFloat(0.5f, 0.8f);
            vibrateForSpeed(velocity[0]);     
        }
    }

    public int trailSize() {
        synchronized (trail) {
            return trail.size();
        }
    }

    /**
     * Builds a new buffer of 4 floats per trail point. RGB is trailColor only when coloredTrail
     * and gradientTrail are both on, otherwise white. Alpha ramps from 0 at the oldest point; four
     * points give 0, 0.25, 0.5 and 0.75. An empty trail yields an empty buffer. If an exception
     * occurs, the result may be null or left partly filled.
     */
    public FloatBuffer trailBuffer() {

        FloatBuffer colors = null;
        synchronized (trail) {
            try {
                int tSize = trail.size();
                colors = BufferUtil.toFloatBuffer(new float[tSize*4]); 
                colors.position(0);
                for (int i = 0; i < tSize; ++i) {
                	if(coloredTrail && gradientTrail) {
                    	colors.put(trailColor[0]);
                    	colors.put(trailColor[1]);
                    	colors.put(trailColor[2]);
                	} else {
                		colors.put(1f);
                		colors.put(1f);
                		colors.put(1f);
                		
                	}
                	colors.put(i / (float) tSize);
                }
                colors.position(0);
            } catch (Exception e) {
            }

            return colors;
        }

    }

}
