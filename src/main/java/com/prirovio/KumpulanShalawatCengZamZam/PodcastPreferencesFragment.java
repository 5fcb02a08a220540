package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends
	PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	/**
	 * Must run after super.onCreate, otherwise it throws. playModePreference is looked up here
	 * because onResume uses it without a null check.
	 */
	@Override
	public final void a()
	{
		if (a_4 == null)
		{
			throw new RuntimeException(
				"This should be called after super.onCreate.");
		}

		PreferenceScreen newScreen =
			a_4.a(d_3,
				b());
		boolean setScreen = false;
		PreferenceScreen prevScreen = a_4.c;

		if (newScreen != prevScreen)
		{
			if (prevScreen != null)
			{
				prevScreen.l();
			}
			a_4.c = newScreen;
			setScreen = true;
		}

		if (setScreen && newScreen != null)
		{
			b = true;
			if (c_3)
			{
				if (!e.hasMessages(1))
				{
					e.obtainMessage(1).sendToTarget();
				}
			}
		}

		playModePreference = (ListPreference)
			b().b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		SharedPreferences prefs =
			android.support.v7.preference.d
				.a(getActivity());
		if (prefs != null)
		{
			// Pairs with the registration in onResume, so no change callbacks arrive while paused.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Shows the current entry as the summary, since the listener is not registered until after
		// this.
		playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences prefs =
			android.support.v7.preference.d
				.a(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		Preference preference = this.a(key);

		// Only list preferences get their summary refreshed. Other keys are ignored.
		if (preference instanceof ListPreference)
		{
			ListPreference lp = (ListPreference)preference;
			preference.a(lp.f());
		}
	}
}
