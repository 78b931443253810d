// Stand-in for the Market billing sample's BillingService (bundled by the app under its own
// package; Android Market billing is not available here). It is a plain billing stand-in that
// answers UNPAID: billing is reported as not supported, and a restore request is answered with
// RESULT_BILLING_UNAVAILABLE, so nothing is ever restored or bought.
package ru.prinoto.stickman.bullying;

import android.content.Context;

public class BillingService {

	/** A request to buy one item. */
	public class RequestPurchase {
	}

	/** A request to restore the user's earlier purchases. */
	public class RestoreTransactions {
	}

	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Answers through ResponseHandler: there is no billing service to bind to.
	 */
	public void checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(false);
	}

	public void restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(),
				Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
	}

	/**
	 * Nothing was bound, so only the context is let go.
	 */
	public void unbind() {
		mContext = null;
	}
}
