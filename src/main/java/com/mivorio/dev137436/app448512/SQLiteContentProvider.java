/*
 * Abstract ContentProvider base holding a per-thread transaction flag.
 */
package com.mivorio.dev137436.app448512;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	// Class members
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
