// Stand-in for the in-app billing library's TransactionDetails (bundled by the app under its own
// package; Google Play billing is not available here): the details of a completed purchase.
// The billing stand-in never completes a purchase, so none is ever made.
package ru.prinoto.stickman.billing3;

public class TransactionDetails {
}
