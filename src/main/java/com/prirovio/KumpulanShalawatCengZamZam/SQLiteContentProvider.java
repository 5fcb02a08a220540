package com.prirovio.KumpulanShalawatCengZamZam;

import android.content.ContentProvider;

/**
 * Base class for a ContentProvider to a local sqlite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{
	/**
	 * Each thread sees its own value. get() returns null until that thread sets it.
	 */
	private final ThreadLocal<Boolean> inTransaction =
		new ThreadLocal<Boolean>();
}
