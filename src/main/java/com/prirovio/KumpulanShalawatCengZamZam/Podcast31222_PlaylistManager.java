package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists.
 * <p/>
 * Results are reported with the following broadcasts :
 * <p/>
 * com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager
 * .broadcast.PLAYLIST_LOADED - A playlist has been loaded.
 * <p/>
 * com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager
 * .broadcast.PLAYLIST_EXPANDED - A playlist has been expanded.
 * <p/>
 * com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager
 * .broadcast.PLAYLIST_SAVED - A playlist has been saved.
 * <p/>
 * com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager
 * .broadcast.PLAYLIST_NOT_LOADED The playlist could not be loaded. Extras
 * define the filename of the playlist file, and the status explaining
 * why it wasn't loaded.
 * <p/>
 * com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager
 * .broadcast.ERROR - The current request raised an error. Extras describe
 * the error.
 */
public class Podcast31222_PlaylistManager extends IntentService
{
	/**
	 * Last status set by this instance. setStatus also saves it to SharedPreferences so getStatus
	 * still works after the service is destroyed. broadcastError and onDestroy read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public						Podcast31222_PlaylistManager()
	{
		// IntentService uses this name for its worker thread. Each request runs on that thread,
		// one at a time.
		super ("Podcast31222_PlaylistManager");
	}

	/** True if the current request has been cancelled */
	private volatile boolean cancelled;
	/** The manager for the currently loading or saving playlist file,
	 * or null if no playlist file is being handled. */
	private volatile Playlist.PlaylistFile playlistFile;
	/** The manager for the currently expanding playlist, or null if
	 * no playlist is being expanded. */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Get the current playlist.
	 *
	 * @return The last loaded or expanded playlist.
	 */
	static Playlist	getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** The last loaded or expanded playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Returns the loaded playlist only when the file loaded without cancel or failure and is
	 * fresh. Otherwise it returns null. On STALE, NOT_FOUND or ERROR_LOADING the status records
	 * why, also for a FAILED state without an exception. A cancel leaves the status untouched.
	 */
	private Playlist loadPlaylist(String path, long maxAge)
	{
		// Stored in the field before loading, so a CANCEL in onStartCommand or onDestroy can mark
		// this file as cancelled.
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if (playlistFile != null)
		{
			try
			{
				// Taken before load(), so the time spent reading does not count toward the age.
				long loadTimestamp = System.currentTimeMillis();
				playlistFile.load(Podcast31222_PlaylistManager.this, path);

				if (!playlistFile.isCancelled() &&
					playlistFile.state != Playlist.PlaylistFile.State.FAILED)
				{
					// Check if playlist is stale.
					long age = loadTimestamp - playlistFile.lastModified;
					// maxAge <= 0 turns the stale check off. A negative age (modified time in the
					// future) counts as stale. Example: maxAge 86400000 and a file modified
					// 90000000 ms ago gives age > maxAge, so STALE.
					if (maxAge > 0L &&
						(age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist was freshly loaded
						playlist = new Playlist(playlistFile, this);
						setStatus (PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** The key for saving the status to SharedPreferences */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Get the status of the playlist manager from SharedPreferences.
	 * Useful for checking the state of the playlist manager if it
	 * has been destroyed.
	 *
	 * @param context Context of the application.
	 * @return The status of the playlist manager the last time the
	 * {@link #setStatus(PlaylistStatus)} method was called.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Load SharedPreferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in setStatus. This method is static so activities can
		// query the status without a running service.
		SharedPreferences prefs = context.getSharedPreferences
			("com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf throws if the stored string is not a PlaylistStatus constant, so constant
			// names must stay stable across upgrades.
			if (prefs.contains(STATUS_KEY))
			{
				// If found, return value.
				status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** Save the specified playlist to a file. */
	private void savePlaylist(Playlist playlist, String path)
	{
		// A null playlist or a null or empty path falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && path != null && !"".equals(path))
		{
			setStatus(PlaylistStatus.SAVING);
			// Published before writing so the cancel paths can see it. onDestroy leaves it alone
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			Playlist.PlaylistFile file = playlistFile;

			try
			{
				if (file != null)
				{
					file.state = Playlist.PlaylistFile.State.SAVING;
					DataOutputStream stream = null;
					try
					{
						// openFileOutput writes into app-private storage and replaces any existing
						// file. path must be a bare file name without separators.
						stream = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(path, Context.MODE_PRIVATE)));
						file.write(stream);
						file.state = Playlist.PlaylistFile.State.COMPLETED;
					}
					catch (IOException e)
					{
						file.state = Playlist.PlaylistFile.State.FAILED;
						// Rethrown so the outer catch reports ERROR_SAVING. The finally block
						// still closes the stream first.
						throw e;
					}
					finally
					{
						if (stream != null)
						{
							try
							{
								stream.flush();
							}
							finally
							{
								stream.close();
							}
						}
					}

					// Reached only after the write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);

					// Broadcast an intent to update activities.
					Intent intent = new Intent();
					intent.setAction(
						"com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
						"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILENAME", path);
					sendBroadcast(intent);
				}
				// Skips the error reporting below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (path, null);
	}

	/**
	 * Save the status of the playlist manager to SharedPreferences,
	 * so that it can be read with {@link #getStatus(ContextWrapper)}.
	 *
	 * @param status The new status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Set before saving because broadcastError sends this field. commit() writes
		// synchronously, so a getStatus call from another component sees the new value at once.
		this.status = status;

		// Save value in SharedPreferences
		SharedPreferences prefs = getSharedPreferences
			("com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor =
				prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error, together with the current status.
	 *
	 * @param filename The name of the file that was being loaded or saved.
	 * @param playlistId The ID of the playlist that was being expanded.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		// Broadcast an intent to update activities.
		Intent intent = new Intent();
		intent.setAction(
			"com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers must call setStatus before broadcastError.
		intent.putExtra
			("com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
		{
			intent.putExtra(
				"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra
				("com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Determine if the playlist manager is currently expanding a
	 * playlist.
	 *
	 * @param context Activity that is checking the state of the
	 *                Playlist Manager.
	 * @return True if the {@link #getStatus(ContextWrapper)} is
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the playlist manager is currently loading or
	 * expanding a playlist.
	 *
	 * @param context Activity that is checking the state of the
	 *                Playlist Manager.
	 * @return True if the {@link #getStatus(ContextWrapper)} is
	 * {@link PlaylistStatus#LOADING}
	 * or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the playlist manager is currently saving or
	 * expanding a playlist.
	 *
	 * @param context Activity that is checking the state of the
	 *                Playlist Manager.
	 * @return True if the {@link #getStatus(ContextWrapper)} is
	 * {@link PlaylistStatus#SAVING}
	 * or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Cancel a playlist file that is still being handled,
		// unless it is being saved.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
				(playlistFile.state == Playlist.PlaylistFile.State.LOADING ||
					playlistFile.state == Playlist.PlaylistFile.State.SAVING))
		{
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null &&
			(expander.state == Playlist.PlaylistExpander.State.PENDING ||
				expander.state == Playlist.PlaylistExpander.State.EXPANDING))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Load the playlist from the named file.
			if ("com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.action.LOAD"
				.equals(action))
			{
				// Saved before anything else so isLoadingOrExpanding is true for the whole
				// request.
				setStatus (PlaylistStatus.LOADING);
				String path = intent.getStringExtra(
					"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILENAME");
				// Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms) when the extra is
				// missing.
				long maxAge =
					intent.getLongExtra(
						"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.MAX_AGE_MILLISECS",
						MILLISECONDS_IN_A_DAY);

				if (path == null || "".equals(path))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError (path, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(path, maxAge);

					// A cancel can arrive through the flag, the file state, or an expander left
					// from an earlier EXPAND. Any of them reports CANCELLED_LOADING even if a
					// playlist was loaded.
					// Ensure that the playlist is still being
					// loaded and has not been stopped.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError (path, null);
					}
					else
					if (playlist != null)
					{
						// The playlist was freshly loaded
						if (playlist != null)
						{
							// Broadcast an intent to update activities.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(
								"com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(
								"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILENAME", path);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// The STATUS extra tells receivers whether the file was stale, missing or
						// unreadable.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
							"com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(
							"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra(
							"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILENAME", path);
						sendBroadcast(notLoadedIntent);
					}
				}
			}
			// Expand the current playlist, using the string array
			// resources named in the intent.
			else
			if ("com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.action.EXPAND"
				.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist current = currentPlaylist;
				if (current != null)
				{
					// Kept separately so error broadcasts can carry the id even if the expansion
					// fails.
					String playlistId = current.id;

					// Get the parameters from the intent.
					int filesResId = intent.getIntExtra(
						"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
						"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
						"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String path =
						intent.getStringExtra(
							"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILENAME");
					// A missing path (null) passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(path) &&
						intent.getBooleanExtra(
							"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, current.id);
						playlist = null;
					}
					else if (current != null)
					{
						// Expand the playlist
						Resources r = getResources();

						if (r != null)
						{
							// Assigned to the field before expand() so CANCEL or onDestroy can
							// cancel it while it runs.
							expander = new Playlist.PlaylistExpander(current.id,
								current.resourceId);
							if (expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions =
									r.getStringArray(descriptionsResId);
								String[] trackTypes =
									r.getStringArray(trackTypesResId);

								// Carries the header fields over so the expanded playlist keeps
								// them.
								expander.title = current.title;
								expander.description = current.description;
								expander.subtitle = current.subtitle;
								expander.image = current.image;

								playlist = expander.expand(
									files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// Checked after expand(). A cancelled expansion reports CANCELLED_EXPANDING
					// even if a playlist came back, and currentPlaylist stays unchanged.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast an intent to update activities.
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
								"com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(
								"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
							sendBroadcast(expandedIntent);
						}

						// Save the expanded playlist if requested.
						if (savePlaylist)
						{
							// Runs after the EXPANDED broadcast, so the final status becomes SAVED
							// or ERROR_SAVING.
							savePlaylist(playlist, path);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			// Simply save the playlist
			else if ("com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.action.SAVE"
				.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String path = intent.getStringExtra(
					"com.prirovio.KumpulanShalawatCengZamZam.PlaylistManager.extra.FILENAME");
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, path);
			}
			// Cancelling is handled in onStartCommand
			else if ("com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.action.CANCEL"
				.equals(action))
			{
			}
		}
	}

	/** Default maximum age of a loaded playlist. */
	private static final int MILLISECONDS_IN_A_DAY = 86400000;

	/** Cancel the running request when a CANCEL action arrives,
	 * before it is queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued. That lets CANCEL
		// reach a request that onHandleIntent is still processing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.prirovio.KumpulanShalawatCengZamZam.Podcast31222.PlaylistManager.action.CANCEL"
				.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand (intent, flags, startId);
	}
}
