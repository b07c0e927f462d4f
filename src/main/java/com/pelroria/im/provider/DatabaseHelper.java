package com.pelroria.im.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelroria.im.util.Log;

/**
 * Owns the schema of PelroriaIM.db. A fresh install and an upgraded install must end at the same
 * schema, so every upgrade script is also run in onCreate.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    static final String LOG_TAG = "DatabaseHelper";

    public static final String DATABASE_NAME = "PelroriaIM.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. Each bump needs an
     * UPDATE_VERSION_TO_n script plus a step in both onCreate and onUpgrade.
     */
    public static final int DATABASE_VERSION = 4;

    
    static final String CREATE_CHAT_SQL = "CREATE TABLE IF NOT EXISTS Chat("+
        "ChatID" +" INTEGER PRIMARY KEY, "+
        "Active" + " INTEGER, "+
        "BuddyAccountKey" + " TEXT, "+
        "LastResource" + " TEXT, "+
        "ReadMessagesCount" + " INTEGER, "+
        "RoomKey" +" TEXT, "+
        "MessageCount" +" INTEGER, "+
        "LastMessageTime" +" REAL, "+
        "CreateTime" +" REAL, "+
        "FirstMessageID" +" INTEGER, "+
        "LastMessageID" +" INTEGER, "+
        "Subject" +" TEXT "+
        ");";

    static final String CREATE_MESSAGE_SQL = "CREATE TABLE IF NOT EXISTS Message ("+
    "MessageID" +" INTEGER PRIMARY KEY, "+
    "ChatID" +" INTEGER, "+
    "MessageNo" +" TEXT,"+
    "Username" +" TEXT, "+
    "Outgoing" + " INTEGER, "+
    "ServerTime" +" REAL, "+
    "LocalTime" +" REAL, "+
    "Message" +" TEXT, "+
    "ErrorCode" +" INTEGER, "+
    "ErrorMessage" +" INTEGER, "+
    "AutoReply" +" INTEGER, "+
    "Offline" +" INTEGER, "+
    "LastResource" +" INTEGER, "+
    "OutgoingState" +" INTEGER, "+
    "ParseState" +" INTEGER, "+
    "IsFile" +" INTEGER, "+
    "FileTransferToken" +" TEXT, "+
    "FileName" +" TEXT, "+
    "FileLength" +" INTEGER, "+
    "FileCompletedLength" +" INTEGER, "+
    "FileTransferState" +" INTEGER, "+
    "FilePath" +" TEXT, "+
    "IsLink" +" INTEGER, "+
    "LinkURL" +" TEXT "+
    ");";
    
    static final String CREATE_VARIABLES_SQL = "CREATE TABLE IF NOT EXISTS Variables ( " +
    "VariableID INTEGER PRIMARY KEY,"+
    "Key   TEXT UNIQUE , "+
    "Value TEXT "+
    ");";

    static final String UPDATE_VERSION_TO_2 = "CREATE TABLE IF NOT EXISTS ChatRoomEvent ( " +
        "ChatRoomEventID INTEGER PRIMARY KEY,"+
        "ChatID INTEGER, "+
        "EventType TEXT, "+
        "UserNames TEXT, "+
        "ServerTime REAL, "+
        "LocalTime REAL);";
    static final String UPDATE_VERSION_TO_3 = "ALTER TABLE Chat ADD COLUMN "+
        "IsThread INTEGER; "+
        "ALTER TABLE Message ADD COLUMN "+
        "ServerThreadID TEXT;";
    static final String UPDATE_VERSION_TO_4 = "ALTER TABLE Message ADD COLUMN "+
        "FileMimeType TEXT; ";
    
       
    public static final String VARIABLE_TABLE_NAME = "Variables";
    
        
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Upgrade scripts run in version order after the base tables, because the ALTER statements
     * need Chat and Message to exist first.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {        
        if (Log.infoEnabled()) Log.i(LOG_TAG, "onCreate db "+db.getPath()+" version:"+db.getVersion());
        db.execSQL(CREATE_CHAT_SQL);
        db.execSQL(CREATE_MESSAGE_SQL);
        db.execSQL(CREATE_VARIABLES_SQL);
        db.execSQL(UPDATE_VERSION_TO_2);
        execEach(db, UPDATE_VERSION_TO_3);
        db.execSQL(UPDATE_VERSION_TO_4);
    }

    /** execSQL runs one statement only, so a script of several runs statement by statement. */
    static void execEach(SQLiteDatabase db, String script) {
        for (String sql : script.split(";"))
            if (sql.trim().length() > 0) db.execSQL(sql);
    }
    
    /**
     * Each step runs only when oldVersion is below its target, so a version 2 database skips step
     * 2 and applies steps 3 and 4. A failing step is logged and rethrown, so SQLiteOpenHelper rolls
     * the upgrade back and keeps the old version, and the next open tries again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        try {
            if (oldVersion < 2 && newVersion >=2) {
                db.execSQL(UPDATE_VERSION_TO_2);
            }
            if (oldVersion < 3 && newVersion >=3) {
                execEach(db, UPDATE_VERSION_TO_3);
            }
            if (oldVersion < 4 && newVersion >=4) {
                db.execSQL(UPDATE_VERSION_TO_4);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception on upgrade database", e);
            throw e;
        }
    }
}
