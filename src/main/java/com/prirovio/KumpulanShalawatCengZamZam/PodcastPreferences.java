/*
 * Shows the podcast settings screen by hosting PodcastPreferencesFragment under a toolbar used as
 * the action bar, and exposes the stored default play mode to other code. getDefaultPlayMode reads
 * the DEFAULT_PLAY_MODE key from the default SharedPreferences, the same key the fragment's list
 * preference uses, so the stored string has to match a PlayMode constant name.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity that shows the podcast preferences.
 */
public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;

	/**
	 * Get the default play mode.
	 *
	 * @param context Context of the application.
	 * @return PlayMode current default play mode.
	 */
	public static PlayMode getDefaultPlayMode(
		Context context)
	{
		// STREAM is returned when no preferences are available and, through the getString default,
		// when the key has never been stored.
		PlayMode playMode = PlayMode.STREAM;
		// Load SharedPreferences
		SharedPreferences prefs =
			android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			// If found, return value.
			playMode = PlayMode.valueOf(prefs.getString(
				"DEFAULT_PLAY_MODE",
				PlayMode.STREAM.name()));
		}
		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace puts exactly one new fragment into podcast_pref_content, swapping out any
		// fragment already held there.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content,
				new PodcastPreferencesFragment()).commit();

		toolbar = this.findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar (toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			// The up arrow shows up as the android.R.id.home item, which onOptionsItemSelected
			// handles.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The home item just finishes this activity instead of going to a parent screen;
				// the superclass handler still runs afterwards.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		ActivityUtils.onActivityStopped (this);
	}
}
