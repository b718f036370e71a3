package com.dorvizo.core.settings;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.service.wallpaper.WallpaperService;

import com.dorvizo.lwp.DorviZoLWP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opens the settings screen as the wallpaper chooser does and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsExample {

	@Test
	public void start() {
		// The chooser shows the wallpaper's preview before its settings button opens the screen.
		WallpaperService.Engine preview = Robolectric.setupService(DorviZoLWP.class).onCreateEngine();
		DorviZoPreferencesActivity activity = Robolectric.buildActivity(DorviZoPreferencesActivity.class).setup().get();
		print(((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen(), "");
		preview.onDestroy();
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle() + (preference.getSummary() == null ? "" : " (" + preference.getSummary() + ")"));
			if (preference instanceof PreferenceGroup)
				print((PreferenceGroup) preference, indent + "  ");
		}
	}
}
