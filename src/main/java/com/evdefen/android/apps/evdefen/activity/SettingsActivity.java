/*
 * Builds the settings screen from an XML preference resource kept in the app's own preferences
 * file, and fills in some entries after loading. In the lite flavor two entries are greyed out,
 * the version entry's summary shows the app version, and tapping the about entry opens a dialog.
 * onCreate must load the resource before any findPreference call, or the lookups find nothing.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.jira.lite.R;

public class SettingsActivity extends PreferenceActivity
{
	Preference mMaxLimit, mSignature, mAbout, mVersion;

	@Override
	public void onCreate(Bundle settings)
	{
		super.onCreate(settings);
		// Must run before addPreferencesFromResource so the screen reads and writes the
		// "evdefen.prefs" file instead of the default preferences file.
		getPreferenceManager().setSharedPreferencesName(Prefs.FILE_NAME);
		addPreferencesFromResource(R.xml.settings);

		// Set my own title
		setTitle(getString(R.string.app_name) + " " + getString(R.string.settings));

		// Grab controls
		mMaxLimit = findPreference(Prefs.MAX_DOWNLOAD_LIMIT);
		mSignature = findPreference(Prefs.ENABLE_SIGNATURE);

		// Lite flavor disable 'PRO' features
		if (EvdefenApp.sFlavor == EvdefenApp.Flavor.LITE)
		{
			// findPreference returns null when a key is missing from the XML, so each of these
			// calls needs a matching entry in R.xml.settings.
			mMaxLimit.setEnabled(false);
			mSignature.setEnabled(false);
		}

		// About and version
		mAbout = findPreference(Prefs.ABOUT);
		mVersion = findPreference(Prefs.VERSION);
		mVersion.setSummary(getString(R.string.app_name) + " v" + EvdefenApp.sVersion);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference pref)
	{
		// Comparing by reference works because mAbout holds the same Preference object the screen
		// passes back on a click.
		if (pref == mAbout)
		{
			AlertDialog dialog =
					new AlertDialog.Builder(this).setTitle(R.string.about_title).setIcon(R.drawable.evdefen_medium)
							.setMessage(R.string.about_details).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		// After the dialog is shown, the click still goes to the superclass so its default
		// handling runs.
		return super.onPreferenceTreeClick(prefScreen, pref);
	}
}
