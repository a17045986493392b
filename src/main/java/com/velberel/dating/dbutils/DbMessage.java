/*
 * Keeps chat messages keyed by user_id and conv_id in a SQLite file separate from the one
 * DbACMessage uses, with insert, offset-based reads, deletes and updates on one table. The
 * constructor opens the writable database through the inner helper, which creates the table on
 * first use and drops and recreates it on a version change. All methods then share the db field
 * until closeDb. A row's msg_id stays 0 until updateMessageInfo fills it in by req_id, and the
 * state updates also match on req_id or on state. Most methods swallow failures and report them
 * only as false, a partial list, 0 or no change.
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

/**
 * DbMessage
 * 
 */
public class DbMessage {

    private SqlLitesHelper helper;
    /**
     * The single connection opened in the constructor and used by every method until closeDb.
     */
    private SQLiteDatabase db;
    
    /**
     * SqlLitesHelper
     * 
     */
    private class SqlLitesHelper extends SQLiteOpenHelper {
    	
    	// DB_NAME
    	private static final String DB_NAME = "com_velberel_dating_message_1_db";
    	// DB_VERSION
    	private static final int DB_VERSION = 1;

    	/**
    	 * @param context
    	 */
    	public SqlLitesHelper(Context context) {
    		// With no cursor factory the default cursors are used; a stored version lower than
    		// DB_VERSION triggers onUpgrade.
    		super(context, DB_NAME, null, DB_VERSION);
    	}

    	/* (non-Javadoc)
    	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
    	 */
    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		// The select methods read by position: _id is 0, msg_id 1, conv_id 4 and state 9, so
    		// adding or moving a column here means changing every index they use.
    		db.execSQL("CREATE TABLE IF NOT EXISTS message_info_new ("
    				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT"
    				+ ",msg_id INTEGER"
    				+ ",req_id INTEGER"
                    + ",user_id INTEGER"
    				+ ",conv_id INTEGER"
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
    		// All stored messages are lost on upgrade, because the table is dropped and recreated
    		// empty.
    		dropTable(db);
    		onCreate(db);
    	}

    	/**
    	 * drop table
    	 * 
    	 * @param db
    	 */
    	private void dropTable(SQLiteDatabase db) {
    		db.execSQL("DROP TABLE IF EXISTS message_info_new");
    	}
    }
    
    /**
     * Constructor DbMessage
     * 
     * @param context
     */
    public DbMessage(Context context) {
        // getWritableDatabase runs on the calling thread and may create the file or run onCreate
        // or onUpgrade first.
        helper = new SqlLitesHelper(context);
        db = helper.getWritableDatabase();
    }
    
    /**
     * Database close
     * 
     */
    public void closeDb() {
        // Every method uses db, so nothing can be called on this object after this.
        db.close();
        helper.close();
    }
    
    
    /** 
     * DbMessage Instance
     * 
     */
    private static DbMessage instance = null;
    /**
     * instance is static, so every DbMessage shares one cached object, opened on the application
     * context.
     */
    public DbMessage getInstance(Context context) {
        if (instance == null) {
            // The cached object keeps only the application context, not the caller's own context
            // such as an activity.
            instance = new DbMessage(context.getApplicationContext());
        }
        return instance;
    }
    
    public void emptyMessages(){
    	// Deletes every row for all users and conversations; the table itself remains, and SQLite
    	// keeps the AUTOINCREMENT counter, so new _id values keep rising.
    	this.db.execSQL("delete from message_info_new");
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
            String sql = "insert into message_info_new (msg_id,req_id,user_id,conv_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?,?)";
            // One compiled statement serves every row; each pass only rebinds the nine values.
            stat = db.compileStatement(sql);
            // The whole list is one transaction: a failed or throwing insert skips
            // setTransactionSuccessful, so endTransaction in finally undoes all rows added before
            // it.
            db.beginTransaction();
            // With an empty list nothing is inserted and the method returns true.
            for (MessageInfoSub t : tList) {
            	long rowid = -1; 
               // The object's id field is stored as msg_id; the select methods read it back into
               // id.
               stat.bindLong(1, t.id);          
               stat.bindLong(2, t.reqId);
               stat.bindLong(3, t.user_id);
               stat.bindLong(4, t.conv_id);
               stat.bindLong(5, t.type);
               stat.bindString(6, t.message);
               stat.bindLong(7, t.time);
               stat.bindString(8, t.addtime);
               stat.bindLong(9, t.state);
               rowid = stat.executeInsert();
               // Returning here still runs finally, so the batch is rolled back and false comes
               // back.
               if (rowid < 0) {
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
        	
            String strSql = "select * from message_info_new where (msg_id = ?)";
            Vector<MessageInfoSub> mList = new Vector<MessageInfoSub>();
            
            // sub.id is matched against msg_id across all users and conversations. If a row with
            // that msg_id already exists, the method returns true without inserting, so a
            // duplicate looks like success. A sent message has msg_id 0 until its
            // acknowledgement, so 0 matches nothing.
            cursor = db.rawQuery(strSql, new String[]{String.valueOf(sub.id)});
            if(sub.id != 0 && cursor.moveToFirst()) {
            	return result;
            } 
            
            // Wrapping the message in a list lets it share the same bind-and-insert loop as the
            // batch method.
            List<MessageInfoSub> tList = new ArrayList<MessageInfoSub>();
            tList.add(sub);
            
            String Sql ="insert into message_info_new (msg_id,req_id,user_id,conv_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?,?)";
            stat = db.compileStatement(Sql);
            db.beginTransaction();
            for (MessageInfoSub t : tList) {
            	long rowid = -1; 
            	stat.bindLong(1, t.id);          
            	stat.bindLong(2, t.reqId);
                stat.bindLong(3, t.user_id);
                stat.bindLong(4, t.conv_id);
                stat.bindLong(5, t.type);
                stat.bindString(6, t.message);
                stat.bindLong(7, t.time);
                stat.bindString(8, t.addtime);
                stat.bindLong(9, sub.state);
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
     * select message_info_new by user_id, skipping the newest offset rows, size rows
     * 
     * @param user_id
     * @return List MessageInfoSub 
     */
    public List<MessageInfoSub> selectMessageInfoByUserId(int user_id, int offset, int size) {
    	List<MessageInfoSub> messageInfoList = new ArrayList<MessageInfoSub>();
    	Cursor cursor = null;
        try {
        	
        	// Example: offset = 20, size = 10 gives "limit 20,10", which is rows 21 to 30, newest
        	// time first.
        	String strsql = "select * from message_info_new where (user_id = ?) order by time DESC limit " + String.valueOf(offset) + "," + String.valueOf(size);
        	
        	// Only user_id is filtered, so rows from all of that user's conversations come back
        	// mixed together by time.
        	cursor = db.rawQuery(strsql, new String[]{String.valueOf(user_id)});

        	MessageInfoSub messageInfo = null;
        	while(cursor.moveToNext()) {
        		messageInfo = new MessageInfoSub();
        		// Index 0 (_id) is skipped; indices 1 to 9 match the column order in onCreate.
        		messageInfo.id = cursor.getInt(1);
        		messageInfo.reqId = cursor.getLong(2);
        		messageInfo.user_id = cursor.getInt(3);
        		messageInfo.conv_id = cursor.getInt(4);
        		messageInfo.type = cursor.getInt(5);
        		messageInfo.message = cursor.getString(6);
        		messageInfo.time = cursor.getLong(7);
        		messageInfo.addtime = cursor.getString(8);
        		messageInfo.state = cursor.getInt(9);
        		messageInfoList.add(messageInfo);
        	}
        } catch (Exception e) {
        	
        } finally {
        	if(cursor != null) cursor.close();
        }
        
        // A failure part-way leaves the rows read so far in the list; no matching rows give an
        // empty list.
        return messageInfoList;
    }
    
    /**
     * del message_info by user_id & conv_id
     * 
     * @param user_id
     */
    public void delMessageInfo(int user_id, int conv_id) {
    	// Both ids must match, so the same user's other conversations are kept.
    	db.execSQL("delete from message_info_new where (user_id = ? and conv_id = ?)", new String[]{String.valueOf(user_id), String.valueOf(conv_id)});
    }
    
    /**
     * select msg_id of the latest message_info_new row with a non-zero msg_id by user_id & conv_id
     * 
     * @param user_id
     * @return
     */
    public long selectMinIdByUserId(int user_id, int conv_id) {
    	Cursor cursor = null;
    	MessageInfoSub messageInfo = null;
    	try {
    		
    		// Sorting by time DESC with limit 1 leaves at most one row, the newest by time in this
    		// conversation that has a msg_id.
    		String strsql = "select * from message_info_new where (user_id = ? and conv_id = ? and msg_id != 0) order by time DESC limit 1";
            cursor = db.rawQuery(strsql, new String[]{String.valueOf(user_id), String.valueOf(conv_id)});
        	
        	while(cursor.moveToNext()) {
        		messageInfo = new MessageInfoSub();
        		messageInfo.id = cursor.getInt(1);
        		messageInfo.reqId = cursor.getLong(2);
        		messageInfo.user_id = cursor.getInt(3);
        		messageInfo.conv_id = cursor.getInt(4);
        		messageInfo.type = cursor.getInt(5);
        		messageInfo.message = cursor.getString(6);
        		messageInfo.time = cursor.getLong(7);
        		messageInfo.addtime = cursor.getString(8);
        		messageInfo.state = cursor.getInt(9);
        	}
    	} catch (Exception e) {
        	
        } finally {
        	if(cursor != null) cursor.close();
        }
    	// Rows with msg_id 0 are filtered out, so a return of 0 means no such row or a failed
    	// query.
    	if(messageInfo != null) {
    		return messageInfo.id;
    	}
	    return 0;
    }
    
    /**
     * update message_info_new reqId msg_id & state
     * 
     * @param msg_id
     * @param req_id
     */
    public void updateMessageInfo(int msg_id, long req_id) {
    	try {
    	     // Sets the msg_id and state 1 on every row with this req_id, in any user or
    	     // conversation.
    	     db.execSQL("update message_info_new set msg_id = ?,state = 1 where req_id = ?", new String[]{String.valueOf(msg_id), String.valueOf(req_id)});
    	} catch (Exception e) {
    		
    	} finally {
    		
    	}
    }
    
    /**
     * update message_info_new state
     * 
     * @param req_id
     * @param state
     */
    public void updateMessageStateByReqId(long req_id, int state) {
    	try {
    	     // Matches only by req_id; when no row matches, nothing changes and no error is
    	     // raised.
    	     db.execSQL("update message_info_new set state = ? where req_id = ?", new String[]{String.valueOf(state), String.valueOf(req_id)});
    	} catch (Exception e) {
    		
    	} finally {
    		
    	}
    }
    
    /**
     * update message_info_new all state
     */
    public void updateMessageState() {
    	try {
    	     // Applies to the whole table: every row in state 0 for any user or conversation
    	     // becomes state 2.
    	     db.execSQL("update message_info_new set state = 2 where state = 0");
    	} catch (Exception e) {
    		
    	} finally {
    		
    	}
    }
    
    /**
     * update message_info_new message
     * 
     * @param msg 
     * @param msg_id
     */
    public void updateMessageContent(String msg, int msg_id) {
    	try {
    	     // Changes the text of every row with this msg_id in any conversation; msg_id 0 would
    	     // match all rows that have not yet received one.
    	     db.execSQL("update message_info_new set message = ? where msg_id = ?", new String[]{msg, String.valueOf(msg_id)});
    	     db.execSQL("update message_info_new set message = ? where msg_id = ?");
    	} catch (Exception e) {
    		
    	} finally {
    		
    	}
    }
}
