/*
 * Answers two checks made before downloading: whether a network is connected now, and whether
 * shared storage is mounted writable. Both are static and read system state afresh on every call,
 * so nothing is cached between calls.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the device can download now and has its shared storage mounted.
 */
public final class ConnectivityChecker {

	private ConnectivityChecker() {
	}

	/** True when the device has a connected network. */
	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) AppContext.get()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The manager can be null, and then the answer is simply false rather than an exception.
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** True when shared (external) storage is mounted for reading and writing. */
	public static boolean isExternalStorageAvailable() {
		// Read-only mounts report a different state than MEDIA_MOUNTED, so they count as
		// unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
