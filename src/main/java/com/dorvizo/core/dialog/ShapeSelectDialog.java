/*
 * Shows a dialog with a grid of nine shape icons and highlights the one matching
 * ShapeBall.currentShape. Tapping an icon makes that shape current, saves its code in the default
 * shared preferences under "ff_shape_SB", and closes the dialog 250 ms later. onCreateDialog
 * creates the handler, the grid and the icon list before any addShapeView call, because each click
 * listener reads shapeViews and dismissHandler.
 */
package com.dorvizo.core.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvizo.core.IconCache;
import com.dorvizo.core.R;
import com.dorvizo.core.IconCache.IconType;
import com.dorvizo.core.sprite.ShapeBall;

import java.util.ArrayList;
import java.util.List;

public class ShapeSelectDialog extends DialogFragment {

    private ViewGroup shapeGrid;
    private List<View> shapeViews;
    private Handler dismissHandler;
    private IconCache iconCache;
    private View dialogView;

    /**
     * Inflates one cell into shapeGrid and tags its ImageView with the shape. The view is appended
     * to shapeViews, so each icon's list index equals the order of the addShapeView calls.
     */
    private void addShapeView(IconType shapeType) {
        View shapeContainer = LayoutInflater.from(getActivity())
                .inflate(R.layout.shape_select_view, shapeGrid, false);

        ImageView iconView = (ImageView) shapeContainer.findViewById(R.id.select_shape_image_view);
        iconView.setImageDrawable(iconCache.getIconDrawable(shapeType));
        iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every icon is deselected first, so only the tapped one stays highlighted.
                for (View iv : shapeViews) {
                    iv.setSelected(false);
                }
                IconType newShape = (IconType) v.getTag();
                v.setSelected(true);
                ShapeBall.currentShape = newShape;
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The numeric code is stored as a string; a code of 3 is saved as "3".
                prefs.edit().putString("ff_shape_SB", ShapeBall.currentShape.getCode() + "").apply();

                // Close the dialog shortly after a shape has been picked
                if (!dismissHandler.hasMessages(0)) {
                    // Message 0 is the only one sent, and any message dismisses the dialog. With
                    // the hasMessages guard, several taps within the 250 ms still queue a single
                    // dismiss.
                    dismissHandler.sendEmptyMessageDelayed(0, 250);
                }
            }
        });
        iconView.setTag(shapeType);
        shapeViews.add(iconView);

        shapeGrid.addView(shapeContainer);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dismissHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Returning true marks the message handled.
				dismiss();
				return true;
			}
        });

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android requires requestFeature before content is set, so this precedes setContentView
        // below.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.shape_select_dialog, null);

        TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_custom_title);
        titleView.setText(R.string.dorvizo_shape_full);
        shapeGrid = (ViewGroup) dialogView.findViewById(R.id.shape_select_grid);

        shapeViews = new ArrayList<View>();

        iconCache = new IconCache(getActivity());
        addShapeView(IconType.CIRCLE);
        addShapeView(IconType.SPHERE);
        addShapeView(IconType.SPINNING);
        addShapeView(IconType.HAZARD);
        addShapeView(IconType.ATOM);
        addShapeView(IconType.MULTICIRCLE);
        addShapeView(IconType.YINYANG);
        addShapeView(IconType.WORLD);
        addShapeView(IconType.STAR);
        
        // shapeViews is indexed by the shape's code. This highlights the right icon only when
        // codes follow the order of the addShapeView calls, with the first call at index 0. A code
        // outside 0 to 8 throws IndexOutOfBoundsException.
        shapeViews.get(ShapeBall.currentShape.getCode()).setSelected(true);
        dialog.setContentView(dialogView);
        return dialog;
    }

}
