package com.dorvizo.core.colorpicker;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorvizo.core.R;

/**
 * Configure it through the setters before showing, since onCreateDialog reads those fields.
 */
public class ColorPickerDialog extends DialogFragment {

	// Data
	private String primaryPrefKey;
	private int primaryLabelRes;
	private String secondaryPrefKey;
	private int secondaryLabelRes;
	private boolean hasPrimary = false;
	private boolean hasSecondary = false;
	private int initialColor;
	private int titleRes = -1;

	// Listeners
	private OnColorChangeListener colorListener;

	// Checkboxes to be updated at runtime
	private CheckBox primaryCheckBox;
	private CheckBox secondaryCheckBox;

	/**
	 * Interface definition for a callback to be invoked when a color is chosen.
	 */
	public interface OnColorChangeListener {
		/**
		 * Called when a color is chosen
		 * 
		 * @param colorCode
		 *            the chosen color
		 */
		void onColorChanged(int colorCode);
	}
	/**
	 * The state is loaded from default shared preferences, false if absent, and every toggle is
	 * written back with commit. When cpv is given, the picker is enabled only while the box is
	 * checked.
	 */
	private void setupCheckBox(CheckBox cb, final String prefKey, int textRes, final ColorPickerView cpv) {
		cb.setVisibility(View.VISIBLE);
		cb.setText(textRes);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		boolean enabled = sp.getBoolean(prefKey, false);
		// Checked before the listener is attached, so this initial value triggers no write.
		cb.setChecked(enabled);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(prefKey, isChecked).commit();
				if (cpv != null) {
					cpv.setEnabled(isChecked);
				}
				// The primary box gates the secondary one.
				if (buttonView == primaryCheckBox) {
					secondaryCheckBox.setEnabled(isChecked);
				}
			}
		});

		if (cpv != null) {
			cpv.setEnabled(enabled);
		}
	}

	public void setPrimaryCheckBox(final int label_res, final String pref_key) {
		hasPrimary = true;
		primaryLabelRes = label_res;
		primaryPrefKey = pref_key;
	}

	/**
	 * Set a OnColorChangeListener to get notified when the user picks a color.
	 * 
	 * @param listener
	 *            the callback executed on color changes.
	 */
	public void setColorListener(OnColorChangeListener listener) {
		this.colorListener = listener;
	}

	public void setSecondaryCheckBox(final int label_res, final String pref_key) {
		hasSecondary = true;
		secondaryLabelRes = label_res;
		secondaryPrefKey = pref_key;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// requestFeature has to run before setContentView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Create listener
		OnColorChangeListener listener = new OnColorChangeListener() {
			// Requires setColorListener to have been called before a color is picked.
			public void onColorChanged(int color) {
				colorListener.onColorChanged(color);
				ColorPickerDialog.this.dismiss();
			}
		};

		ViewGroup contents = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dialog, null);
		// -1 means setTitle was never called, so the title view is hidden.
		if (titleRes == -1) {
			View v = contents.findViewById(R.id.dialog_custom_title);
			v.setVisibility(View.GONE);
		} else {
			TextView tv = (TextView) contents.findViewById(R.id.dialog_custom_title);
			tv.setText(titleRes);
		}
		ColorPickerView cpv = (ColorPickerView) contents.findViewById(R.id.color_picker_dialog_view);
		cpv.setInitialColor(initialColor);
		cpv.setOnColorChangeListener(listener);

		primaryCheckBox = (CheckBox) contents.findViewById(R.id.color_picker_dialog_checkbox);
		secondaryCheckBox = (CheckBox) contents.findViewById(R.id.color_picker_dialog_checkbox_secondary);
		if (hasPrimary) {
			setupCheckBox(primaryCheckBox, primaryPrefKey, primaryLabelRes, cpv);
		}

		if (hasSecondary) {
			setupCheckBox(secondaryCheckBox, secondaryPrefKey, secondaryLabelRes, null);
			// Runs after the primary box is set up, so it sees the primary box's stored state.
			secondaryCheckBox.setEnabled(primaryCheckBox.isChecked());
		}
		dialog.setContentView(contents);

		return dialog;
	}

	public void setInitialColor(int initialColor) {
		this.initialColor = initialColor;
	}

	public void setTitle(int rId) {
		titleRes = rId;
	}
}
