// Stand-in for net.robotmedia.billing.BillingRequest of the robotmedia Android Billing Library
// (Android Market in-app billing, v2 era). Only its ResponseCode is used by the app: the answer a
// purchase request gets.
package net.robotmedia.billing;

public final class BillingRequest {

    private BillingRequest() {
    }

    /** Response codes of the in-app billing service. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }
}
