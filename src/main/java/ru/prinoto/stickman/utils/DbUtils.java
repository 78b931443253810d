/*
 * Wraps the purchase database in static helpers. Each helper opens a fresh PurchaseDatabase, scans
 * every purchased row by its _id column, and closes cursor and database in a finally block. In the
 * lookup methods, a row with id "all" counts as a match for any item. Nothing is cached, so every
 * call queries again.
 */
package ru.prinoto.stickman.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

import ru.prinoto.stickman.bullying.PurchaseDatabase;

public class DbUtils {

    /**
     * Returns the verif value of the first row whose id is "all" or equals what, or null when no
     * row does. An empty or null verif throws IllegalStateException. what must be non-null once a
     * row other than "all" is reached.
     */
    public static String getVerifyString(Context ctx, String what) {
        PurchaseDatabase db = new PurchaseDatabase(ctx);
        Cursor cursor = db.queryAllPurchasedItems();
        try {
            while (cursor.moveToNext()) {
                String item = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                if ("all".equals(item) || what.equals(item)) {
                    String verif = cursor.getString(cursor
                            .getColumnIndexOrThrow("verif"));
                    Preconditions.checkState(!TextUtils.isEmpty(verif)); // don't allow
                                                                         // empty
                                                                         // string
                    return verif;
                }
            }

        } finally {
            cursor.close();
            db.close();
        }
        return null;
    }

    public static boolean isUnlocked(Context ctx, String what) {
        // An empty or null what asks whether anything at all was bought: the first row returns
        // true, and with no rows the result is false.
        boolean anything = StringUtils.isEmpty(what);
        PurchaseDatabase db = new PurchaseDatabase(ctx);
        Cursor cursor = db.queryAllPurchasedItems();
        try {
            while (cursor.moveToNext()) {
                if (anything) {
                    return true;
                }
                String item = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                if ("all".equals(item) || what.equals(item)) {
                    return true;
                }
            }

        } finally {
            cursor.close();
            db.close();
        }
        return false;
    }

    public static HashSet<String> getPurchases(Context ctx) {
        // Duplicate ids collapse in the set; with no rows the set is empty.
        HashSet<String> purshases = new HashSet<String>();
        PurchaseDatabase db = new PurchaseDatabase(ctx);
        Cursor cursor = db.queryAllPurchasedItems();
        try {
            while (cursor.moveToNext()) {
                String item = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                purshases.add(item);
            }

        } finally {
            cursor.close();
            db.close();
        }
        return purshases;
    }

    public static void unlock(Context ctx, String what) {
        PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
        mPurchaseDatabase.insertPurchase(what);
        mPurchaseDatabase.close();
    }

    public static void deleteAll(Context ctx) {
        PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        try {
            // Each row is deleted by id while the already open cursor is still being read.
            while (cursor.moveToNext()) {
                String item = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                mPurchaseDatabase.deletePurchase(item);
            }

        } finally {
            cursor.close();
            mPurchaseDatabase.close();
        }
    }

}
