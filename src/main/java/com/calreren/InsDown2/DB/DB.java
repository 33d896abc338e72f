/*
 * Keeps the app's SQLite store behind one shared DB object. getInstance builds it and opens a
 * writable database through the nested helper, and each data method first calls chkDB, which
 * reopens a missing or closed handle. The helper and database handle are static, so close()
 * affects every caller until the next chkDB. History rows are written by reflecting over an
 * InstaData's public fields and read back the same way, matching field names to column names. A
 * keyed table records URLs being checked, and a counter table seeded with one row holds a download
 * count that callers add to, decrement or read.
 */
package com.calreren.InsDown2.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.calreren.InsDown2.Model.InstaData;
import com.calreren.InsDown2.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DB {

	/**
	 * Created on the first getInstance call; close() does not clear it, so later calls get the
	 * same object and rely on chkDB to reopen.
	 */
	private static DB instance = null;
	/**
	 * Static and shared with mDb; close() sets it to null, which is the signal chkDB uses to build
	 * a new helper.
	 */
	private static DatabaseHelper mDbHelper =null;
	private static SQLiteDatabase mDb=null;
	/**
	 * Context from the first getInstance call, reused each time chkDB reopens the database.
	 */
	private Context mContext;
	/**
	 * Only deleteAll synchronizes on this lock; the other methods run unguarded.
	 */
	private Object mSync = new Object();

	private DB(Context ctx) {
		this.mContext = ctx;
	}

	private DB open() throws SQLException {
		return open(false);
	}

	/**
	 * Builds a new helper and writable handle when none exists or when isForce is set; otherwise
	 * it keeps the current handle, so a plain open() after the first is a no-op.
	 */
	private DB open(boolean isForce) throws SQLException {

		if (mDbHelper == null || isForce) {
			mDbHelper = new DatabaseHelper(mContext);
			mDb = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * Ends any pending transaction before closing, because closing with a transaction still open
	 * would leave it unfinished.
	 */
	public DB close() throws SQLException {

		endDBTransaction();

		if (mDb != null && mDb.isOpen() == true) {
			// When the handle is locked by any thread it is not closed here; the method waits 500
			// ms and then goes on to close the helper anyway.
			if (DbLockeClose() == false) {
				// close error
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}

		return this;
	}

	/**
	 * Closes the handle only when neither this thread nor another holds its lock, and reports
	 * whether it did; a null handle counts as not closed.
	 */
	private boolean DbLockeClose() {
		if (mDb != null) {
			if (mDb.isDbLockedByCurrentThread() == false
					&& mDb.isDbLockedByOtherThreads() == false) {
				mDb.close();
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	/**
	 * Calling endTransaction without a prior setTransactionSuccessful rolls the work back, so
	 * setDownloadInfo's failed writes are undone here; any error is swallowed.
	 */
	private void endDBTransaction() {
		try {
			if (mDb != null && mDb.isOpen() == true && mDb.inTransaction()== true) {
				mDb.endTransaction(); 
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Each check forces a reopen, so a null helper, null handle or closed handle all lead to a
	 * fresh helper and handle; failures are swallowed and the caller then works with whatever mDb
	 * holds.
	 */
	private void chkDB() {
		try {
			if (mDbHelper == null) {
				open(true);
			}
			if (mDb == null) {
				open(true);
			}
			if (mDb.isOpen() == false) {
				open(true);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Only the history table has a column list; any other name yields null.
	 */
	private String[] getColumns(String tablename) {
		if (tablename.equalsIgnoreCase(DBConfig.TB_FM_HISTORY) == true) {
			return DBConfig.COS_HISTORY_INFO;
		} 
		return null;
	}

	/**
	 * Copies only the keys named in the table's column list, keeping each value's own type; other
	 * Number kinds are stored as int and anything else as its toString text, and keys with null
	 * values are dropped.
	 */
	private ContentValues checkValues(String tablename, ContentValues values) {

		ContentValues retValues = new ContentValues();
		String[] columns = getColumns(tablename);
		for (String k:columns) {
			Object value = values.get(k);

			if (value != null) {
				try {
					if (value instanceof String) {
						retValues.put(k, (String)value);

					} else if (value instanceof Long) {
						retValues.put(k, (Long)value);

					} else if (value instanceof Integer) {
						retValues.put(k, (Integer)value);

					} else if (value instanceof Short) {
						retValues.put(k, (Short)value);

					} else if (value instanceof Byte) {
						retValues.put(k, (Byte)value);

					} else if (value instanceof Double) {
						retValues.put(k, (Double)value);

					} else if (value instanceof Float) {
						retValues.put(k, (Float)value);

					} else if (value instanceof Boolean) {
						retValues.put(k, (Boolean)value);

					} else if (value instanceof byte[]) {
						retValues.put(k, (byte[])value);

					} else if (value instanceof Number) {
						retValues.put(k, ((Number) value).intValue());

					} else {
						retValues.put(k, value.toString());
					}
				} catch (Exception e) {
					retValues.put(k, value.toString());
				}
			}
		}

		return retValues;

	}

	private static ContentValues setContentValue(Object o) {

		return setContentValue(o,null);
	}

	/**
	 * Builds ContentValues from the object's public fields by their simple type names. Fields
	 * typed List or Bitmap are skipped, as are null fields. A field whose text is empty is also
	 * skipped unless its name appears in notzeroColumn (case-insensitive): an empty name is left
	 * out by default, but kept if notzeroColumn holds "name". Primitive fields are boxed, so never
	 * null, and 0 prints as "0", so they are always written.
	 */
	private static ContentValues setContentValue(Object o,String[] notzeroColumn) {

		ContentValues values = new ContentValues();

		try {
			Field[] fields = o.getClass().getFields();

			for (Field field : fields) {
				String name = field.getType().getSimpleName();
				if (name.contains("List") == true || name.contains("Bitmap") == true) {
					continue;
				}

				Object value = field.get(o);
				if (field.get(o) != null) {

					if (value.toString().length() == 0) {

						boolean isAdd = true;
						if (notzeroColumn != null) {
							for (String sv:notzeroColumn) {

								if (sv.equalsIgnoreCase(field.getName()) == true) {
									isAdd = false;
									break;
								}
							}

						}
						if (isAdd == true) {
							continue;
						}
					}

					// Primitives are read with their typed getters so the column gets a numeric or
					// boolean value rather than text.
					if (name.equals("byte")) {
						values.put(field.getName(), field.getByte(o));
					} else if (name.equals("short")) {
						values.put(field.getName(), field.getShort(o));
					} else if (name.equals("int")) {
						values.put(field.getName(), field.getInt(o));
					} else if (name.equals("long")) {
						values.put(field.getName(), field.getLong(o));
					} else if (name.equals("float")) {
						values.put(field.getName(), field.getFloat(o));
					} else if (name.equals("double")) {
						values.put(field.getName(), field.getDouble(o));
					} else if (name.equals("char")) {
						values.put(field.getName(), field.get(o).toString());
					} else if (name.equals("boolean")) {
						values.put(field.getName(), field.getBoolean(o));
					} else if (name.equals("String")) {
						values.put(field.getName(), field.get(o).toString());
					} else {
						// Any other type is stored as its text form via string concatenation.
						values.put(field.getName(), field.get(o) + "");
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return values;
	}



	/**
	 * Fills the object's public fields from the cursor's current row by matching column names;
	 * fields without a column are left as they were, and reflection errors are only printed, so
	 * the remaining fields still get filled.
	 */
	private static void insertValue(Object o, Cursor c) {
		Field[] fields = o.getClass().getFields();
		for (Field field : fields) {
			String name = field.getType().getSimpleName();
			if (c.getColumnIndex(field.getName()) < 0) {
				continue;
			}
			try {
				if (name.equals("byte")) {
					field.set(o, c.getBlob(c.getColumnIndexOrThrow(field.getName())));
				} else if (name.equals("short")) {
					field.set(o, c.getShort(c.getColumnIndexOrThrow(field.getName())));
				} else if (name.equals("int")) {
					field.set(o, c.getInt(c.getColumnIndexOrThrow(field.getName())));
				} else if (name.equals("long")) {
					field.set(o, c.getLong(c.getColumnIndexOrThrow(field.getName())));
				} else if (name.equals("float")) {
					field.set(o, c.getFloat(c.getColumnIndexOrThrow(field.getName())));
				} else if (name.equals("double")) {
					field.set(o, c.getDouble(c.getColumnIndexOrThrow(field.getName())));
				} else if (name.equals("char")) {
					field.set(o, c.getString(c.getColumnIndexOrThrow(field.getName())));
				} else if (name.equals("boolean")) {
					// Booleans are read as text, so only "true" or "1" gives true; any other
					// stored text gives false.
					String result = c.getString(c.getColumnIndexOrThrow(field.getName()));
					if (result.equals("true") || result.equals("1")) {
						field.set(o, true);
					} else {
						field.set(o, false);
					}
				} else if (name.equals("String")) {
					field.set(o, c.getString(c.getColumnIndexOrThrow(field.getName())));
				} else {

					// List-typed fields are left untouched even when a column of that name exists.
					if (name.equals("List")) {
						continue;
					}
					System.out.println("#### name : " + name);

					field.set(o, c.getString(c.getColumnIndexOrThrow(field.getName())));
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * getWritableDatabase and close are synchronized on the helper so opening and closing the same
	 * helper do not overlap.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {


		public DatabaseHelper(Context context) {
			super(context, DBConfig.DB_NAME, null, DBConfig.DB_VERSION);
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			return super.getWritableDatabase();
		}
		@Override
		public synchronized void close() {
			super.close();

		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates all three tables on a fresh install; each statement uses IF NOT EXISTS.
			db.execSQL(DBConfig.CREATE_TB_HISTORY);
			db.execSQL(DBConfig.CREATE_TB_DOWNLOADCHECK);
			db.execSQL(DBConfig.CREATE_TB_DOWNLOADINFO);

		}

		/**
		 * Runs each statement in its own try so one failure, such as adding a column that already
		 * exists, is logged and the rest still run.
		 */
		private void execRawQuery(SQLiteDatabase db, String[] rawQuery) {

			if (rawQuery != null) {
				for (int i = 0; i < rawQuery.length; i++) {
					try {
						db.execSQL(rawQuery[i]);
					} catch (Exception e) {
						Log.exception(e);
					}
				}
			}
		}

		/**
		 * No table is dropped, so existing rows are kept. It adds the history notdownload column,
		 * creates the check and counter tables if they are absent, and adds a date column to the
		 * check table; steps that were already applied fail and are skipped.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.i("Upgrading database from version "  + oldVersion + " to "  + newVersion + ", which will destroy all old data");

			List<String> rawQuery = new ArrayList<>();
			rawQuery.add("alter table "+DBConfig.TB_FM_HISTORY+" add column "+DBConfig.CO_HISTORY_NOTDOWNLOAD+" INTEGER DEFAULT 1");
			rawQuery.add(DBConfig.CREATE_TB_DOWNLOADCHECK);
			rawQuery.add(DBConfig.CREATE_TB_DOWNLOADINFO);
			rawQuery.add("alter table "+DBConfig.TB_FM_DOWNLOADCHECK+" add column "+DBConfig.CO_HISTORY_DATE+" DATETIME DEFAULT (datetime('now','localtime'))");


			execRawQuery(db, rawQuery.toArray(new String[rawQuery.size()]));

		}



	}

	/**
	 * Opening happens once here, on the first call; later calls return the same object and ignore
	 * the context passed.
	 */
	public static DB getInstance(Context ctx) {
		if (instance == null) {
			instance = new DB(ctx).open();
		}

		return instance;
	}



	/**
	 * Removes every history row; any error is swallowed.
	 */
	public void deleteAll() {
		synchronized (mSync) {

			try {
				chkDB();

				mDb.delete(DBConfig.TB_FM_HISTORY, null, null);
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Upsert keyed on downloadURL: it tries an update first and inserts only when no row matched,
	 * all inside one transaction so a failed insert rolls back.
	 */
	public void setDownloadInfo(InstaData set) {

		if (set == null) {
			return;
		}

		chkDB();

		try {
			mDb.beginTransaction();

			ContentValues values = setContentValue(set);
			// The key column is dropped so an update never rewrites it and an insert lets
			// AUTOINCREMENT assign it.
			values.remove(DBConfig.CO_HISTORY_NO);
			set.removeDBNotFiled(values);

			Log.d("values : " + values);

			// When several rows share the URL, all of them are updated.
			if (mDb.update(DBConfig.TB_FM_HISTORY, values, DBConfig.CO_HISTORY_DOWNLOADURL + "=? ", new String[]{set.downloadURL})< 1) {
				long cmd_result = mDb.insertOrThrow(DBConfig.TB_FM_HISTORY, null, values);
				Log.i("mDb insert result : " + cmd_result);
			}


			// Without this call, endDBTransaction in finally rolls the write back, which is what
			// happens when insertOrThrow throws.
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("DBERROR : " + e.getMessage());
		} finally {
			endDBTransaction();
		}
	}

	/**
	 * Writes only the notdownload value to every history row whose downloadURL matches, then reads
	 * those rows back and logs them.
	 */
	public Pair<String, String> updateDownloadInfo(InstaData set) {

		chkDB();

		Pair<String, String> result = null;

		try {

			ContentValues values = new ContentValues();
			values.put(DBConfig.CO_HISTORY_NOTDOWNLOAD, set.notdownload);

			Log.d("values : "+values);

			long cmd_result = mDb.update(DBConfig.TB_FM_HISTORY, values, DBConfig.CO_HISTORY_DOWNLOADURL + "=? ", new String[]{set.downloadURL+""});
			Log.d("downloadurl update : " + cmd_result);


			String query = "select * from " + DBConfig.TB_FM_HISTORY + " where "+DBConfig.CO_HISTORY_DOWNLOADURL + " = ?";
			Cursor cursor = mDb.rawQuery(query, new String[]{set.downloadURL+""});


			if (cursor != null && cursor.getCount() > 0) {


				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					InstaData data = new InstaData();

					insertValue(data, cursor);


					Log.d("set downloadurl : " + data.downloadURL);


					cursor.moveToNext();
				}
			}
			cursor.close();

			if (cmd_result < 1) {
				Log.e("mDb insert result : " + cmd_result);
			}

		} catch (Exception e) {
			Log.e("DBERROR : " + e.getMessage());
		}

		return result;
	}

	/**
	 * The delete is run through rawQuery; getCount steps the statement so it actually executes.
	 * The method returns true unless that throws.
	 */
	public boolean deleteDownloadInfo(long no) {

		chkDB();

		try {

			String query = "delete from " + DBConfig.TB_FM_HISTORY + " where no="+no;
			Log.d("query : "+query);
			Cursor cursor = mDb.rawQuery(query, null);
			Log.d("cursor size : "+cursor.getCount());
			cursor.close();

			return true;
		} catch (Exception e) {
			Log.e("DBERROR : " + e.getMessage());
		}

		return false;
	}


	/**
	 * Returns up to 100 history rows, newest key first; on any error it returns whatever rows were
	 * gathered so far.
	 */
	public ArrayList<InstaData> getDownloadList() {

		ArrayList<InstaData> infos = new ArrayList<InstaData>();


		try {

			chkDB();



			String query = "select * from " + DBConfig.TB_FM_HISTORY + " order by "+DBConfig.CO_HISTORY_NO+" desc limit 100";
			Cursor cursor = mDb.rawQuery(query, null);
			Log.d("cursor size : "+cursor.getCount());

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					InstaData set = new InstaData();

					insertValue(set, cursor);



					infos.add(set);

					cursor.moveToNext();
				}
			}
			cursor.close();

		} catch (Exception e) {
			Log.exception(e);

		}

		return infos;
	}


	/**
	 * Returns true when no row matches or on error. With matches, every row is read in turn, and
	 * the last one read decides the result.
	 */
	public boolean getDownloadList(String downloadURL) {

		String query = "select * from " + DBConfig.TB_FM_HISTORY + " where "+DBConfig.CO_HISTORY_DOWNLOADURL + " = ? order by "+DBConfig.CO_HISTORY_NO+" desc limit 100";

		try {

			chkDB();



		Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(downloadURL)});
		Log.d("cursor size : "+cursor.getCount());

		InstaData set = null;
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				set = new InstaData();

				insertValue(set, cursor);
				cursor.moveToNext();
			}
			cursor.close();

			Log.d("set.notdownload : "+set.notdownload);

			// With the descending order, the last row read is the oldest of the first 100 matches;
			// the result is true only if its notdownload is -1.
			return set.notdownload == -1;
		}
		cursor.close();

		} catch (Exception e) {
			Log.exception(e);

		}

		return true;
	}

	/**
	 * Returns the notdownload value of the last matching row read (the oldest of the first 100 by
	 * key), or 0 when none match or on error.
	 */
	public int getDownloadStatus(String downloadURL) {

		String query = "select * from " + DBConfig.TB_FM_HISTORY + " where "+DBConfig.CO_HISTORY_DOWNLOADURL + " = ? order by "+DBConfig.CO_HISTORY_NO+" desc limit 100";

		try {

			chkDB();



		Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(downloadURL)});
		Log.d("cursor size : "+cursor.getCount());

		InstaData set = null;
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				set = new InstaData();

				insertValue(set, cursor);
				cursor.moveToNext();
			}
			cursor.close();

			Log.d("set.notdownload : "+set.notdownload);

			return set.notdownload;
		}
		cursor.close();

		} catch (Exception e) {
			Log.exception(e);

		}

		return 0;
	}

	/**
	 * Records the URL in the check table. The primary key on downloadURL makes a second insert of
	 * the same URL throw, which returns false; a first insert returns true.
	 */
	public boolean checkDownloadURL(String downloadURL) {
		Log.d("checkURL insert : "+downloadURL);
		String query = "insert into " + DBConfig.TB_FM_DOWNLOADCHECK + " (downloadURL) VALUES (?)";

		try {

			chkDB();



			// getCount forces the insert to run; an insert yields no rows, so a successful insert
			// falls through to true.
			Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(downloadURL)});

			Log.d("cursor size : "+cursor.getCount());


			if (cursor != null && cursor.getCount() > 0) {
				cursor.close();
				return false;
			}
			cursor.close();
	
		} catch (Exception e) {
			Log.exception(e);
			return false;
		}

		return true;
	}

	/**
	 * Deletes the URL from the check table. The delete runs when getCount steps it and returns no
	 * rows, so a normal run gives false; only an exception gives true.
	 */
	public boolean removecheckDownloadURL(String downloadURL) {

		Log.d("checkURL : "+downloadURL);

		String query = "delete from " + DBConfig.TB_FM_DOWNLOADCHECK + " where "+DBConfig.CO_HISTORY_DOWNLOADURL + "=?";

		try {

			chkDB();



		Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(downloadURL)});
		Log.d("cursor size : "+cursor.getCount());


		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return false;
		}
		cursor.close();
		} catch (Exception e) {
			Log.exception(e);
			return true;
		}

		return false;
	}

	/**
	 * Seeds the counter table with count only when it has no rows, so later calls leave an
	 * existing count alone.
	 */
	public void initDownloadCount(String count) {
		Log.d("-- DB initDownloadCount");

		// This query text is only logged; the row itself goes in through ContentValues below.
		String query = "insert into " + DBConfig.TB_FM_DOWNCOUNT + " (downloadcount) VALUES ("+count+")";

		try {


			chkDB();
			Cursor cursor = mDb.rawQuery("select count(*) from "+DBConfig.TB_FM_DOWNCOUNT, null);

			int total = 0;
			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();
				total = cursor.getInt(0);
				cursor.close();

				if (total == 0) {
					Log.d("-- DB init : "+query);
					ContentValues values = new ContentValues();
					values.put(DBConfig.CO_DOWNLOAD_COUNT, count);
					mDb.insert(DBConfig.TB_FM_DOWNCOUNT, null, values);
				} else {
					Log.d("-- DB init : "+total);
				}
			} else {
				cursor.close();

			}
		} catch (Exception e) {
			Log.exception(e);

		}

	}

	/**
	 * Reads the first column of the first counter row (0 if the table is empty), adds addcount,
	 * clamps below at 0 and writes it back. A stored 5 with addcount -8 gives -3, stored and
	 * returned as 0.
	 */
	public int addDownloadCount(int addcount) {
		Log.d("-- DB addDownloadCount");
		int tmpCount = 0;

		String query = "select * from " + DBConfig.TB_FM_DOWNCOUNT;

		Cursor cursor = null;
		try {

			chkDB();

			cursor = mDb.rawQuery(query, null);
			Log.d("--cursor size : "+cursor.getCount());

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();
				tmpCount = cursor.getInt(0);
			}
			cursor.close();

			tmpCount += addcount;

			if (tmpCount < 0) {
				tmpCount = 0;
			}

			ContentValues values = new ContentValues();
			values.put(DBConfig.CO_DOWNLOAD_COUNT, tmpCount);
			// No where clause, so every row in the counter table gets the new value; with an empty
			// table nothing is written but the sum is still returned.
			long cmd_result = mDb.update(DBConfig.TB_FM_DOWNCOUNT, values, null, null);
			Log.d("downloadurl update : " + cmd_result);

			Log.d("count : "+tmpCount);

		} catch (Exception e) {
			Log.exception(e);
		}

		return tmpCount;

	}

	/**
	 * Returns the stored count; with isDown it first takes one off and saves it, so a stored 0
	 * stays 0 and 7 becomes 6. Any error returns 0.
	 */
	public int getDownloadCount(boolean isDown) {

		Log.d("-- DB getDownloadCount");

		String query = "select * from " + DBConfig.TB_FM_DOWNCOUNT;

		int tmpCount = 0;

		try {

			chkDB();



			Cursor cursor = mDb.rawQuery(query, null);
			Log.d("--cursor size : "+cursor.getCount());

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();
				tmpCount = cursor.getInt(0);
			}

			cursor.close();

			if (isDown == true) {
				tmpCount--;

				if (tmpCount < 0) {
					tmpCount = 0;
				}


				ContentValues values = new ContentValues();
				values.put(DBConfig.CO_DOWNLOAD_COUNT, tmpCount);
				long cmd_result = mDb.update(DBConfig.TB_FM_DOWNCOUNT, values, null, null);
				Log.d("downloadurl update : " + cmd_result);

			}

			Log.d("count : "+tmpCount);

		} catch (Exception e) {
			Log.exception(e);
			return 0;
		}

		return tmpCount;
	}
}
