/*
 * Runs on the IntentService worker thread and turns a save request into one result broadcast. The
 * map goes through AudioCacheMap.writeTo into an AtomicFile, so AudioCacheLoader reads either the
 * old file or the complete new one, never a mixture.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_KEY_AUDIO_CACHE to the file EXTRA_KEY_FILENAME in the app's
 * private files folder, then broadcasts SAVED, or ERROR if it could not, with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR =
			"com.prirovio.KumpulanShalawatCengZamZam.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_KEY_FILENAME);
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_KEY_AUDIO_CACHE);
		boolean saved = false;
		// A missing or empty file name, or a missing map, skips writing and broadcasts ERROR.
		if (filename != null && filename.length() > 0 && cache != null) {
			// AtomicFile keeps the previous file until the new one is completely written.
			AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
			FileOutputStream stream = null;
			try {
				stream = file.startWrite();
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
				cache.writeTo(out);
				// Flushing moves the buffered bytes into the file stream before finishWrite closes
				// it and swaps the new file in; without it the tail of the data would be lost.
				out.flush();
				file.finishWrite(stream);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
				if (stream != null) {
					// failWrite discards the partly written new file and leaves the previous one
					// in place.
					file.failWrite(stream);
				}
			}
		}
		Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The echoed name lets a receiver match the result to its request; the map itself is not
		// sent back.
		result.putExtra(AudioCacheService.EXTRA_KEY_FILENAME, filename);
		sendBroadcast(result);
	}
}
