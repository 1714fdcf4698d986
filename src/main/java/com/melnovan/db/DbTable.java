/*
 * Wraps single-table inserts, replaces, updates, deletes and raw queries over a DbSession. Every
 * method takes a reference with getDatabase and gives it back in a finally block, so the count
 * stays balanced even when SQLite throws. The database therefore closes after each call unless a
 * transaction keeps it open.
 */
package com.melnovan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class DbTable {

	private DbSession db;
	private String tableName;

	public DbTable(DbSession db, String tableName) {
		this.db = db;
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public boolean insert(ContentValues cv) {
		SQLiteDatabase rdb = db.getDatabase();
		try {
			// SQLiteDatabase returns -1 on failure, which becomes false here.
			return rdb.insert(tableName, null, cv) != -1;
		} finally {
			db.release();
		}
	}

	public boolean replace(ContentValues cv) {
		SQLiteDatabase rdb = db.getDatabase();
		try {
			return rdb.replace(tableName, null, cv) != -1;
		} finally {
			db.release();
		}
	}

	public int update(ContentValues cv, String where, String[] whereArgs) {
		SQLiteDatabase rdb = db.getDatabase();
		try {
			return rdb.update(tableName, cv, where, whereArgs);
		} finally {
			db.release();
		}
	}

	public int delete(String where, String[] whereArgs) {
		SQLiteDatabase rdb = db.getDatabase();
		try {
			return rdb.delete(tableName, where, whereArgs);
		} finally {
			db.release();
		}
	}

	/**
	 * A null where clause deletes every row; the return value is the number of rows removed.
	 */
	public int deleteAll() {
		return delete(null, null);
	}

	public <T> T queryOne(String sql, RowMapper<T> mapper) {
		return queryOne(sql, null, mapper);
	}

	public <T> T queryOne(String sql, String[] args, RowMapper<T> mapper) {
		SQLiteDatabase rdb = db.getDatabase();
		T t = null;
		// The cursor closes before the finally block releases the reference, so it is never left
		// open on a closed database. Only the first row is mapped, and no rows yields null.
		try (Cursor c = rdb.rawQuery(sql, args)) {
			if (c.moveToFirst()) {
				t = mapper.mapRow(c);
			}
		} finally {
			db.release();
		}
		return t;
	}

	public <T> List<T> queryList(String sql, RowMapper<T> mapper) {
		return queryList(sql, null, mapper);
	}

	public <T> List<T> queryList(String sql, String[] args, RowMapper<T> mapper) {
		SQLiteDatabase rdb = db.getDatabase();
		List<T> list = new ArrayList<T>();
		try (Cursor c = rdb.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				list.add(mapper.mapRow(c));
			}
		} finally {
			db.release();
		}
		return list;
	}

	public interface RowMapper<T> {

		T mapRow(Cursor cursor);

	}
}
