/*
 * Base activity for purchase screens that passes billing-library callbacks to overridable methods
 * and keeps the isPurchasing flag shared with subclasses. A subclass calls initializeObserver at
 * the end of onCreate. That method registers an observer which forwards each callback to this
 * activity, then asks whether billing is supported; onDestroy unregisters the observer. The two
 * purchase callbacks clear isPurchasing, which blocks Back while it is set.
 */
package com.ixsatix.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;

import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class HCPurchaseActivityTemplate extends HCActivityTemplate 
{

	protected static final String TAG = "Purchase";
	protected static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	protected AbstractBillingObserver mBillingObserver;
	/**
	 * Set by subclasses when a purchase request starts, and cleared by both purchase callbacks
	 * below.
	 */
	protected boolean isPurchasing;
	
	protected void initializeObserver(Activity activity)
	{
		mBillingObserver = new AbstractBillingObserver(activity) {
			@Override
			public void onBillingChecked(boolean supported) {
				// Forwards to the activity's own method so subclass overrides run.
				HCPurchaseActivityTemplate.this.onBillingChecked(supported);
				Log.i("BILLING", "HCPurchaseActivity.AbstractBillingObserver.onBillingChecked: " + (supported ? "TRUE" : "FALSE"));
				
			}
			@Override
			public void onPurchaseStateChanged(final String itemId, Transaction.PurchaseState state, final String orderID, final long time) {
				HCPurchaseActivityTemplate.this.onPurchaseStateChanged(itemId, state, orderID, time);
				Log.i("BILLING", String.format("HCPurchaseActivity.AbstractBillingObserver.onBillingChecked: itemId %s, state %s, orderID %s, time %d", itemId, state, orderID, time));
			}
			
			@Override
			public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
				HCPurchaseActivityTemplate.this.onRequestPurchaseResponse(itemId, response);
				Log.i("BILLING", String.format("HCPurchaseActivity.AbstractBillingObserver.onRequestPurchaseResponse: itemId %s, response %s", itemId, response));
			}
		};
		BillingController.registerObserver(mBillingObserver);
		// Called after registering, so a result the controller reports to observers can reach this
		// one.
		checkBillingSupported();
	}
	
	public BillingController.BillingStatus checkBillingSupported()
	{
		// Returns the controller's status directly after logging it.
		BillingController.BillingStatus status = BillingController.checkBillingSupported(getActivity());
		Log.i("BILLING", "HCPurchaseActivity.checkBillingSupported: " + status.toString());
		return status;
	}
	
	public static class Config implements BillingController.IConfiguration 
	{

		public byte[] getObfuscationSalt() {
			return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		}

		public String getPublicKey() {
			return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		}
	}
		
	/**
	 * Builds a non-cancelable warning dialog whose OK button has no listener, so pressing it only
	 * dismisses the dialog.
	 */
	protected Dialog createDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	public void onBillingChecked(boolean supported) {
		if (!supported) {
			// showDialog builds the dialog through onCreateDialog the first time this id is used.
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.alert_billing_not_supported_title, R.string.alert_billing_not_supported_message);
			break;
		default:
			// Unknown ids produce no dialog.
			dialog = null;
			break;
		}
		return dialog;
	}

	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state, final String orderID, long time) {
		// Subclass overrides must call super, or this flag stays set and Back stays blocked.
		isPurchasing = false;
	}

	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
		isPurchasing = false;
	}
	
	/**
	 * Uses the two-argument requestPurchase, while the subclasses call it with a third argument of
	 * true.
	 */
	public void requestPurchase(String itemId)
	{
		BillingController.requestPurchase(getActivity(), itemId);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BillingController.unregisterObserver(mBillingObserver);
	}

	@Override
	public void onBackPressed() 
	{
		// Back is ignored while a purchase is pending.
		if(!isPurchasing)
			super.onBackPressed();
	}
	
	/**
	 * Returns this activity, which serves as the Context for billing calls and dialogs.
	 */
	public Activity getActivity() {
		return this;
	}
}
