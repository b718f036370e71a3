/*
 * Loads the preference hierarchy from XML, then hands the screen to SettingsHelper to attach click
 * and change handlers.
 */
package com.dorvizo.core.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dorvizo.core.R;

public class SettingsFragment  extends PreferenceFragment
{
	public SettingsFragment()
	{
		super();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SettingsHelper.bindPreferences(getActivity(), getPreferenceScreen());
	}
}
