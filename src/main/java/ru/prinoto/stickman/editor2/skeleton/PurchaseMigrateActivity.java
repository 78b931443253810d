/*
 * Asks IAPUtils what kind of Stickman install exists, then either sends a migrate request,
 * migrates from the paid version, or shows a toast for a too old or missing install. Replies come
 * back as a broadcast on the "ru.prinoto.stickman.iap.answer" action carrying an "iaps" string
 * array, and the receiver shows a toast for each entry or a "no purchases" toast.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ru.prinoto.stickman.editor2.utils.IAPUtils;

public class PurchaseMigrateActivity extends Activity {
	
	private final static String TAG = "skeleton.PurchaseMigra";

	private IAPReceiver mIAPReceiver = new IAPReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered before any request is sent, so a fast reply is not missed; it is unregistered
		// in onDestroy.
		registerReceiver(mIAPReceiver, new IntentFilter("ru.prinoto.stickman.iap.answer"));
		
		IAPUtils.STICKMAN_STATE state = IAPUtils.isStickmanInstalled();
		switch (state) {
			case FREE:
				IAPUtils.sendMigrateIAPRequest();
				break;
			case PAID:
				IAPUtils.migrateFromPaid();
				break;
			case TOO_OLD:
				Toast.makeText(this, "too old!", Toast.LENGTH_SHORT).show();
				break;
			case NONE:
				Toast.makeText(this, "no stickman", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		} 
		
	}
	
	private void onNoPurchases() {
		Toast.makeText(this, "no purchases", Toast.LENGTH_SHORT).show();
	}
	
	private void onPurchaseReceived(String inventoryItemId) {
		Toast.makeText(this, "lalala! " + inventoryItemId, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mIAPReceiver);
	}
	
	private class IAPReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "purchases from Stickman: " + intent.hasExtra("iaps")) ;
			
			// A missing extra and an empty array are both treated as having no purchases.
			if (intent.hasExtra("iaps")) {
				String[] arr = intent.getStringArrayExtra("iaps");
				if (arr.length == 0) {
					onNoPurchases();
				} else {
					// Each listed ID gets its own toast, so several purchases produce several
					// toasts in a row.
					for (String s : arr) {
						Log.e(TAG, "sku: " + s);
						onPurchaseReceived(s);
					}
				}
			} else {
				onNoPurchases();
			}
			
		}
		
	}

}
