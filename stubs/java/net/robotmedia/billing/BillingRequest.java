// Stand-in for net.robotmedia.billing.BillingRequest of the robotmedia Android Billing Library
// (Android Market in-app billing, v2 era). Only its ResponseCode is used by the app: the answer a
// purchase request gets.
package net.robotmedia.billing;

public final class BillingRequest {

    private BillingRequest() {
    }

    /** Response codes of the in-app billing service: here only the one every request gets. */
    public enum ResponseCode {
        RESULT_ITEM_UNAVAILABLE
    }
}
