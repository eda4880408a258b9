// Stand-in for net.robotmedia.billing.helper.AbstractBillingObserver of the robotmedia Android
// Billing Library, in the modified form the app uses (onPurchaseStateChanged also carries the order
// id and time). Register it with BillingController.registerObserver to receive billing answers.
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingObserver {

    protected final Activity activity;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state,
            String orderID, long time);

    public abstract void onRequestPurchaseResponse(String itemId,
            BillingRequest.ResponseCode response);
}
