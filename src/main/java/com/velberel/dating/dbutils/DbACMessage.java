/*
 * Keeps chat messages keyed by user_id in their own SQLite file and offers insert, paged read,
 * delete and update calls on one table. The constructor opens the writable database through the
 * inner helper, which creates the table on first use and recreates it on a version change. Every
 * method then works on the shared db field until closeDb. Rows are found either by msg_id, which
 * stays 0 until updateMessageInfo sets it, or by req_id, which the update calls match on. Most
 * methods catch failures, so callers see false, a short or empty list, 0 or no change instead of
 * an exception.
 */
package com.velberel.dating.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.velberel.dating.model.MessageInfoSub;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DbACMessage {

    private SqlLitesHelper helper;
    /**
     * The one connection opened in the constructor; every method uses it, and it stays open until
     * closeDb.
     */
    private SQLiteDatabase db;
    
    /**
     * SqlLitesHelper
     * 
     */
    private class SqlLitesHelper extends SQLiteOpenHelper {
    	
    	// DB_NAME
    	private static final String DB_NAME = "com_velberel_dating_message_ac_db";
    	// DB_VERSION
    	private static final int DB_VERSION = 1;

    	/**
    	 * @param context
    	 */
    	public SqlLitesHelper(Context context) {
    		// A null cursor factory means default cursors; a stored version below DB_VERSION makes
    		// the helper run onUpgrade.
    		super(context, DB_NAME, null, DB_VERSION);
    	}

    	/* (non-Javadoc)
    	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
    	 */
    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		// This column order fixes the cursor indices the select methods read: _id is 0, msg_id
    		// 1 and so on up to state at 8, so adding or moving a column means changing those
    		// indices too.
    		db.execSQL("CREATE TABLE IF NOT EXISTS message_ac_info ("
    				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT"
    				+ ",msg_id INTEGER"
    				+ ",req_id INTEGER"
    				+ ",user_id INTEGER"
    				+ ",type INTEGER"
    				+ ",message text"
    				+ ",time INTEGER"
    				+ ",addtime text"
    				+ ",state INTEGER"
    				+ ")");
    	}

    	/* (non-Javadoc)
    	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
    	 */
    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		// An upgrade keeps no data: the table is dropped and created again empty.
    		dropTable(db);
    		onCreate(db);
    	}

    	/**
    	 * drop table
    	 * 
    	 * @param db
    	 */
    	private void dropTable(SQLiteDatabase db) {
    		db.execSQL("DROP TABLE IF EXISTS message_ac_info");
    	}
    }
    
    /**
     * Constructor DbACMessage
     * 
     * @param context
     */
    public DbACMessage(Context context) {
        // getWritableDatabase opens or creates the file on the calling thread and runs onCreate or
        // onUpgrade when needed, so the first construction may touch the disk.
        helper = new SqlLitesHelper(context);
        db = helper.getWritableDatabase();
    }
    
    /**
     * Database close
     * 
     */
    public void closeDb() {
        // Every method uses db, so none of them can run on this object after this call.
        db.close();
        helper.close();
    }
    
    
    /** 
     * DbACMessage Instance
     * 
     */
    private static DbACMessage instance = null;
    /**
     * instance is static, so every DbACMessage shares one cached object, opened on the application
     * context.
     */
    public DbACMessage getInstance(Context context) {
        if (instance == null) {
            // With the application context, the cached object holds no reference to the caller's
            // own context, such as an activity.
            instance = new DbACMessage(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * insert MessageListBySql
     * 
     * @param tList
     * @return
     */
    public boolean insertMessageListBySql(List<MessageInfoSub> tList) {
        boolean result = true;
        SQLiteStatement stat = null;
        try {
            String sql="insert into message_ac_info (msg_id,req_id,user_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?)";
            // One compiled statement is reused for every row; only the bound values change on each
            // pass.
            stat = db.compileStatement(sql);
            // All rows share one transaction: if an insert fails or throws,
            // setTransactionSuccessful is never reached and endTransaction in finally rolls back
            // every row added so far.
            db.beginTransaction();
            // An empty list runs no inserts, commits an empty transaction and returns true.
            for (MessageInfoSub t : tList) {
            	long rowid = -1; 
            	// The object's id field goes into the msg_id column, and the select methods read
            	// msg_id back into id.
            	stat.bindLong(1, t.id);          
            	stat.bindLong(2, t.reqId);
                stat.bindLong(3, t.user_id);
                stat.bindLong(4, t.type);
                stat.bindString(5, t.message);
                stat.bindLong(6, t.time);
                stat.bindString(7, t.addtime);
                stat.bindLong(8, t.state);
                rowid = stat.executeInsert();
                // executeInsert gives -1 on failure; the finally block still runs, so the whole
                // batch is rolled back before false is returned.
                if(rowid < 0) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(stat != null) stat.close();
        }
        return result;
    }
    
    /**
     * insert MessageInfoBySql
     * 
     * @param sub
     * @return
     */
    public boolean insertMessageInfoBySql(MessageInfoSub sub) {
        boolean result = true;
        Cursor cursor = null;
        SQLiteStatement stat = null;
        try {
        	
            String strSql = "select * from message_ac_info where (msg_id = ?)";
            Vector<MessageInfoSub> mList = new Vector<MessageInfoSub>();
            
            // sub.id is matched against msg_id. If a row with that msg_id already exists, the
            // method returns true without inserting, so the result does not tell a duplicate from
            // a fresh insert. A sent message has msg_id 0 until its acknowledgement, so 0 matches
            // nothing.
            cursor = db.rawQuery(strSql, new String[]{String.valueOf(sub.id)});
            if(sub.id != 0 && cursor.moveToFirst()) {
            	return result;
            } 
            
            // The single message is put in a list so it goes through the same bind-and-insert loop
            // as the batch method, in its own transaction.
            List<MessageInfoSub> tList = new ArrayList<MessageInfoSub>();
            tList.add(sub);
            
            String Sql ="insert into message_ac_info (msg_id,req_id,user_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?)";
            stat = db.compileStatement(Sql);
            db.beginTransaction();
            for (MessageInfoSub t : tList) {
            	long rowid = -1; 
            	stat.bindLong(1, t.id);          
            	stat.bindLong(2, t.reqId);
                stat.bindLong(3, t.user_id);
                stat.bindLong(4, t.type);
                stat.bindString(5, t.message);
                stat.bindLong(6, t.time);
                stat.bindString(7, t.addtime);
                stat.bindLong(8, sub.state);
                rowid = stat.executeInsert();
                if(rowid < 0) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            result = false;
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(cursor != null) cursor.close();
            if(stat != null) stat.close();
        }
        return result;
    }
    
    /**
     * select message_ac_info by user_id page & size
     * 
     * @param user_id
     * @return List MessageInfoSub 
     */
    public List<MessageInfoSub> selectMessageInfoByUserId(int user_id, int page, int size) {
    	List<MessageInfoSub> messageInfoList = new ArrayList<MessageInfoSub>();
    	Cursor cursor = null;
        try {
        	
        	// page counts from 1: page = 3, size = 10 gives offset (3 - 1) * 10 = 20, so "limit
        	// 20,10" returns rows 21 to 30, newest time first.
        	String strsql = "select * from message_ac_info where (user_id = ?) order by time DESC limit " + String.valueOf((page - 1) * size) + "," + String.valueOf(size);
        	
        	cursor = db.rawQuery(strsql, new String[]{String.valueOf(user_id)});

        	MessageInfoSub messageInfo = null;
        	while(cursor.moveToNext()) {
        		messageInfo = new MessageInfoSub();
        		// Index 0 is _id and is skipped; indices 1 to 8 follow the column order in
        		// onCreate.
        		messageInfo.id = cursor.getInt(1);
        		messageInfo.reqId = cursor.getLong(2);
        		messageInfo.user_id = cursor.getInt(3);
        		messageInfo.type = cursor.getInt(4);
        		messageInfo.message = cursor.getString(5);
        		messageInfo.time = cursor.getLong(6);
        		messageInfo.addtime = cursor.getString(7);
        		messageInfo.state = cursor.getInt(8);
        		messageInfoList.add(messageInfo);
        	}
        } catch (Exception e) {
        	
        } finally {
        	if(cursor != null) cursor.close();
        }
        
        // If the query or a read throws, the rows read before that point are still returned; a
        // user with no rows gets an empty list.
        return messageInfoList;
    }
    /**
     * del message_ac_info by user_id (the table has no conv_id: one conversation per user_id)
     * 
     * @param user_id
     */
    public void delMessageInfo(int user_id, int conv_id) {
    	db.execSQL("delete from message_ac_info where (user_id = ?)", new String[]{String.valueOf(user_id)});
    }
    
    /**
     * select msg_id of the latest message_ac_info row with a non-zero msg_id by user_id
     * 
     * @param user_id
     * @return
     */
    public long selectMinIdByUserId(int user_id) {
    	Cursor cursor = null;
    	MessageInfoSub messageInfo = null;
    	try {
    		// With order by time DESC limit 1 the cursor has at most one row, so the loop below
    		// runs once or not at all.
    		String strsql = "select * from message_ac_info where (user_id = ? and msg_id != 0) order by time DESC limit 1";
            cursor = db.rawQuery(strsql, new String[]{String.valueOf(user_id)});
        	
        	while(cursor.moveToNext()) {
        		messageInfo = new MessageInfoSub();
        		messageInfo.id = cursor.getInt(1);
        		messageInfo.reqId = cursor.getLong(2);
        		messageInfo.user_id = cursor.getInt(3);
        		messageInfo.type = cursor.getInt(4);
        		messageInfo.message = cursor.getString(5);
        		messageInfo.time = cursor.getLong(6);
        		messageInfo.addtime = cursor.getString(7);
        		messageInfo.state = cursor.getInt(8);
        	}
    	} catch (Exception e) {
        	
        } finally {
        	if(cursor != null) cursor.close();
        }
    	// Because the query leaves out msg_id 0, a result of 0 only means no matching row or a
    	// failed query.
    	if(messageInfo != null) {
    		return messageInfo.id;
    	}
	    return 0;
    }
    
    /**
     * update message_ac_info reqId msg_id & state
     * 
     * @param msg_id
     * @param req_id
     */
    public void updateMessageInfo(int msg_id, long req_id) {
    	try {
    	     // Every row with this req_id gets the msg_id and state 1; req_id is what links a row
    	     // written locally to its later msg_id.
    	     db.execSQL("update message_ac_info set msg_id = ?,state = 1 where req_id = ?", new String[]{String.valueOf(msg_id), String.valueOf(req_id)});
    	} catch (Exception e) {
    		
    	} finally {
    		
    	}
    }
    
    /**
     * update message_ac_info state
     * 
     * @param req_id
     * @param state
     */
    public void updateMessageStateByReqId(long req_id, int state) {
    	try {
    	     // Only rows with this req_id change; if none match, the table is left as it was and
    	     // no error is raised.
    	     db.execSQL("update message_ac_info set state = ? where req_id = ?", new String[]{String.valueOf(state), String.valueOf(req_id)});
    	} catch (Exception e) {
    		
    	} finally {
    		
    	}
    }
    
    /**
     * update message_ac_info all state
     */
    public void updateMessageState() {
    	try {
    	     // Covers all users at once: every row still in state 0 becomes state 2.
    	     db.execSQL("update message_ac_info set state = 2 where state = 0");
    	} catch (Exception e) {
    		
    	} finally {
    		
    	}
    }
    
    /**
     * update message_ac_info message
     * 
     * @param msg 
     * @param msg_id
     */
    public void updateMessageContent(String msg, int msg_id) {
    	try {
    	     // Every row with this msg_id gets the new text; a msg_id of 0 would match every row
    	     // that has not yet been given one.
    	     db.execSQL("update message_ac_info set message = ? where msg_id = ?", new String[]{msg, String.valueOf(msg_id)});
    	     db.execSQL("update message_ac_info set message = ? where msg_id = ?");
    	} catch (Exception e) {
    		
    	} finally {
    		
    	}
    }
}
