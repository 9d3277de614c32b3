/*
 * Opens the local SQLite file history.db at version 1. The one-argument constructor uses those
 * static defaults, while the four-argument one lets callers pick the name and version.
 */
package com.fendario.hawk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordSqliteHelper extends SQLiteOpenHelper{

    private static String name = "history.db";
    private static Integer version = 1;
    
    public RecordSqliteHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    public RecordSqliteHelper(Context context){
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建历史记录表history
        String sql = "create table if not exists history(id integer primary key autoincrement,name varchar(100),schoolName varchar(100),code varchar(20),inNet varchar(100),outNet varchar(100))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
