/*
 * Robolectric tests of the wallpaper's preferences screen. Each test first creates an engine of
 * DorviZoLWP, then opens DorviZoPreferencesActivity and reads its PreferenceScreen and default
 * SharedPreferences; close destroys that engine. Helpers click a preference and idle the main
 * looper, make store intents fail to resolve, find a dialog fragment's dialog by tag, and pick a
 * colour by touching the picker ring and then its centre. The tests check which intents start,
 * what each dialog stores, how defaults are reset, and how a picked image passes through cropping
 * to a saved file.
 */
package com.dorvizo.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvizo.core.R;
import com.dorvizo.core.ScreenConfig;
import com.dorvizo.core.colorpicker.ColorPickerView;
import com.dorvizo.core.sprite.ShapeBall;
import com.dorvizo.lwp.DorviZoLWP;
import com.dorvizo.lwp.scene.ForceField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/** The settings screen, opened as the wallpaper chooser opens it: after the wallpaper's preview. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Created before each test opens the screen; the image test also gives it a surface so that
	 * ScreenConfig learns the field size.
	 */
	private WallpaperService.Engine preview;
	private DorviZoPreferencesActivity activity;
	private PreferenceScreen screen;
	private SharedPreferences prefs;

	@Before
	public void open() {
		preview = Robolectric.setupService(DorviZoLWP.class).onCreateEngine();
		activity = Robolectric.buildActivity(DorviZoPreferencesActivity.class).setup().get();
		// The activity's fragment sits in android.R.id.content, and its screen holds every
		// preference the tests look up by key.
		screen = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@After
	public void close() {
		preview.onDestroy();
	}

	private void click(String key) {
		// performClick takes the parent screen; idling afterwards runs any dialog or intent the
		// click posted.
		screen.findPreference(key).performClick(screen);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowActivity shadow() {
		return shadowOf(activity);
	}

	/** No app answers a store link, so starting one throws. */
	private void withoutStore() {
		// With checkActivities on, starting an intent that no activity resolves throws; only
		// ACTION_CHOOSER is registered, so store links fail while a chooser still starts.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "ChooserActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
	}

	private Dialog dialogOf(String tag) {
		// Dialogs live in support DialogFragments found by tag; getDialog is null until the
		// fragment has been shown.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Touches the ring dx, dy from the centre, then taps the centre swatch. */
	private static void pickColour(Dialog dialog, int dx, int dy) {
		ColorPickerView picker = (ColorPickerView) dialog.findViewById(R.id.color_picker_dialog_view);
		picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
		int x = picker.getWidth() / 2, y = picker.getHeight() / 2;
		// The first down and up select a colour on the ring dx, dy from the centre; the second
		// pair, at the centre, is the swatch tap that tests expect to store it.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + dx, y + dy, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void opensWithEveryPreferenceAndTheVersion() {
		// The key is the assertion message, so a failure names the missing preference.
		for (String key : new String[] { "multiple_ff_CB", "ff_duration", "ff_shape_SB", "ff_color", "drawradius_ff_CB",
				"particles_number", "particle_strength", "particle_traces", "particles_interaction", "particle_color",
				"background_CB", "background_select", "screen_extension", "battery_save_mode", "defaults", "about", "lwp",
				"attributions" })
			assertNotNull(key, screen.findPreference(key));
		assertEquals("Version 1.0", screen.findPreference("about").getTitle());
	}

	@Test
	public void aboutOpensTheStoreSearchOrElseTheEmailChooser() {
		click("about");
		// While links resolve, the first click starts the store search directly.
		Intent store = shadow().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pub:\"Example Developer\"", store.getDataString());

		// Once store links cannot resolve, about falls back to a chooser around an email send
		// intent.
		withoutStore();
		click("about");
		Intent chooser = shadow().getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the email intent in EXTRA_INTENT; message/rfc822 is the email MIME
		// type.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals("developer@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void lwpOpensTheStorePageOrElseToasts() {
		click("lwp");
		assertEquals("market://details?id=com.dorvizo.lwp", shadow().getNextStartedActivity().getDataString());

		withoutStore();
		click("lwp");
		// Without a store, lwp starts nothing and shows a toast instead.
		assertNull(shadow().getNextStartedActivity());
		assertEquals("Android market not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void particleColourDialogStoresTheSwatchColourAndTheGatedCheckboxes() {
		click("particle_color");
		Dialog dialog = dialogOf("particlesdialog");
		assertEquals("Particle colour", ((TextView) dialog.findViewById(R.id.dialog_custom_title)).getText().toString());
		CheckBox particles = (CheckBox) dialog.findViewById(R.id.color_picker_dialog_checkbox);
		CheckBox traces = (CheckBox) dialog.findViewById(R.id.color_picker_dialog_checkbox_secondary);
		// The secondary traces box is shown here but starts disabled while the particles box is
		// unchecked.
		assertEquals(View.VISIBLE, traces.getVisibility());
		assertFalse(traces.isEnabled());

		// Checking particles stores colored_particles_CB and enables the traces box.
		particles.performClick();
		assertTrue(prefs.getBoolean("colored_particles_CB", false));
		assertTrue(traces.isEnabled());
		traces.performClick();
		assertTrue(prefs.getBoolean("colored_traces_CB", false));
		particles.performClick();
		assertFalse(traces.isEnabled());
		// the unchecked box disables the picker
		pickColour(dialog, 120, 0);
		// With the picker off, the swatch tap stores nothing and the dialog stays open.
		assertFalse(prefs.contains("particle_color"));
		assertTrue(dialog.isShowing());

		particles.performClick();
		// the ring's right edge is red
		pickColour(dialog, 120, 0);
		// Once the box is checked again, the same tap stores opaque red and closes the dialog.
		assertEquals(0xFFFF0000, prefs.getInt("particle_color", 0));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void fieldColourDialogStoresFfColor() {
		click("ff_color");
		Dialog dialog = dialogOf("ffdialog");
		// The field colour dialog hides the checkbox, so its first pick is stored with no box to
		// check.
		assertEquals(View.GONE, dialog.findViewById(R.id.color_picker_dialog_checkbox).getVisibility());
		// straight down is a quarter round the ring: halfway from magenta to blue
		pickColour(dialog, 0, 120);
		// Halfway from magenta 0xFF00FF to blue 0x0000FF puts red at 0x80, giving 0xFF8000FF.
		assertEquals(0xFF8000FF, prefs.getInt("ff_color", 0));
	}

	@Test
	public void shapeDialogShowsNineIconsSelectsTheCurrentAndStoresATap() {
		click("ff_shape_SB");
		Dialog dialog = dialogOf("ssdialog");
		ViewGroup grid = (ViewGroup) dialog.findViewById(R.id.shape_select_grid);
		// Nine cells, one per shape code 0 to 8; icon i must be selected exactly when i is the
		// current shape's code.
		assertEquals(9, grid.getChildCount());
		ImageView[] icons = new ImageView[9];
		for (int i = 0; i < 9; i++) {
			icons[i] = (ImageView) grid.getChildAt(i).findViewById(R.id.select_shape_image_view);
			assertEquals(i == ShapeBall.currentShape.getCode(), icons[i].isSelected());
			Bitmap icon = ((BitmapDrawable) icons[i].getDrawable()).getBitmap();
			// Each icon's bitmap is compared with every earlier one, so all nine must differ.
			for (int j = 0; j < i; j++)
				assertFalse(icon.sameAs(((BitmapDrawable) icons[j].getDrawable()).getBitmap()));
		}
		int current = ShapeBall.currentShape.getCode();
		// The selected icon's state background resolves to holo_orange_light, the next one round
		// (mod 9) to colour 0.
		assertEquals(activity.getColor(android.R.color.holo_orange_light), ((ColorDrawable) icons[current].getBackground().getCurrent()).getColor());
		assertEquals(0, ((ColorDrawable) icons[(current + 1) % 9].getBackground().getCurrent()).getColor());

		icons[8].performClick();
		// The tap stores code 8 as a string and selects the icon at once; the dialog closes only
		// after a delay, within 300 ms of looper time.
		assertEquals("8", prefs.getString("ff_shape_SB", null));
		assertTrue(icons[8].isSelected());
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void defaultsAsksAndOnlyYesResetsAndRestarts() {
		// Non-default values go in first, so a reset shows: ff_duration 0 and a particles_number
		// entry.
		prefs.edit().putString("ff_duration", "0").putInt("particles_number", 9).commit();
		click("defaults");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative answer must leave the stored values untouched.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("0", prefs.getString("ff_duration", null));

		click("defaults");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After yes, ff_duration is back to 2, particles_number is removed, and the activity
		// finishes and starts a fresh copy of itself.
		assertEquals("2", prefs.getString("ff_duration", null));
		assertFalse(prefs.contains("particles_number"));
		assertTrue(activity.isFinishing());
		assertEquals(DorviZoPreferencesActivity.class.getName(), shadow().getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickedImageIsCroppedToTheScreenAndSaved() throws Exception {
		SurfaceHolder holder = preview.getSurfaceHolder();
		preview.onCreate(holder);
		preview.onSurfaceCreated(holder);
		// A 300 by 500 surface; the field size reaches ScreenConfig later rather than at once, so
		// the loop polls for up to ten seconds.
		preview.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 300, 500);
		long end = System.currentTimeMillis() + 10000;
		while (ScreenConfig.fieldRight != 300 || ScreenConfig.fieldBottom != 500) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}

		click("background_select");
		ShadowActivity.IntentForResult picker = shadow().getNextStartedActivityForResult();
		// Request code 0 is the image pick; cancelling it starts nothing further.
		assertEquals(0, picker.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());

		shadow().receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadow().getNextStartedActivityForResult());

		// A picked image starts the crop activity with request code 1, an aspect equal to the
		// field size and the cache file as its output.
		shadow().receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		ShadowActivity.IntentForResult crop = shadow().getNextStartedActivityForResult();
		assertEquals(1, crop.requestCode);
		assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
		assertEquals(300, crop.intent.getIntExtra("aspect_x", 0));
		assertEquals(500, crop.intent.getIntExtra("aspect_y", 0));
		assertEquals(Uri.fromFile(ScreenConfig.getCacheImageFile(activity)), crop.intent.getParcelableExtra("output"));

		// A 300 by 500 PNG is written to the cache file before success is reported, as a finished
		// crop leaves it.
		try (FileOutputStream out = new FileOutputStream(ScreenConfig.getCacheImageFile(activity))) {
			Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		shadow().receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// Saving ends with a toast; the saved file is 1024 square whatever the 300 by 500 crop,
		// and the cache file is deleted.
		assertEquals("Background saved", awaitToast());
		Bitmap saved = BitmapFactory.decodeFile(ScreenConfig.getFilesImageFile(activity).getPath());
		assertEquals(1024, saved.getWidth());
		assertEquals(1024, saved.getHeight());
		assertFalse(ScreenConfig.getCacheImageFile(activity).exists());
	}

	@Test
	public void imageThatCannotBeWrittenIsNotSaved() {
		// a folder where the image file should go
		assertTrue(ScreenConfig.getFilesImageFile(activity).mkdirs());
		// The crop result is reported directly; with a directory at the target path the write
		// fails and the failure toast appears.
		shadow().callOnActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals("The background could not be saved", awaitToast());
		assertFalse(ScreenConfig.getFilesImageFile(activity).isFile());
	}

	private static String awaitToast() {
		long end = System.currentTimeMillis() + 10000;
		// Idles the main looper until any toast appears, failing after ten seconds, and returns
		// the latest one.
		while (ShadowToast.getTextOfLatestToast() == null) {
			assertTrue(System.currentTimeMillis() < end);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void turningTheBackgroundOnOpensThePicker() {
		// Checking the box opens the picker with request code 0; unchecking it opens nothing.
		click("background_CB");
		assertEquals(0, shadow().getNextStartedActivityForResult().requestCode);
		click("background_CB");
		assertNull(shadow().getNextStartedActivityForResult());
	}

	@Test
	public void attributionsShowTheLicence() {
		click("attributions");
		// The licence dialog's custom view is a TextView holding the licence text.
		TextView licence = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(licence.getText().toString().contains("Apache License, Version 2.0"));
	}

	@Test
	public void multipleFieldsCheckboxSwitchesItsSummary() {
		// The summary follows the checkbox: enable_ff_summary before the click, enable_ff2_summary
		// after it.
		assertEquals(activity.getString(R.string.enable_ff_summary), screen.findPreference("multiple_ff_CB").getSummary());
		click("multiple_ff_CB");
		assertEquals(activity.getString(R.string.enable_ff2_summary), screen.findPreference("multiple_ff_CB").getSummary());
	}

	@Test
	public void sliderDialogShowsTitleMessageAndValueAndStoresIt() {
		click("particle_strength");
		View view = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_bar).getRootView();
		assertEquals("Particle strength", ((TextView) view.findViewById(R.id.dialog_custom_title)).getText().toString());
		assertEquals(activity.getString(R.string.particle_strength_message),
				((TextView) view.findViewById(R.id.seekbar_splash)).getText().toString());
		// The value starts at 50%; setProgress updates the label and stores the value at once,
		// with no confirm step.
		assertEquals("50%", ((TextView) view.findViewById(R.id.seekbar_value)).getText().toString());
		((SeekBar) view.findViewById(R.id.seekbar_bar)).setProgress(70);
		assertEquals("70%", ((TextView) view.findViewById(R.id.seekbar_value)).getText().toString());
		assertEquals(70, prefs.getInt("particle_strength", 0));
	}

	@Test
	public void listSettingsStoreTheCodesTheWallpaperReads() {
		click("ff_duration");
		((AlertDialog) ((DialogPreference) screen.findPreference("ff_duration")).getDialog()).getListView()
				.performItemClick(null, 0, 0);
		idle();
		assertEquals("0", prefs.getString("ff_duration", null));
		assertEquals(4f, ForceField.durationScale, 0f);

		click("particles_interaction");
		((AlertDialog) ((DialogPreference) screen.findPreference("particles_interaction")).getDialog()).getListView()
				.performItemClick(null, 2, 2);
		idle();
		assertEquals(-1, ScreenConfig.particleInteraction);
	}
}
