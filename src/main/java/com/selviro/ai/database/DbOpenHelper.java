/*
 * Creates three tables the first time selviro_ai.db is opened; SQLiteOpenHelper calls onCreate
 * only when the file has no schema yet, and onUpgrade when DB_VERSION rises above the version
 * stored in the file.
 */
package com.selviro.ai.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The module's SQLite database (selviro_ai.db) holding the saved recordings, simultaneous-
 * interpretation sessions and call translations.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "selviro_ai.db";
    /**
     * SQLiteOpenHelper compares this with the stored version; changes to the CREATE statements
     * reach an existing database only through onUpgrade, which runs when this value rises.
     */
    public static final int DB_VERSION = 1;

    public static final String TABLE_RECORD = "record_info";
    public static final String TABLE_SIMUL_INTERP = "simul_interp_info";
    public static final String TABLE_CALL_TRANS = "call_trans";

    public DbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The NOT NULL DEFAULT 0 columns read back as 0 when an insert omits them, while the TEXT
        // columns read back as null.
        db.execSQL("CREATE TABLE " + TABLE_RECORD + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT, "
                + "add_time INTEGER NOT NULL DEFAULT 0, "
                + "duration INTEGER NOT NULL DEFAULT 0, "
                + "file_path TEXT, "
                + "list_data TEXT, "
                + "text_data TEXT, "
                + "lang TEXT, "
                + "record_type INTEGER NOT NULL DEFAULT 0, "
                + "start_time INTEGER NOT NULL DEFAULT 0, "
                + "end_time INTEGER NOT NULL DEFAULT 0, "
                + "summary TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_SIMUL_INTERP + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "add_time INTEGER NOT NULL DEFAULT 0, "
                + "duration INTEGER NOT NULL DEFAULT 0, "
                + "src_lang TEXT, "
                + "out_lang TEXT, "
                + "list_data TEXT)");
        // Unlike the other two tables, time and duration here have no NOT NULL default, so they
        // can hold null.
        db.execSQL("CREATE TABLE " + TABLE_CALL_TRANS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, src_lang TEXT, "
                + "tran_lang TEXT, time INTEGER, duration INTEGER, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
