/*
 * Wires the settings screen's preferences to their actions and runs the background image flow.
 * bindPreferences attaches handlers that open color and shape dialogs, reset all preferences, show
 * the license text or start the image picker. The picker result comes back through the host
 * activity's onActivityResult into handleActivityResult, which sends the image to a crop screen
 * and then saves it in a background task. readStream and closeQuietly are the stream helpers
 * behind the license text.
 */
package com.dorvizo.core.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvizo.core.R;
import com.dorvizo.core.SaveBackgroundTask;
import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.colorpicker.ColorPickerDialog;
import com.dorvizo.core.dialog.ShapeSelectDialog;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SettingsHelper {
	/**
	 * Reads the whole stream as text in the platform default charset, 4096 chars at a time. It
	 * returns null on an IOException, and closing the reader in finally also closes the stream.
	 */
	public static String readStream(final InputStream is) {
		BufferedReader r = null;
		try {
			final StringBuilder total = new StringBuilder();
			r = new BufferedReader(new InputStreamReader(is), 4096);
			final char[] buffer = new char[4096];
			for (int n = 0; (n = r.read(buffer)) > 0;) {
				total.append(buffer, 0, n);
			}
			return total.toString();
		} catch (final IOException e) {
			return null;
		} finally {
			closeQuietly(r);
		}
	}

	/**
	 * Handles the second half of a flow keyed by request code. Code 0 is the image chosen in
	 * openImagePicker, which goes to the crop screen under code 1, and a successful crop starts
	 * SaveBackgroundTask. Other codes and non-OK results are ignored.
	 */
	public static void handleActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				// Called after the image picker returns; crop the chosen image
				final Uri sourceUri = data.getData();
				// The crop writes to the cache image file, with its aspect ratio taken from
				// ScreenConfig.fieldRight to ScreenConfig.fieldBottom.
				final Uri destinationUri = Uri.fromFile(ScreenConfig.getCacheImageFile(activity));
				final Crop crop = Crop.of(sourceUri, destinationUri).withAspect(ScreenConfig.fieldRight, ScreenConfig.fieldBottom);
				crop.start(activity, 1);
			}
			break;
		case 1:
			if (resultCode == Activity.RESULT_OK && data != null) {
				final SaveBackgroundTask task = new SaveBackgroundTask(activity);
				task.execute();
			}
			break;
		}
	}

	/**
	 * Every lookup except about is null-checked, so the XML may leave out those keys, but about
	 * must be present. Handlers that return true mark the click as handled; false lets default
	 * preference handling go on.
	 */
	public static void bindPreferences(final Activity activity, final PreferenceScreen screen) {
		final Preference aboutPreference = screen.findPreference("about");
		// The title shows the version label followed by ScreenConfig.versionName.
		aboutPreference.setTitle(activity.getString(R.string.version) + " " + ScreenConfig.versionName);

		aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens a store search. If startActivity throws, for example because nothing
					// handles the URI, the catch falls back to a mail chooser with fixed subject
					// and text.
					intent.setData(Uri.parse("market://search?q=pub:\"Example Developer\""));
					activity.startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "developer@mail.example" });
					intent.putExtra(Intent.EXTRA_TEXT, "[Tell me what you think]");
					intent.putExtra(Intent.EXTRA_SUBJECT, "About Force Fields");
					intent.setType("message/rfc822");
					activity.startActivity(Intent.createChooser(intent, "Title:"));
				}
				return false;
			}
		});

		final Preference lwpPreference = screen.findPreference("lwp");
		if (lwpPreference != null) {
			lwpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.dorvizo.lwp"));
						activity.startActivity(intent);
					} catch (final Exception e) {
						// Any failure to open the store page only shows a long toast.
						Toast.makeText(activity, "Android market not available", Toast.LENGTH_LONG).show();
					}
					return false;
				}
			});
		}

		final Preference particleColorPreference = screen.findPreference("particle_color");
		if (particleColorPreference != null) {
			particleColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// Each click builds a new dialog. The picked color is stored under
					// particle_color, which falls back to Color.GREEN when unset. The two check
					// boxes keep their states under colored_particles_CB and colored_traces_CB,
					// and the second is enabled only while the first is checked.
					final ColorPickerDialog colorDialog = new ColorPickerDialog();
					colorDialog.setInitialColor(screen.getSharedPreferences().getInt("particle_color", Color.GREEN));
					colorDialog.setColorListener(new ColorPickerDialog.OnColorChangeListener() {
						@Override
						public void onColorChanged(final int colorCode) {
							screen.getEditor().putInt("particle_color", colorCode).commit();
						}
					});
					colorDialog.setTitle(R.string.prf_particle_color);
					colorDialog.setPrimaryCheckBox(R.string.enable_custom_particles_color, "colored_particles_CB");
					colorDialog.setSecondaryCheckBox(R.string.prf_colored_tail_summary, "colored_traces_CB");
					colorDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "particlesdialog");

					return false;
				}
			});
		}

		final Preference ffColorPreference = screen.findPreference("ff_color");
		if (ffColorPreference != null) {
			ffColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					final ColorPickerDialog colorDialog = new ColorPickerDialog();
					// This follows the same flow without check boxes; ff_color falls back to 255
					// when unset and is written back when a color is picked.
					colorDialog.setInitialColor(screen.getSharedPreferences().getInt("ff_color", 255));
					colorDialog.setTitle(R.string.ff_color);
					colorDialog.setColorListener(new ColorPickerDialog.OnColorChangeListener() {
						@Override
						public void onColorChanged(final int colorCode) {
							screen.getEditor().putInt("ff_color", colorCode).commit();
						}
					});
					colorDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "ffdialog");

					return false;
				}
			});
		}

		final Preference ffShapePreference = screen.findPreference("ff_shape_SB");
		if (ffShapePreference != null) {
			ffShapePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// The shape dialog is shown with no arguments or listener set here.
					final ShapeSelectDialog shapeDialog = new ShapeSelectDialog();
					shapeDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "ssdialog");
					return false;
				}
			});
		}
		final Preference defaultsPreference = screen.findPreference("defaults");
		if (defaultsPreference != null) {
			defaultsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					// Show a dialog with warning

					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.warning).setMessage(R.string.default_value).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							// Order matters: setDefaultValues only fills absent keys, so clearing
							// first lets it, with readAgain true, write every XML default.
							// FIRST_RUN is then stored as false, and the activity restarts with
							// its own intent so the screen shows the reset values.
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
							prefs.edit().clear().commit();
							PreferenceManager.setDefaultValues(activity.getBaseContext(), R.xml.preferences, true);
							prefs.edit().putBoolean("FIRST_RUN", false).commit();
							activity.finish();
							activity.startActivity(activity.getIntent());
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});

					builder.create().show();

					return true; // We handled it
				}
			});
		}
		final Preference backgroundSelectPreference = screen.findPreference("background_select");
		if (backgroundSelectPreference != null) {
			backgroundSelectPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					openImagePicker(activity);
					return true;
				}
			});
		}
		final Preference attributionsPreference = screen.findPreference("attributions");
		if (attributionsPreference != null) {
			attributionsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// The license text comes from the raw license resource through readStream,
					// shown monospaced with padding on every side except the bottom.
					final String licenseText = readStream(activity.getResources().openRawResource(R.raw.license));
					final TextView licenseTextView = new TextView(activity);
					licenseTextView.setTypeface(Typeface.MONOSPACE);
					// size in scaled pixels
					licenseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
					licenseTextView.setText(licenseText);
					final int paddingPx = activity.getResources().getDimensionPixelSize(R.dimen.licence_dialog_padding);
					licenseTextView.setPadding(paddingPx, paddingPx, paddingPx, 0);

					builder.setView(licenseTextView);
					builder.setTitle(R.string.about_attributions);
					// The button needs no action, because an AlertDialog button dismisses the
					// dialog by itself.
					builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
						}
					});

					builder.create().show();

					return true; // We handled it
				}
			});
		}
		final Preference backgroundCheckPreference = screen.findPreference("background_CB");
		if (backgroundCheckPreference != null) {
			backgroundCheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					// If enabled, invoke image picker
					if ((Boolean) newValue) {
						openImagePicker(activity);
					}
					return true;
				}
			});
		}
		final Preference multipleFfPreference = screen.findPreference("multiple_ff_CB");
		if (multipleFfPreference != null) {
			// The initial summary follows the stored value, taken as false when unset.
			multipleFfPreference.setSummary(multipleFfPreference.getSharedPreferences().getBoolean(multipleFfPreference.getKey(), false) ? R.string.enable_ff_summary
					: R.string.enable_ff2_summary);
			multipleFfPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					// Uses newValue because the change listener runs before the value is saved, so
					// reading preferences here would give the old state.
					preference.setSummary((Boolean) newValue ? R.string.enable_ff_summary : R.string.enable_ff2_summary);
					return true;
				}
			});
		}

	}

	/**
	 * Null is ignored and an IOException from close is printed rather than thrown, so the call can
	 * sit in a finally block.
	 */
	public static void closeQuietly(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	private static void openImagePicker(final Activity activity) {
		// Asks for content of any image type from the media store URI.
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, 0); // request code 0 is handled
													// in handleActivityResult
	}
}
