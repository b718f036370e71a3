/*
 * Preference that edits an integer through a dialog holding a seek bar and a value label. The
 * constructor reads the dialog message reference, unit suffix, default and max straight from the
 * android attributes in XML, and moves the dialog title into a custom title view by clearing the
 * built-in one. The dialog view loads the persisted value, and each slider change is persisted and
 * reported to the change listener at once, not when the dialog closes.
 */
package com.dorvizo.core;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	private final Context context;
	private TextView titleText;
	private CharSequence dialogTitle;
	private String dialogMessageId;
	private TextView valueText;
	private final String unitSuffix;
	protected SeekBar seekBar;
	private final int defaultValue;
	private int progress = 0;
	private int max;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		String androidNamespace = "http://schemas.android.com/apk/res/android";
		// A resource reference arrives as text of a marker character followed by the numeric id,
		// which onCreateDialogView later parses.
		dialogMessageId = attrs.getAttributeValue(androidNamespace, "dialogMessage");
		// drop the reference prefix so the rest parses as a resource id
		if (dialogMessageId != null)
			dialogMessageId = dialogMessageId.substring(1, dialogMessageId.length());

		unitSuffix = attrs.getAttributeValue(androidNamespace, "text");
		// Missing attributes fall back to a default of 80 and a max of 100.
		defaultValue = attrs.getAttributeIntValue(androidNamespace, "defaultValue", 80);
		max = attrs.getAttributeIntValue(androidNamespace, "max", 100);
		// The title is captured before being cleared so onCreateDialogView can still show it in
		// the layout's own title view.
		dialogTitle = getDialogTitle();
		setDialogTitle(null);
	}


	@Override
	protected void onBindDialogView(View view)  {
		super.onBindDialogView(view);
		// Reapplied on bind so the bar shows the current progress each time the dialog is shown.
		seekBar.setMax(max);
		seekBar.setProgress(progress);
	}


	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View layout = inflater.inflate(R.layout.seekbar_dialog, null);

		// splash message
		TextView splashText = (TextView) layout.findViewById(R.id.seekbar_splash);
		// The stripped id must be plain decimal digits, since Integer.parseInt throws otherwise.
		if (dialogMessageId != null)
			splashText.setText(context.getString(Integer.parseInt(dialogMessageId)));

		// title (note: set to null in the constructor)
		titleText = (TextView) layout.findViewById(R.id.dialog_custom_title);
		titleText.setText(dialogTitle);

		// value
		valueText = (TextView) layout.findViewById(R.id.seekbar_value);

		// seekbar
		seekBar = (SeekBar) layout.findViewById(R.id.seekbar_bar);
		seekBar.setOnSeekBarChangeListener(this);
		// When persisting, the stored value replaces whatever onSetInitialValue put in progress.
		if (shouldPersist())
			progress = getPersistedInt(defaultValue);
		seekBar.setMax(max);
		seekBar.setProgress(progress);

		return layout;
	}

	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		String text = String.valueOf(newValue);
		// With suffix "%" a value of 40 reads 40%; a null suffix shows the number alone.
		valueText.setText((unitSuffix == null) ? text : text.concat(unitSuffix));
		if (shouldPersist())
			persistInt(newValue);
		// The value is persisted before the listener is called, and the listener's boolean result
		// is not used.
		callChangeListener(newValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// On restore the persisted value is read with the attribute default as fallback, or 0 when
		// not persisting; otherwise the supplied default is cast to Integer.
		progress = restore ? ((shouldPersist()) ? getPersistedInt(this.defaultValue) : 0) : ((Integer) defaultValue);
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

}
