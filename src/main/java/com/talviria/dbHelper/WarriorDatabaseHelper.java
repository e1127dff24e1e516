/*
 * Opens the named SQLite database at the given version. onCreate and onUpgrade are empty, so
 * creating the file or raising the version changes no schema here.
 */
package com.talviria.dbHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//数据库，表由WarriorSQLiteTools创建
public class WarriorDatabaseHelper extends SQLiteOpenHelper
{
    public WarriorDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
