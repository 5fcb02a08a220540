/*
 * Shows the podcast preference screen and keeps each list preference's summary set to its chosen
 * entry. onCreatePreferences inflates the screen and caches the play-mode list. onResume sets that
 * list's first summary and starts listening to the default SharedPreferences. onPause stops
 * listening, and in between onSharedPreferenceChanged refreshes the summaries.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends
	PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		if (preferenceManager == null)
		{
			throw new RuntimeException(
				"This should be called after super.onCreate.");
		}

		PreferenceScreen newScreen =
			preferenceManager.inflateFromResource(styledContext,
				R.xml.podcast_preferences, getPreferenceScreen());
		boolean setScreen = false;
		// The inflated screen is installed only when it differs from the current one, and the
		// previous screen is detached before it is replaced.
		PreferenceScreen prevScreen = preferenceManager.preferenceScreen;

		if (newScreen != prevScreen)
		{
			if (prevScreen != null)
			{
				prevScreen.onDetached();
			}
			preferenceManager.preferenceScreen = newScreen;
			setScreen = true;
		}

		if (setScreen && newScreen != null)
		{
			havePrefs = true;
			if (initDone)
			{
				// Message 1 is posted only once initialisation is done and none is already queued,
				// so repeated calls do not stack messages.
				if (!handler.hasMessages(1))
				{
					handler.obtainMessage(1).sendToTarget();
				}
			}
		}

		playModePreference = (ListPreference)
			getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		SharedPreferences prefs =
			android.support.v7.preference.PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The summary is filled here because the change listener reacts only to later edits, not
		// to the value already stored.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences prefs =
			android.support.v7.preference.PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// A key that is not on this screen gives null, which fails the instanceof test; other
		// preference types keep their summary.
		Preference preference = this.findPreference(key);

		if (preference instanceof ListPreference)
		{
			ListPreference lp = (ListPreference)preference;
			preference.setSummary(lp.getEntry());
		}
	}
}
