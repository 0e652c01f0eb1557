/*
 * Stores member records in a local SQLite table. The constructor opens or creates the database
 * through MyOpenHelper, and addValueToUser inserts one row of twelve text columns. One array of
 * column names builds both the CREATE TABLE statement and each insert, so the two stay in step.
 */
package com.galrinex.myapplication;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

public class UserTable {

    String TAG = "smartfarm";
    private SQLiteDatabase writeSQLite;
    private static final String USER_TABLE = "userTABLE";
    private static final String[] COLUMNS = {"groupID", "memberID", "fname", "lname", "userEmail", "userPassword",
            "userLevel", "regisDate", "userPhone", "emeiID", "userSerial", "paymentDate"};

    public UserTable(Context context) {
        writeSQLite = new MyOpenHelper(context).getWritableDatabase();
    }

    public long addValueToUser(String groupID, String memberID, String fname, String lname, String userEmail, String userPassword,
                               String userLevel, String regisDate, String userPhone, String emeiID, String userSerial, String paymentDate) {
        Log.d(TAG, this.getClass().getSimpleName() + "|" + new Exception().getStackTrace()[0].getMethodName());
        // The values must be listed in the same order as COLUMNS, because the loop pairs them by
        // index.
        String[] values = {groupID, memberID, fname, lname, userEmail, userPassword, userLevel, regisDate, userPhone, emeiID, userSerial, paymentDate};
        ContentValues objContentValues = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            objContentValues.put(COLUMNS[i], values[i]);
        }
        // Returns the new row id, or -1 if the insert fails.
        return writeSQLite.insert(USER_TABLE, null, objContentValues);
    }

    private static class MyOpenHelper extends SQLiteOpenHelper {
        MyOpenHelper(Context context) {
            super(context, "smartfarm.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // join puts " TEXT, " between names and the last " TEXT" closes the final one, giving
            // "_id INTEGER PRIMARY KEY, groupID TEXT, memberID TEXT, ... paymentDate TEXT".
            db.execSQL("CREATE TABLE " + USER_TABLE + " (_id INTEGER PRIMARY KEY, " + TextUtils.join(" TEXT, ", COLUMNS) + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
