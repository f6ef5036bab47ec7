/*
 * Holds the table and column names that DataSource uses, and creates both tables through
 * SQLiteOpenHelper. The STATISTICS table holds one row per sample, keyed by sample id, with its
 * time in seconds. STATISTICSLAST holds one time per username.
 */
package com.raltetec.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns RaltetecStatisticsData.db and creates both tables the first time the file is opened.
 */
public class DbHelper extends SQLiteOpenHelper {

    private Context myCtx;
    private static final String DATABASE_NAME = "RaltetecStatisticsData.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file, and calls
     * onUpgrade only when this number is higher.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String DATABASE_TABLE_STATISTICS = "STATISTICS";
    public static final String DATABASE_TABLE_STATISTICS_LAST = "STATISTICSLAST";

    public static final String ID = "ID";
    public static final String USERNAME = "USERNAME";
    public static final String THINGID = "THINGID";
    public static final String DEVICECODE = "DEVICECODE";
    public static final String TEMPAMBIENT = "TEMPAMBIENT";
    public static final String TEMPEXT = "TEMPEXT";
    public static final String TEMPSET = "TEMPSET";
    public static final String RLESTATUS = "RLESTATUS";
    public static final String INTERNAL_HUMIDITY = "INTERNAL_HUMIDITY";
    public static final String TIME = "TIME";


    /**
     * ID is a TEXT primary key, so a repeated sample id makes insertOrThrow fail. TIME stores
     * epoch seconds as INTEGER, which allows numeric range filters on it.
     */
    private static final String DATABASE_CREATE_1 =
            "CREATE TABLE "
                    + DATABASE_TABLE_STATISTICS + " ( "
                    + ID + " TEXT PRIMARY KEY,"
                    + USERNAME + " TEXT, "
                    + THINGID + " TEXT, "
                    + DEVICECODE + " TEXT, "
                    + TEMPAMBIENT + " REAL, "
                    + TEMPEXT + " REAL, "
                    + TEMPSET + " REAL, "
                    + RLESTATUS + " INTEGER, "
                    + INTERNAL_HUMIDITY + " INTEGER, "
                    + TIME + " INTEGER);";

    /**
     * USERNAME as primary key allows at most one row per user. TIME is TEXT here, and DataSource
     * parses it back with Long.valueOf.
     */
    private static final String DATABASE_CREATE_2 =
            "CREATE TABLE "
                    + DATABASE_TABLE_STATISTICS_LAST + " ( "
                    + USERNAME + " TEXT PRIMARY KEY, "
                    + TIME + " TEXT);";

    public DbHelper(Context ctx){
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        myCtx = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_1);
        db.execSQL(DATABASE_CREATE_2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
