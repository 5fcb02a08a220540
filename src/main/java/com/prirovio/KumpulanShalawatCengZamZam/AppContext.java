/*
 * Holds no state and cannot be instantiated. Each get() repeats the reflective lookup, and any
 * reflection failure surfaces as an unchecked IllegalStateException.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.Context;

/**
 * The running application, for the static helpers whose callers hand them no Context
 * (ConnectivityChecker.isConnected, AudioCacheMap.getCacheDirPath). The framework keeps it in
 * ActivityThread.currentApplication(), which the SDK does not publish, so it is reached by
 * reflection.
 */
final class AppContext {

	private AppContext() {
	}

	static Context get() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No application", e);
		}
	}
}
