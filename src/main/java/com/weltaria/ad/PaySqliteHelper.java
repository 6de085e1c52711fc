/*
 * Keeps purchase orders in a one-table SQLite database, one row per order number. One helper,
 * built on the application context so it outlives any activity, is shared through getInstance.
 * Inserts replace any row with the same order number, and the platform's order number is filled in
 * later by an update.
 */
package com.weltaria.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PaySqliteHelper extends SQLiteOpenHelper {
    public static final String TABLE = "pay_data";
    private static PaySqliteHelper instance;

    private PaySqliteHelper(Context context) {
        super(context.getApplicationContext(), "pay.db", null, 1);
    }

    /**
     * The context is used only on the first call; later calls return the same helper whatever they
     * pass.
     */
    public static synchronized PaySqliteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PaySqliteHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (orderNum TEXT PRIMARY KEY, pltOrderNum TEXT,"
                + " productId TEXT, productDesc TEXT, productPrice REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A new schema version drops every saved order before the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void insertPayData(PayData payData) {
        ContentValues values = new ContentValues();
        values.put("orderNum", payData.orderNum);
        values.put("pltOrderNum", payData.pltOrderNum);
        values.put("productId", payData.productId);
        values.put("productDesc", payData.productDesc);
        values.put("productPrice", payData.productPrice);
        // With CONFLICT_REPLACE, saving order-1 twice leaves one row that holds the second values.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updatePltOrderNum(String orderNum, String pltOrderNum) {
        ContentValues values = new ContentValues();
        values.put("pltOrderNum", pltOrderNum);
        getWritableDatabase().update(TABLE, values, "orderNum = ?", new String[]{orderNum});
    }
}
