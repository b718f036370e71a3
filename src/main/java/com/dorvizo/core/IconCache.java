/*
 * Cuts icons out of the texture atlas drawable, treating it as a grid of square cells each an
 * eighth of the atlas width, and keeps each cut bitmap in a map keyed by icon type. The
 * constructor loads the atlas, cuts every type into the map, then recycles the atlas, so later
 * lookups are answered from the map. Some enum constants carry an integer code so a stored number
 * can be turned back into a type.
 */
package com.dorvizo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.dorvizo.core.render.TextureAtlas;

import java.util.HashMap;

public class IconCache {

    private final Context context;
    private Bitmap atlas;
    private final HashMap<IconType, Bitmap> iconCache;
    private int iconSize;

    public enum IconType {
        CIRCLE(0), SPHERE(1), SPINNING(2), HAZARD(3), ATOM(4), MULTICIRCLE(5), YINYANG(6), WORLD(7), STAR(8),
        ICON_ATTRACT, ICON_REPULSE, ICON_NO_INTERACTION, ICON_PARTICLE_TRACE, ICON_HELP, SHOCKWAVE, SHOCKWAVE_OFF, PARTICLE;

        int code = -1;

        IconType () {
        }

        IconType (int i) {
            code = i;
        }

        /**
         * Constants declared without an argument keep code -1, so fromCode(-1) returns
         * ICON_ATTRACT, the first of them, and a code matching nothing returns null.
         */
        public static IconType fromCode(int code) {
            for (IconType iconType : IconType.values()) {
                if (iconType.getCode() == code)
                    return iconType;
            }
            return null;
        }

        public int getCode() { return code; }
    }


    public IconCache(final Context context) {
        this.context = context;
        this.iconCache = new HashMap<IconType, Bitmap>();

        // cache all icon bitmaps
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Runnable is invoked through run(), not start(), so this work happens on the
                // thread calling the constructor, which returns only after every icon is cached.
                atlas = TextureAtlas.loadBitmap(context, R.drawable.tex_atlas);
                // One eighth of the atlas width: a 1024-pixel-wide atlas gives 128-pixel cells,
                // eight per row.
                iconSize = (int) (atlas.getWidth() * 0.125f);
                for (IconType icon : IconType.values())
                    getIconBitmap(icon);
                // The loop above has already cut every type, so no later lookup needs the atlas; a
                // cache miss after this point would read from a recycled bitmap.
                atlas.recycle();
            }
        }).run();
    }

    public Bitmap getIconBitmap(IconType type) {
        // On a miss the cell is cut from the atlas, which therefore must still be loaded.
        Bitmap icon = iconCache.get(type);
        if (icon != null)
            return icon;

        // Cells default to row 0, column 3 at full size and the switch overrides these; with
        // 128-pixel cells ATOM takes column 7 and is cropped from x 896, y 0.
        int row = 0;

        // By default all icons are the same size so we can simply treat them as a grid.
        int column = 3;
        int size = iconSize;

        // Change value as necessary for each icon
        switch (type) {
            case CIRCLE:
                column = 4;
                break;
            case SPHERE:
                // SPHERE keeps row 0, column 3 but takes only the top-left quarter of that cell.
                size = iconSize / 2;
                break;
            case SPINNING:
                column = 6;
                break;
            case HAZARD:
                row = 2;
                column = 0;
                break;
            case ATOM:
                column = 7;
                break;
            case MULTICIRCLE:
                row = 2;
                column = 1;
                break;
            case YINYANG:
                row = 2;
                column = 2;
                break;
            case WORLD:
                row = 2;
                column = 3;
                break;
            case STAR:
                row = 2;
                column = 4;
                break;
            case SHOCKWAVE:
                row = 2;
                column = 5;
                break;
            case ICON_ATTRACT:
                row = 1;
                column = 0;
                break;
            case ICON_REPULSE:
                row = 1;
                column = 1;
                break;
            case ICON_NO_INTERACTION:
                // No break: ICON_NO_INTERACTION falls through and also gets column 2, ending at
                // row 1, column 2, while SHOCKWAVE_OFF stays in row 0.
                row = 1;
            case SHOCKWAVE_OFF:
                column = 2;
                break;
            case ICON_HELP:
                column = 1;
                break;
            case ICON_PARTICLE_TRACE:
            // PARTICLE has no case of its own and lands here, at row 0, column 0, the same cell as
            // ICON_PARTICLE_TRACE.
            default:
                column = 0;
                break;
        }

        // The x and y offsets step by the full cell size even when size is halved.
        icon = Bitmap.createBitmap(atlas, column * iconSize, row * iconSize, size, size);
        iconCache.put(type, icon);
        return icon;
    }

    public BitmapDrawable getIconDrawable(IconType type) {
        return new BitmapDrawable(context.getResources(), getIconBitmap(type));
    }
}
