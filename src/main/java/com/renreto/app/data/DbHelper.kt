/*
 * Creates the SQLite schema for version 1 of the database: one table for projects and one for time
 * entries.
 */
package com.renreto.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DbHelper(context: Context) :
    SQLiteOpenHelper(context, "renreto.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE projects(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL, client TEXT, hourly_rate REAL, currency TEXT)""")
        // Besides project_id, each entry row holds its own project_name, client_name, rate and
        // currency columns.
        db.execSQL("""CREATE TABLE entries(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                project_id INTEGER NOT NULL, project_name TEXT, client_name TEXT,
                rate REAL, currency TEXT, start_ms INTEGER, end_ms INTEGER,
                paused_sec INTEGER, pause_start_ms INTEGER, note TEXT)""")
    }

    /**
     * Does nothing on a version change, so raising the version leaves existing tables unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
