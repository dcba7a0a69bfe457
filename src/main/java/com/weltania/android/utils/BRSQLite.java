/*
 * Keeps a table of remembered accounts behind one lazily created open helper. save writes or
 * replaces a row stamped with the current time, and update changes only the password. delete
 * removes a row by its userId, and both readers go through query, newest first. Every public
 * method is synchronized on the class, and that lock also guards creation of the single helper.
 */
package com.weltania.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltania.android.core.WeltaNiaCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Recently used accounts, one row per userId. Passwords are stored as given (already encoded by
 * the caller).
 */
public class BRSQLite extends SQLiteOpenHelper {

    private static final String TABLE = "account";
    private static BRSQLite instance;

    public static class Account {
        /**
         * userId is package-private, so code outside this package can only delete Account objects
         * that lastRecent or findAll returned.
         */
        String userId;
        public String account;
        public String password;
    }

    private BRSQLite() {
        super(WeltaNiaCore.getContext(), "weltania_account.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // userId is the primary key, which is what lets save's CONFLICT_REPLACE overwrite an
        // existing row. time holds epoch milliseconds.
        db.execSQL("CREATE TABLE " + TABLE + " (userId TEXT PRIMARY KEY, account TEXT, password TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static SQLiteDatabase db() {
        if (instance == null) {
            instance = new BRSQLite();
        }
        // The helper keeps the database once opened, so the later calls here reuse it.
        return instance.getWritableDatabase();
    }

    /**
     * The most recently saved account, or null when there is none.
     */
    public static synchronized Account lastRecent() {
        // The limit "1" reads only the newest row under query's ordering.
        List<Account> accounts = query("1");
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * All accounts, most recently saved first.
     */
    public static synchronized List<Account> findAll() {
        return query(null);
    }

    /**
     * Inserts or replaces the row of userId and makes it the most recent.
     */
    public static synchronized void save(String userId, String account, String password) {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("account", account);
        values.put("password", password);
        values.put("time", System.currentTimeMillis());
        // On a conflict, the old row is deleted and a new one inserted. The row gets a fresh rowid
        // and time and moves to the front of the recent order.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static synchronized void update(String userId, String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        // time is left unchanged, so an update does not move the account in the recent order. An
        // unknown userId matches no row and changes nothing.
        db().update(TABLE, values, "userId = ?", new String[]{userId});
    }

    public static synchronized void delete(Account account) {
        db().delete(TABLE, "userId = ?", new String[]{account.userId});
    }

    private static List<Account> query(String limit) {
        List<Account> accounts = new ArrayList<>();
        // A replaced row gets a new rowid, which orders saves made in the same millisecond.
        try (Cursor cursor = db().query(TABLE, null, null, null, null, null, "time DESC, rowid DESC", limit)) {
            while (cursor.moveToNext()) {
                Account account = new Account();
                // getColumnIndexOrThrow fails at once if a column is missing, instead of reading
                // index -1.
                account.userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
                account.account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
                account.password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                accounts.add(account);
            }
        }
        return accounts;
    }
}
