/*
 * Deletes a batch of files on a background thread and reports one combined result on the main
 * thread. It is a one-shot AsyncTask, so each batch needs a new instance.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread: execute(paths) deletes them in the background and then
 * tells the listener on the main thread whether every one was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onResult(boolean result);
	}

	private final DeleteListener listener;

	public FileDeleter(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			// The non-short-circuit &= tries every path even after one fails. A missing file
			// counts as a failure, because delete returns false for it.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The listener may be null when the caller wants no result.
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
