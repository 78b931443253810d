// Stand-in for the Market billing sample's Consts (bundled by the app under its own package;
// Android Market billing is not available here): purchase states and server response codes.
package ru.prinoto.stickman.bullying;

public class Consts {

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_BILLING_UNAVAILABLE
	}
}
