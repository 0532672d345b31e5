/*
 * Stores one RatesResponse as rows of a single SQLite table. Each row holds a currency's shortcut,
 * name and two rate strings, a position column that records the map's iteration order, and the
 * feed date, which is repeated on every row. save rewrites the whole table and get rebuilds the
 * map in position order, so a save followed by a get returns the same currencies in the same
 * order. Each call opens the database and closes it before returning.
 */
package uk.co.pelrelio.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.pelrelio.models.response.RatesResponse;

/**
 * Keeps the last rates received from the server in SQLite, one row per currency in the server's
 * order.
 */
public class DataRepository extends SQLiteOpenHelper {

    private static final String DATABASE = "rates.db";
    private static final String TABLE = "rates";

    public DataRepository(Context context) {
        super(context, DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // position is the primary key, so no two rows share a slot. Rates are kept as text,
        // exactly as received.
        db.execSQL("CREATE TABLE " + TABLE + " (position INTEGER PRIMARY KEY, feed_date INTEGER NOT NULL,"
                + " shortcut TEXT NOT NULL, name TEXT NOT NULL, rate_from_eur TEXT NOT NULL,"
                + " rate_to_eur TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the stored rates with the given ones.
     */
    public void save(RatesResponse rates) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The old rows are removed inside the same transaction as the inserts. An exception
            // before setTransactionSuccessful therefore rolls back to the previous rates instead
            // of leaving an empty or half-filled table.
            db.delete(TABLE, null, null);
            int position = 0;
            for (Map.Entry<String, List<String>> entry : rates.getCurrencyData().entrySet()) {
                ContentValues values = new ContentValues();
                // Counts 0, 1, 2 and so on in map order, and get sorts on this column to restore
                // that order.
                values.put("position", position++);
                values.put("feed_date", rates.getFeedDate().getTime());
                values.put("shortcut", entry.getKey());
                values.put("name", entry.getValue().get(0));
                values.put("rate_from_eur", entry.getValue().get(1));
                values.put("rate_to_eur", entry.getValue().get(2));
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * The last stored rates, or null when none are stored.
     */
    public RatesResponse get() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{"feed_date", "shortcut", "name", "rate_from_eur",
                "rate_to_eur"}, null, null, null, null, "position");
        try {
            // An empty table, as on first run, yields null rather than an empty response.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Every row carries the same feed date, so the first row's value stands for all of
            // them.
            Date feedDate = new Date(cursor.getLong(0));
            LinkedHashMap<String, List<String>> currencyData = new LinkedHashMap<>();
            do {
                // Column indexes follow the projection above: 0 is feed_date, 1 shortcut, 2 name,
                // 3 rate_from_eur and 4 rate_to_eur.
                currencyData.put(cursor.getString(1),
                        Arrays.asList(cursor.getString(2), cursor.getString(3), cursor.getString(4)));
            } while (cursor.moveToNext());
            return new RatesResponse(feedDate, currencyData);
        } finally {
            cursor.close();
            db.close();
        }
    }
}
