// Stand-in for the in-app billing library's BillingProcessor (bundled by the app under its own
// package; Google Play billing is not available here). It is a plain billing stand-in that
// answers UNPAID: it reports itself initialized with nothing owned, and it starts no purchase
// flow, so no purchase ever completes.
package ru.prinoto.stickman.billing3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {

	public interface IBillingHandler {
		void onProductPurchased(String productId, TransactionDetails details);

		void onPurchaseHistoryRestored();

		void onBillingError(int errorCode, Throwable error);

		void onBillingInitialized();
	}

	private Context mContext;
	private String mLicenseKey;
	private IBillingHandler mHandler;
	private final List<String> mOwnedProducts = new ArrayList<String>();

	/**
	 * Reports onBillingInitialized on the main thread once the constructor has returned, as a
	 * billing service connection would.
	 */
	public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
		mContext = context;
		mLicenseKey = licenseKey;
		mHandler = handler;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mHandler != null) {
					mHandler.onBillingInitialized();
				}
			}
		});
	}

	/**
	 * @return the ids of the products the user owns: none, as nothing can be bought here
	 */
	public List<String> listOwnedProducts() {
		return new ArrayList<String>(mOwnedProducts);
	}

	/**
	 * @return false: no purchase flow is ever started, so no activity result belongs to billing
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void release() {
		mHandler = null;
		mContext = null;
	}
}
