/*
 * A Particle drawn as a textured quad whose texture tile and transforms depend on the static
 * currentShape. colorMode picks between a shared default colour and a per-instance colour derived
 * from energy. Energy also sets the quad sizes and the speed of a pulse and rotation animation.
 * setEnergy rebuilds the vertex buffers and colour, and the constructor calls it so the buffers
 * are filled before the first draw. update replaces Particle.update without calling it, so the
 * ball never moves, fades, slows or bounces through that path.
 */
package com.dorvizo.core.sprite;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.dorvizo.core.IconCache.IconType;
import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.render.BufferUtil;
import com.dorvizo.core.render.TextureAtlas;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ShapeBall extends Particle {
    
    /**
     * Each buffer holds four x,y corners and is rewritten in place by updateVertices.
     */
    private final FloatBuffer shapeVertices;
    private final FloatBuffer glowVertices;
    
    public static boolean pulsing = true;
    /**
     * baseSize and defaultRadius are half-widths of the quads. initialEnergy is what the
     * constructor passes to setEnergy.
     */
    public static int baseSize = 20, defaultRadius = 26, initialEnergy = 0;
    public static float glowAmount = 0f;
    
    public static float[] defaultColor = new float[]{0f,0f,1f,1f};
    protected float[] customColor = new float[4];
    public static int colorMode = 0;
    
    public static boolean glowEnabled = true;
    
    private boolean enabled, pulseUp = true;
    private final ShapeDrawable shapeDrawable;
    private float pulseScale = 0f;
    public float energy;
    private float rotation = 0f;
    public static IconType currentShape = IconType.SPINNING;
    
    /**
     * Also shifts position from Particle's (-1,-1) by (+15*scale, -15*scale), because setEnergy
     * moves the ball on every call.
     */
    public ShapeBall() {
        this.setEnabled(false);

        this.shapeDrawable = new ShapeDrawable(new OvalShape());
        this.shapeDrawable.setFilterBitmap(false);
        shapeVertices = BufferUtil.createEmptyBuffer();
        glowVertices = BufferUtil.createEmptyBuffer();

        setEnergy(initialEnergy);
    }

    /**
     * Example: energy 400 at scale 2 gives 20 + 5*2 = 30.
     */
    private int computeSize() {
        return (int) (baseSize + (energy / 80f) * ScreenConfig.scale);
    }

    /**
     * The shape quad keeps defaultRadius unless colorMode is 1 or 3, where it grows with energy.
     * The glow quad always uses the energy-based size.
     */
    public void updateVertices() {
    	int max = defaultRadius;
    	
        if(colorMode == 1 || colorMode == 3) {
        	max = computeSize();
        }
        
        ((Buffer) shapeVertices).position(0);
        // Rewinding before put overwrites from the first float. Rewinding after put lets drawing
        // read from the first corner.
        float[] corners = new float[] {
        		-max, -max, // bottom left
                max, -max, // bottom right
                -max, max, // top left
                max, max, // top right
        };
        
        shapeVertices.put(corners);
        ((Buffer) shapeVertices).position(0);
        
        max = computeSize();
        
        ((Buffer) glowVertices).position(0);       
        
        corners = new float[] {
        		-max, -max, // bottom left
                max, -max, // bottom right
                -max, max, // top left
                max, max, // top right
        };
        
        glowVertices.put(corners);
        ((Buffer) glowVertices).position(0);

    }

    public void setDefaultColor(float r, float g, float b, float a) {
        defaultColor[0] = r;
        defaultColor[1] = g;
        defaultColor[2] = b;
        defaultColor[3] = a;
    }

    /**
     * Position shifts on every call, even for -1, which then returns with energy, vertices and
     * colour unchanged. Colour runs from green to red across 0 to 1000. Energy 0 gives (0,1,0),
     * 500 gives red 127/255 and green 128/255, and 1000 gives (1,0,0).
     */
    public void setEnergy(int energy) {	
        position[0] += 15*ScreenConfig.scale;
        position[1] -= 15*ScreenConfig.scale;
        
        if(energy == -1) {
    		return;
    	}
        
    
        this.energy = energy;
        updateVertices();
       
        int rVal = (int) (energy*255f/1000f);
        int gVal = 255 - rVal;
        customColor[0] = rVal / 255f;
        customColor[1] = gVal / 255f;
        customColor[2] = 0f;
        customColor[3] = 1f;
    
    }

    @Override
    public void update(long elapsedMs) {
        // Example: energy 700 over 16 ms gives delta 16. Rotation advances 16 degrees and the
        // pulse moves 0.016. At energy 0, nothing animates.
        float delta = (energy/700f) * elapsedMs;

        if (pulsing) {
            rotation += delta;
            pulseScale = pulseUp ? pulseScale + delta/1000f : pulseScale - delta/1000f;
            
            // The pulse bounces between -0.1 and 0.1, so pulsed shapes scale between 0.9 and 1.1.
            if (pulseScale < -0.1f) {
                pulseScale = -0.1f;
                pulseUp = true;
            }

            if (pulseScale > 0.1f) {
                pulseScale = 0.1f;
                pulseUp = false;
            }
        } else {
            pulseScale = 0f;
        }    
    }

    public void draw(GL10 gl, TextureAtlas texAtlas) {
        float[] color;
        // Modes 2 and 3 use customColor. Modes 0, 1 and any other value use the shared
        // defaultColor.
        switch(colorMode) {
        case 0:
        case 1:
        default:
        	color = defaultColor;
        	break;
        case 3:
        case 2:
        	color = customColor;
        	break;
        }
        
        gl.glColor4f(color[0], color[1], color[2], color[3]);
        
        // The outer push/pop keeps the translation and per-shape transforms from affecting later
        // drawing. The glow below is drawn inside it and so inherits the shape's scale and
        // rotation.
        gl.glPushMatrix();
            gl.glTranslatef(position[0], position[1], 0);
            switch(currentShape) {
            case CIRCLE:
            	gl.glScalef(pulseScale+1f, pulseScale+1f, 1f);
                BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile4);
            	break;
            case SPHERE:
            	gl.glScalef(pulseScale+1f, pulseScale+1f, 1f);
            	BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile3);
            	break;
            case HAZARD:
            	gl.glScalef(0.9f, 0.9f, 1f);
            	gl.glRotatef(rotation, 0f, 0f, 1f);
            	BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile10);
            	break;
            case ATOM:
            	gl.glRotatef(rotation, 0f, 0f, 1f);
            	BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile7);
            	break;
            case SPINNING:
            	// The inner core is drawn at 0.6 times its size, pulsing, in its own matrix, so
            	// the rotation after it turns only the outer tile.
            	gl.glPushMatrix();
            		gl.glScalef(0.6f, 0.6f, 1f);
            		gl.glScalef(pulseScale+1f, pulseScale+1f, 1f);
            		BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile3);
            	gl.glPopMatrix();
            	gl.glRotatef(rotation, 0f, 0f, 1f);
            	BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile6);
            	break;
            case MULTICIRCLE:
            	gl.glRotatef(rotation/2f, 0f, 0f, 1f);
            	BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile11);
            	break;
            case YINYANG:
            	gl.glScalef(0.8f, 0.8f, 1f);
            	gl.glRotatef(rotation, 0f, 0f, 1f);
            	BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile12);
            	break;
            case WORLD:
            	gl.glScalef(pulseScale+1f, pulseScale+1f, 1f);
            	gl.glRotatef(rotation/2f, 0f, 0f, 1f);
            	BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile13);
            	break;
            case STAR:
            	gl.glRotatef(rotation/2f, 0f, 0f, 1f);
            	BufferUtil.drawQuad(gl, shapeVertices, texAtlas.uvTile14);
            	break;
            }
          
            
        if(glowAmount > 0 && glowEnabled) {
        	gl.glPushMatrix();
        		// Example: glowAmount 0.3 scales the glow 3 times and sets its alpha to 0.5 times
        		// the colour's alpha. At 0.8 or more, the alpha factor is zero or negative.
        		float gs = 10f*glowAmount;
            	gl.glScalef(gs, gs, 1f);
            	gl.glColor4f(color[0], color[1], color[2], color[3]*(0.8f-glowAmount));
            	BufferUtil.drawQuad(gl, glowVertices, texAtlas.uvTile15);
            gl.glPopMatrix();
        }
        
        gl.glPopMatrix();
     
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hitTest(int x, int y) {
        int px = (int) position[0];
        int py = (int) position[1];

        // Uses a fixed square of ±defaultRadius with exclusive edges, whatever the drawn size. At
        // (100,100) with radius 26, x from 75 to 125 hits, while 74 and 126 miss.
        return !(x <= px - defaultRadius || y <= py - defaultRadius || x >= px + defaultRadius || y >= py + defaultRadius);
    }

    public boolean isEnabled() {
        return enabled;
    }

  

}
