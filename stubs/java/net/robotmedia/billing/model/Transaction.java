// Stand-in for net.robotmedia.billing.model.Transaction of the robotmedia Android Billing Library.
// Only its PurchaseState is used by the app: the state a purchase notification reports.
package net.robotmedia.billing.model;

public final class Transaction {

    private Transaction() {
    }

    public enum PurchaseState {
        PURCHASED
    }
}
