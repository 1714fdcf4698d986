/*
 * Hands out a database reference that must be released, plus calls that bracket a transaction.
 */
package com.melnovan.db;

import android.database.sqlite.SQLiteDatabase;

public interface DbSession {

	SQLiteDatabase getDatabase();

	void release();

	void beginTransaction();

	void setTransactionSuccessful();

	void endTransaction();

}
