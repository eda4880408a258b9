// Stand-in for net.robotmedia.billing.BillingController of the robotmedia Android Billing Library
// (Android Market in-app billing, v2 era), with the members the app calls, including the app's
// addition setTransactionCompleted. Billing is not rebuilt and nothing can be bought: the billing
// check answers supported, and every purchase request is answered RESULT_ITEM_UNAVAILABLE, so no
// PURCHASED state is ever reported. Answers reach the registered observers on the main thread.
package net.robotmedia.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.robotmedia.billing.helper.AbstractBillingObserver;

import java.util.ArrayList;
import java.util.List;

public class BillingController {

    public enum BillingStatus {
        SUPPORTED
    }

    /** The app's signing configuration for the billing service. */
    public interface IConfiguration {
        byte[] getObfuscationSalt();

        String getPublicKey();
    }

    private static final String PREFS_NAME = "billing_transactions";

    private static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();

    public static void registerObserver(AbstractBillingObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public static void unregisterObserver(AbstractBillingObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /** Answers SUPPORTED, and tells the observers through onBillingChecked(true). */
    public static BillingStatus checkBillingSupported(Context context) {
        post(new Runnable() {
            public void run() {
                for (AbstractBillingObserver observer : snapshot()) {
                    observer.onBillingChecked(true);
                }
            }
        });
        return BillingStatus.SUPPORTED;
    }

    public static void requestPurchase(Context context, String itemId) {
        requestPurchase(context, itemId, false);
    }

    /** No item can be bought here: the observers get RESULT_ITEM_UNAVAILABLE for itemId. */
    public static void requestPurchase(Context context, final String itemId, boolean confirm) {
        post(new Runnable() {
            public void run() {
                for (AbstractBillingObserver observer : snapshot()) {
                    observer.onRequestPurchaseResponse(itemId,
                            BillingRequest.ResponseCode.RESULT_ITEM_UNAVAILABLE);
                }
            }
        });
    }

    /** Records that the app has registered transactionId with its server (or not). */
    public static void setTransactionCompleted(Context context, String transactionId, boolean completed) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(transactionId, completed).commit();
    }

    private static List<AbstractBillingObserver> snapshot() {
        synchronized (observers) {
            return new ArrayList<AbstractBillingObserver>(observers);
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
