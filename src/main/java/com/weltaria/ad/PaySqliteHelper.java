/*
 * Stores one row per buy in a local SQLite table, through a single shared helper. getInstance
 * opens it with the application context. The table is created the first time the database file is
 * made, and insertPayData maps a PayData object's fields onto its columns.
 */
package com.weltaria.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of the game's buys.
 */
public class PaySqliteHelper extends SQLiteOpenHelper {

    public static final String TABLE_PAY = "pay_data";
    private static PaySqliteHelper sInstance;

    private PaySqliteHelper(Context context) {
        // The file name and schema version 1 are fixed here; changing the version is what makes
        // SQLite call onUpgrade.
        super(context, "weltaria_pay.db", null, 1);
    }

    /**
     * Synchronized, so concurrent first calls still create only one helper. The application
     * context is used so the singleton does not hold an activity.
     */
    public static synchronized PaySqliteHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PaySqliteHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_PAY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, order_num TEXT,"
                + " plt_order_num TEXT, product_id TEXT, product_desc TEXT, product_price REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, or -1 when SQLite fails to insert. The price is stored as a REAL
     * column.
     */
    public long insertPayData(PayData payData) {
        ContentValues values = new ContentValues();
        values.put("order_num", payData.orderNum);
        values.put("plt_order_num", payData.pltOrderNum);
        values.put("product_id", payData.productId);
        values.put("product_desc", payData.productDesc);
        values.put("product_price", payData.productPrice);
        return getWritableDatabase().insert(TABLE_PAY, null, values);
    }
}
