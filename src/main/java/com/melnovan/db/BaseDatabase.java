/*
 * Gives reference-counted access to one SQLite database whose open helper a subclass supplies.
 * Each getDatabase or beginTransaction call adds a reference, and releaseDatabase or
 * endTransaction drops one. When the count returns to zero the helper is closed, and the next call
 * reopens the database through the same helper. Callers must pair every acquisition with exactly
 * one release, or the database stays open or release throws.
 */
package com.melnovan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabase implements DbSession {

	private Context context;
	
	private SQLiteOpenHelper helper;
	/**
	 * Number of acquisitions not yet released; guarded by this object's lock.
	 */
	private int refCount = 0;
	
	public BaseDatabase(Context context){
		this.context = context;
		// Runs the subclass's createHelper before the subclass constructor body, so it cannot rely
		// on the subclass's own fields being set.
		initHelper();
	}

	public Context getContext(){
		return context;
	}
	
	private void initHelper(){
		if(helper == null){
			helper = createHelper();
		}
	}
	
	protected abstract SQLiteOpenHelper createHelper();
	
	private SQLiteDatabase getWritableDb(){
		return helper.getWritableDatabase();
	}
	
	@Override
	public SQLiteDatabase getDatabase(){
		acquire();
		return getWritableDb();
	}
	
	public void releaseDatabase(){
		release();
	}
	
	@Override
	public void beginTransaction() {
        acquire();
        getWritableDb().beginTransaction();
    }

	@Override
    public void setTransactionSuccessful() {
        getWritableDb().setTransactionSuccessful();
    }
    
	@Override
    public void endTransaction() {
        getWritableDb().endTransaction();
        release();
    }
	
	private void closeHelper(){
		if(helper != null){
			helper.close();
			helper = null;
		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		try{
			closeHelper();
			
		}finally{
			super.finalize();
		}
	}

	public void acquire(){
		synchronized(this){
			refCount++;
		}
	}
	
	/** Drops one reference; the helper is closed when none remain. */
	public void release(){
		synchronized(this){
			if(refCount <= 0){
				throw new IllegalStateException("attempt to release an not acquired object: "+this);
			}
			// Closed under the lock, so an acquire on another thread waits and then reopens.
			if(--refCount == 0){
				closeDb();
			}
		}
	}
	
	private void closeDb(){
		helper.close();
	}
}
