/*
 * Runs on the IntentService worker thread, one request at a time, and turns a file-name extra into
 * one result broadcast. The file is opened through AtomicFile, whose read prefers the completed
 * file over a half-written one, and is then decoded by AudioCacheMap.readFrom. Receivers tell
 * success from failure only by the action, and match results to requests by the echoed FILENAME.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file EXTRA_KEY_FILENAME and
 * broadcasts LOADED with the FILENAME and the map in EXTRA_KEY_AUDIO_CACHE, or ERROR with the
 * FILENAME if the file cannot be read. A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_KEY_FILENAME);
		AudioCacheMap cache = null;
		// A null or empty name leaves cache null, so ERROR is broadcast without touching any file.
		if (filename != null && filename.length() > 0) {
			try {
				FileInputStream stream;
				try {
					stream = new AtomicFile(new File(getFilesDir(), filename)).openRead();
				} catch (FileNotFoundException e) {
					stream = null; // Nothing saved yet
				}
				if (stream == null) {
					cache = new AudioCacheMap();
				} else {
					DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
					try {
						cache = AudioCacheMap.readFrom(in);
					} finally {
						// Closing the DataInputStream also closes the buffered and file streams
						// beneath it, even when readFrom throws.
						in.close();
					}
				}
			} catch (IOException e) {
				// Any read or decode failure, such as an unknown state name, leaves cache null and
				// ends in an ERROR broadcast rather than a crash.
				e.printStackTrace();
			}
		}
		Intent result = new Intent(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_KEY_FILENAME, filename);
		if (cache != null) {
			result.putExtra(AudioCacheService.EXTRA_KEY_AUDIO_CACHE, cache);
		}
		sendBroadcast(result);
	}
}
