/*
 * Reference-counts use of a SQLiteOpenHelper's writable database. getDatabase and beginTransaction
 * each take a reference, and release and endTransaction each drop one. Dropping the last reference
 * closes the helper, and the next access reopens it. A transaction holds its own reference, which
 * keeps the database open across the separate acquire/release pairs of the calls made inside it.
 */
package com.melnovan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDbSession implements DbSession {

	private Context context;
	private SQLiteOpenHelper dbHelper;

	private int refCount = 0;

	public BaseDbSession(Context context) {
		this.context = context;
		// createHelper runs from this constructor, before a subclass's own field initializers, so
		// it must not depend on them.
		initHelper();
	}

	public Context getContext() {
		return context;
	}

	private void initHelper() {
		if (dbHelper == null) {
			dbHelper = createHelper();
		}
	}

	protected abstract SQLiteOpenHelper createHelper();

	private SQLiteDatabase getWritableDb() {
		return dbHelper.getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getDatabase() {
		acquire();
		return getWritableDb();
	}

	@Override
	public void release() {
		releaseRef();
	}

	@Override
	public void beginTransaction() {
		acquire();
		getWritableDb().beginTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		// Takes no reference, so call it only between beginTransaction and endTransaction.
		getWritableDb().setTransactionSuccessful();
	}

	@Override
	public void endTransaction() {
		getWritableDb().endTransaction();
		releaseRef();
	}

	private void closeHelper() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			closeHelper();
		} finally {
			super.finalize();
		}
	}

	public void acquire() {
		synchronized (this) {
			refCount++;
		}
	}

	public void releaseRef() {
		synchronized (this) {
			if (refCount <= 0) {
				throw new IllegalStateException("attempt to release an not acquired object: "
						+ this);
			}
			// Closed under the lock, so an acquire on another thread waits and then reopens.
			if (--refCount == 0) {
				closeDb();
			}
		}
	}

	private void closeDb() {
		dbHelper.close();
	}

}
