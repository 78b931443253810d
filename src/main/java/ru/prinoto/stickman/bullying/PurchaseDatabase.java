package ru.prinoto.stickman.bullying;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local store of purchased items: one row per item id ("_id"), with the verify string
 * ("verif") that Manifest hands to the native item check.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	public static final String PURCHASED_PRODUCT_ID_COL = "_id";
	public static final String PURCHASED_VERIF_COL = "verif";

	private static final String[] PURCHASED_COLUMNS = {
			PURCHASED_PRODUCT_ID_COL, PURCHASED_VERIF_COL
	};

	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Records the item as purchased. Buying it again replaces the row, so an id is stored once.
	 */
	public void insertPurchase(String productId) {
		ContentValues values = new ContentValues();
		values.put(PURCHASED_PRODUCT_ID_COL, productId);
		values.put(PURCHASED_VERIF_COL, productId);
		mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
	}

	public void deletePurchase(String productId) {
		mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?",
				new String[] { productId });
	}

	/**
	 * All purchased rows, with the "_id" and "verif" columns. The caller closes the cursor.
	 */
	public Cursor queryAllPurchasedItems() {
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
	}

	/**
	 * The purchased row of one scene (pack), empty when the scene was not bought.
	 */
	public Cursor querySceneData(String sceneName) {
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS,
				PURCHASED_PRODUCT_ID_COL + "=?", new String[] { sceneName }, null, null, null);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
					+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
					+ PURCHASED_VERIF_COL + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
