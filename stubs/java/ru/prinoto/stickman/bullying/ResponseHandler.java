// Stand-in for the Market billing sample's ResponseHandler (bundled by the app under its own
// package; Android Market billing is not available here): passes BillingService's answers to the
// one registered PurchaseObserver.
package ru.prinoto.stickman.bullying;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}
