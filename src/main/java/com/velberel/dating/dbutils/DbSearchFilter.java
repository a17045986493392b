/*
 * Stores one search filter per user in its own SQLite database: gender, orientation, country,
 * state and city identifiers and names, and an age range. insertSearchFilter adds a row only when
 * none exists for the user_id and otherwise leaves the stored row as it is. updateInfoByUserId
 * rewrites the fields of an existing row, and selectInfoByUserId reads it back. All three share
 * the writable handle opened in the constructor, and closeDb closes that handle and the helper.
 */
package com.velberel.dating.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.velberel.dating.model.SearchFilterInfo;

import java.util.Vector;

public class DbSearchFilter {
	private SQLiteDatabase db;
	private DbSearchFilter.SqlLitesHelper helper;
	private static DbSearchFilter instance = null;

	public DbSearchFilter(Context context) {

		this.helper = new SqlLitesHelper(context);
		this.db = helper.getWritableDatabase();
	}

	public void closeDb() {
		db.close();
		helper.close();
	}

	/**
	 * Lazily creates the shared instance from the application context, so the stored object keeps
	 * that context rather than the caller's; later calls return it whatever context is passed.
	 */
	public DbSearchFilter getInstance(Context context) {
		if (instance == null) {
			instance = new DbSearchFilter(context.getApplicationContext());
		}
		return instance;
	}

	private class SqlLitesHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "com_velberel_dating_searchfilter_db";
		//修改数据库增加表时,修改DB_VERSION
		private static final int DB_VERSION = 1;

		// table_1：searchfilter_info

		public SqlLitesHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS searchfilter_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,user_id INTEGER,gender INTEGER,orientation INTEGER,country_id text,country_name text,country_iso text,state_id text,state_name text,city_id text,city_name text,filter_min_age INTEGER,filter_max_age INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Dropping before recreating means any DB_VERSION change deletes every saved filter.
			this.dropTable(db);
			this.onCreate(db);
		}

		private void dropTable(SQLiteDatabase db) {

			db.execSQL("DROP TABLE IF EXISTS searchfilter_info");
		}
	}

	/**
	 * Returns true both when a new row is written and when a row for this user_id already existed,
	 * since that case skips the insert. Returns false only when executeInsert reports a failure or
	 * an exception is thrown.
	 */
	public boolean insertSearchFilter(SearchFilterInfo searchFilterInfo) {
		Cursor cursor = null;
		SQLiteStatement insert = null;
		try {
            cursor = db.rawQuery("select * from searchfilter_info where (user_id = ?)", new String[]{String.valueOf(searchFilterInfo.user_id)});
            // moveToFirst is false only when no row matches the user_id, which is the single case
            // that inserts.
            if (!cursor.moveToFirst()) {
                Vector<SearchFilterInfo> vector = new Vector<SearchFilterInfo>();
                vector.add(searchFilterInfo);
                insert = db.compileStatement("insert into searchfilter_info (user_id,gender,orientation,country_id,country_name,country_iso,state_id,state_name,city_id,city_name,filter_min_age,filter_max_age) values(?,?,?,?,?,?,?,?,?,?,?,?)");
                db.beginTransaction();
                // The vector holds just the argument, so one row is bound and inserted.
                for (SearchFilterInfo searchFilterInfo_inner : vector) {
                    insert.bindLong(1, searchFilterInfo_inner.user_id);
                    insert.bindLong(2, searchFilterInfo_inner.gender);
                    insert.bindLong(3, searchFilterInfo_inner.orientation);
                    insert.bindString(4, searchFilterInfo_inner.country_id);
                    insert.bindString(5, searchFilterInfo_inner.country_name);
                    insert.bindString(6, searchFilterInfo_inner.country_iso);
                    insert.bindString(7, searchFilterInfo_inner.state_id);
                    insert.bindString(8, searchFilterInfo_inner.state_name);
                    insert.bindString(9, searchFilterInfo_inner.city_id);
                    insert.bindString(10, searchFilterInfo_inner.city_name);
                    insert.bindLong(11, searchFilterInfo_inner.filter_min_age);
                    insert.bindLong(12, searchFilterInfo.filter_max_age);
                    if (insert.executeInsert() < 0) {
                        // Leaving without setTransactionSuccessful makes the endTransaction in
                        // finally roll the insert back.
                        return false;
                    }
                }
                db.setTransactionSuccessful();
            }

		} catch (Exception e) {
			return false;
		} finally {

			try {
				if (db != null) {
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();

			}finally {
                // The cursor and statement are closed in an inner finally, so they are released
                // even if endTransaction throws.
                if(cursor != null){
                    cursor.close();
                }
                if(insert != null){
                    insert.close();
                }
            }
		}
		return true;
	}

	/**
	 * Returns null when no row matches or the query throws. If several rows share the user_id,
	 * each one overwrites the object and the last row read is returned.
	 */
	public SearchFilterInfo selectInfoByUserId(int user_id) {
		Cursor cursor = null;
		SearchFilterInfo searchFilterInfo = null;
		try {
			cursor = db.rawQuery("select * from searchfilter_info where (user_id = ?)", new String[] { String.valueOf(user_id) });

			while (cursor.moveToNext()) {
				searchFilterInfo = new SearchFilterInfo();

				// Index 0 is _id, so the field indexes follow the table columns from 1 to 12.
				searchFilterInfo.user_id = cursor.getInt(1);
				searchFilterInfo.gender = cursor.getInt(2);
				searchFilterInfo.orientation = cursor.getInt(3);
				searchFilterInfo.country_id = cursor.getString(4);
				searchFilterInfo.country_name = cursor.getString(5);
				searchFilterInfo.country_iso = cursor.getString(6);
				searchFilterInfo.state_id = cursor.getString(7);
				searchFilterInfo.state_name = cursor.getString(8);
				searchFilterInfo.city_id = cursor.getString(9);
				searchFilterInfo.city_name = cursor.getString(10);
				searchFilterInfo.filter_min_age = cursor.getInt(11);
                searchFilterInfo.filter_max_age = cursor.getInt(12);

			}
		} catch (Exception localException) {

		} finally {

			if (cursor != null)
				cursor.close();

		}

		return searchFilterInfo;
	}

	/**
	 * Changes only the row whose user_id matches; with no such row nothing is written. Any
	 * exception is swallowed, so the caller gets no signal in either case. The arguments follow
	 * the order of the placeholders, with user_id last for the where clause.
	 */
	public void updateInfoByUserId(SearchFilterInfo searchFilterInfo) {
		try {

			db.execSQL("update searchfilter_info set gender = ?,orientation = ?,country_id = ?,country_name = ?,country_iso = ?,state_id = ?,state_name = ?,city_id = ?,city_name = ?,filter_min_age = ?,filter_max_age = ? where user_id = ?", new String[]{String.valueOf(searchFilterInfo.gender),String.valueOf(searchFilterInfo.orientation),searchFilterInfo.country_id,searchFilterInfo.country_name,searchFilterInfo.country_iso,searchFilterInfo.state_id,searchFilterInfo.state_name,searchFilterInfo.city_id,searchFilterInfo.city_name,String.valueOf(searchFilterInfo.filter_min_age),String.valueOf(searchFilterInfo.filter_max_age),String.valueOf(searchFilterInfo.user_id)});

		} catch (Exception e) {
		}

	}
}
