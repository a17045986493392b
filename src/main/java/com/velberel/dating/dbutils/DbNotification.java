/*
 * Keeps notification records in a local SQLite table, one row per no_id. The insert replaces any
 * earlier row with the same no_id by selecting, deleting and inserting inside one transaction. The
 * inner helper creates the table on first open and drops and rebuilds it on a version change.
 * Every method uses the one writable handle opened in the constructor, so closeDb must come after
 * all other calls.
 */
package com.velberel.dating.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.velberel.dating.model.NotificationInfo_1;

import java.util.Vector;

public class DbNotification {
	private SQLiteDatabase db;
	private DbNotification.SqlLitesHelper helper;
	private static DbNotification instance = null;

	/**
	 * Opening the writable database here runs the helper's onCreate when the database file does
	 * not yet exist.
	 */
	public DbNotification(Context context) {

		this.helper = new DbNotification.SqlLitesHelper(context);
		this.db = helper.getWritableDatabase();
	}

	public void closeDb() {
		db.close();
		helper.close();
	}

	/**
	 * Builds the shared instance from the application context on the first call and returns that
	 * same instance afterwards, whatever context is passed.
	 */
	public DbNotification getInstance(Context context) {
		if (instance == null) {
			instance = new DbNotification(context.getApplicationContext());
		}
		return instance;
	}


	private class SqlLitesHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "com_velberel_dating_notification_new_db";
		//修改数据库增加表时,修改DB_VERSION
		private static final int DB_VERSION = 1;

		// table_1：notification_info_1

		public SqlLitesHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS notification_info_1 ( _id INTEGER PRIMARY KEY AUTOINCREMENT,no_id INTEGER,push_type text,user_id INTEGER,nickname text,photo_url text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Any version change discards every stored notification, because the table is dropped
			// before it is recreated.
			this.dropTable(db);
			this.onCreate(db);
		}

		private void dropTable(SQLiteDatabase db) {

			db.execSQL("DROP TABLE IF EXISTS notification_info_1");
		}
	}

	public boolean insertNotificationInfoBySql(NotificationInfo_1 notificationInfo) {
		SQLiteStatement insert = null;
		try {
			// the delete of an old row with this no_id rolls back with a failed insert
			db.beginTransaction();
			// The lookup and the delete run on the same handle, inside the transaction already
			// opened above.
			Vector<NotificationInfo_1> selectList = selectNotificationInfoById(notificationInfo.no_id);

			if(selectList.size() > 0)
			{
				delNotification(notificationInfo.no_id);

			}
			Vector<NotificationInfo_1> list = new Vector<NotificationInfo_1>();
			list.add(notificationInfo);

			insert = db.compileStatement("insert into notification_info_1 (no_id,push_type,user_id,nickname,photo_url) values(?,?,?,?,?)");
			// The list holds only the argument, so this loop binds and executes exactly once.
			for (NotificationInfo_1 notificationInfo_inner : list) {

				insert.bindLong(1, notificationInfo.no_id);
				insert.bindString(2, notificationInfo_inner.push_type);
				insert.bindLong(3, notificationInfo.user_id);
				insert.bindString(4, notificationInfo_inner.nickname);
				insert.bindString(5, notificationInfo_inner.photo_url);
				// Returning here skips setTransactionSuccessful, so the endTransaction in finally
				// also rolls back the delete.
				if (insert.executeInsert() < 0) {
					return false;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {

			try {
				if (db != null) {
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			if (insert != null)
				insert.close();
		}
		return true;
	}

	/**
	 * Returns every row whose no_id matches, or an empty Vector when none match. An exception
	 * during the read is swallowed, and the rows read so far are returned.
	 */
	public Vector<NotificationInfo_1> selectNotificationInfoById(int noId) {
		Cursor cursor = null;
		Vector<NotificationInfo_1> notificationInfoList = new Vector<NotificationInfo_1>();
		try {
			cursor = db.rawQuery("select * from notification_info_1 where (no_id = ?)", new String[] { String.valueOf(noId) });

			while (cursor.moveToNext()) {
				NotificationInfo_1 notificationInfo = new NotificationInfo_1();

				// Column 0 of select * is _id, so the fields start at index 1 in the order of the
				// table definition.
				notificationInfo.no_id = cursor.getInt(1);
				notificationInfo.push_type = cursor.getString(2);
				notificationInfo.user_id = cursor.getInt(3);
				notificationInfo.nickname = cursor.getString(4);
				notificationInfo.photo_url = cursor.getString(5);
				notificationInfoList.add(notificationInfo);



			}
		} catch (Exception localException) {

		} finally {

			if (cursor != null)
				cursor.close();

		}

		return notificationInfoList;

	}

	/**
	 * Removes all rows with this no_id; when no row matches, nothing changes and no error is
	 * raised.
	 */
	public void delNotification(int no_id)
	{
		db.execSQL("delete from notification_info_1 where (no_id = ?)",new String[] { String.valueOf(no_id)});
	}

}
