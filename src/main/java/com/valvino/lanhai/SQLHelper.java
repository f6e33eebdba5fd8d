/*
 * Defines the local SQLite schema: one table, MingchenStaff, with a staff name, push token and
 * update time per row, all TEXT, created only when the database file is first made.
 */
package com.valvino.lanhai;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库，保存员工信息与推送token
 */
public class SQLHelper extends SQLiteOpenHelper {

    public SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE MingchenStaff (StaffName TEXT, StaffToken TEXT, UpdateDTime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
