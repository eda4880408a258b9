/*
 * Lets the user pick one of five subscription tiers, checks with the server whether the change is
 * allowed, and asks for confirmation. It then runs a billing purchase whose result is registered
 * with the server and saved as the local subscription level. Each tier is a touchable row, and its
 * checkbox shows the level stored in settings. The chosen tier is kept in nextSubscription between
 * the touch and the later billing callback, so a completed purchase saves whichever tier was
 * touched last. A failed server check still offers the purchase, with a locally built message.
 */
package com.ixsatix.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCSubscriptionLevel;
import com.ixsatix.utilities.HCUtils;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class HCSubscriptionsActivity extends HCPurchaseActivityTemplate implements View.OnTouchListener
{

	private CheckBox chkDiamond;
	private CheckBox chkPlatinum;
	private CheckBox chkGold;
	private CheckBox chkSilver;
	private CheckBox chkBronze;
	private LinearLayout layoutDiamond;
	private LinearLayout layoutPlatinum;
	private LinearLayout layoutGold;
	private LinearLayout layoutSilver;
	private LinearLayout layoutBronze;
	/**
	 * Name of the tier touched last. It is read back with HCSubscriptionLevel.valueOf when a
	 * purchase completes, so it must hold a constant's name.
	 */
	private String nextSubscription;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hc_subscriptions_menu);
		
		chkDiamond = (CheckBox)findViewById(R.id.chk_subscriptions_diamond);
		chkPlatinum = (CheckBox)findViewById(R.id.chk_subscriptions_platinum);
		chkGold = (CheckBox)findViewById(R.id.chk_subscriptions_gold);
		chkSilver = (CheckBox)findViewById(R.id.chk_subscriptions_silver);
		chkBronze = (CheckBox)findViewById(R.id.chk_subscriptions_bronze);
		layoutDiamond = (LinearLayout)findViewById(R.id.lt_subscriptions_diamond);
		layoutPlatinum = (LinearLayout)findViewById(R.id.lt_subscriptions_platinum);
		layoutGold = (LinearLayout)findViewById(R.id.lt_subscriptions_gold);
		layoutSilver = (LinearLayout)findViewById(R.id.lt_subscriptions_silver);
		layoutBronze = (LinearLayout)findViewById(R.id.lt_subscriptions_bronze);
		
		layoutDiamond.setOnTouchListener(this);
		layoutPlatinum.setOnTouchListener(this);
		layoutGold.setOnTouchListener(this);
		layoutSilver.setOnTouchListener(this);
		layoutBronze.setOnTouchListener(this);
		// Each checkbox is checked only when the stored level equals its own tier.
		HCSubscriptionLevel level = HCSettings.getInstance(getActivity()).getSubscriptionLevel();
		
		chkDiamond.setChecked(level.equals(HCSubscriptionLevel.Diamond));
		chkPlatinum.setChecked(level.equals(HCSubscriptionLevel.Platinum));
		chkGold.setChecked(level.equals(HCSubscriptionLevel.Gold));
		chkSilver.setChecked(level.equals(HCSubscriptionLevel.Silver));
		chkBronze.setChecked(level.equals(HCSubscriptionLevel.Bronze));
		
		// Registers the billing observer and starts the support check once the screen is built.
		initializeObserver(this);
	}

	/**
	 * Swaps a row's background between its pressed and normal drawables.
	 */
	private void setViewTouched(View v, Boolean touched)
	{
		if (touched)
		{
			v.setBackgroundResource(R.drawable.rounded_btn_80_pressed);
		}
		else
		{
			v.setBackgroundResource(R.drawable.rounded_btn_80);
		}
		// Resets padding, because changing a background resource can apply the drawable's own
		// padding to the row.
		v.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
			setViewTouched(v, true);
			break;
		case MotionEvent.ACTION_UP:
			// Bronze is the fallback when the row id matches no case.
			HCSubscriptionLevel newSubscription = HCSubscriptionLevel.Bronze;
			
			switch (v.getId()) 
			{  
			case R.id.lt_subscriptions_diamond:
				newSubscription = HCSubscriptionLevel.Diamond;
				break;
			case R.id.lt_subscriptions_platinum:
				newSubscription = HCSubscriptionLevel.Platinum;
				break;
			case R.id.lt_subscriptions_gold:
				newSubscription = HCSubscriptionLevel.Gold;
				break;
			case R.id.lt_subscriptions_silver:
				newSubscription = HCSubscriptionLevel.Silver;
				break;
			case R.id.lt_subscriptions_bronze:
				newSubscription = HCSubscriptionLevel.Bronze;
				break;
    		default:
    			break;
			}

			// The enum's toString is sent as the id and later parsed back with valueOf.
			checkForAvailabilityToChangeSubscription(newSubscription.toString());
			// falls through to reset the background
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			setViewTouched(v, false);
			break;
		default:
			break;
		}
		
		// Returning true consumes ACTION_DOWN, which the view needs in order to receive the
		// ACTION_UP of the same gesture.
		return true;
	}

	private void checkForAvailabilityToChangeSubscription(String pID)
	{
		// Stored before the server answers and kept even if the user cancels, until the next touch
		// overwrites it.
		nextSubscription = pID;
		// Non-cancelable spinner; each server callback dismisses it first.
		final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.checking_in_progress), false, false);
		HCServerApi.getInstance().canChangeSubscription(pID, new HCServerApi.Listener()
		{
			@Override
			public void requestDidFinish(JSONObject data)
			{
				super.requestDidFinish(data);
				progress.dismiss();
				String message = null;
				{
					try {
						// A missing message key leaves message null, and then no dialog appears
						// and nothing is purchased.
						message = data.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (message != null)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			    	alertDialog.setTitle(HCSubscriptionsActivity.this.getActivity().getString(R.string.subscriptions));
			    	alertDialog.setIcon(R.drawable.icon2);
			    	alertDialog.setMessage(message);
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, HCSubscriptionsActivity.this.getActivity().getString(R.string.cancel_in_an_alert), new DialogInterface.OnClickListener() 
			     	{
			              // Empty handler, so the button only dismisses the dialog.
			              public void onClick(DialogInterface dialog, int arg1) 
			              {
			              }
					});
			     	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, HCSubscriptionsActivity.this.getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() 
			     	{
			              public void onClick(DialogInterface dialog, int arg1) 
			              {
			            	  // Blocks Back until a billing callback clears the flag.
			            	  isPurchasing = true;
					BillingController.requestPurchase(HCSubscriptionsActivity.this.getActivity(), "android.test.purchased", true);
							
			              }
			         });
			     	alertDialog.show();
				}
			}

			// On a failed check the user is still asked to confirm, with a message built from the
			// tier name instead of the server's.
			@Override
			public void requestDidFail(Exception exception)
			{
				super.requestDidFail(exception);
				progress.dismiss();
				String message = "You can change your subsctiption to " + pID + ". Proceed?";
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		    	alertDialog.setTitle(HCSubscriptionsActivity.this.getActivity().getString(R.string.subscriptions));
		    	alertDialog.setIcon(R.drawable.icon2);
		    	alertDialog.setMessage(message);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, HCSubscriptionsActivity.this.getActivity().getString(R.string.cancel_in_an_alert), new DialogInterface.OnClickListener() 
		     	{
		              public void onClick(DialogInterface dialog, int arg1) 
		              {
		              }
				});
		     	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, HCSubscriptionsActivity.this.getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() 
		     	{
		              public void onClick(DialogInterface dialog, int arg1) 
		              {
		            	  isPurchasing = true;
				BillingController.requestPurchase(HCSubscriptionsActivity.this.getActivity(), "android.test.purchased", true);
						
		              }
		         });
		     	alertDialog.show();
			}
		});
	}
	
	@Override
	public void onPurchaseStateChanged(final String itemId, Transaction.PurchaseState state, final String orderID, final long time) 
	{
		super.onPurchaseStateChanged(itemId, state, orderID, time);
		
		// Other states only clear isPurchasing through super.
		if (state.equals(Transaction.PurchaseState.PURCHASED))
		{
			final ProgressDialog progress = ProgressDialog.show
					(this, null, getString(R.string.registering_in_progress), false, false);
			String account = HCSettings.getInstance(this).getAutoLoginEmail();
			final String transactionID = orderID;
			// itemId is sent to the server unchanged, with no product-id mapping.
			HCServerApi.getInstance().registerSubscription(account, itemId, orderID, new HCServerApi.Listener()
			{
				@Override
				public void requestDidFinish(JSONObject data) 
				{
					progress.dismiss();
					boolean success = true; 
					if(success)
					{
						// change subscription level for local DB
						if (nextSubscription != null)
							HCSettings.getInstance(getActivity()).setSubscriptionLevel(HCSubscriptionLevel.valueOf(nextSubscription));
						// Completed only after the server call returns and the level is saved; the
						// failure path below leaves both untouched.
						BillingController.setTransactionCompleted(HCSubscriptionsActivity.this.getActivity(), transactionID, true);

						AlertDialog alertDialog = new AlertDialog.Builder(HCSubscriptionsActivity.this.getActivity()).create();
				    	alertDialog.setTitle(HCSubscriptionsActivity.this.getString(R.string.success));
				    	alertDialog.setMessage(HCSubscriptionsActivity.this.getString(R.string.credits_successfully_purchased)); 
				    	// The OK button closes this screen.
				    	alertDialog.setButton(HCSubscriptionsActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() 
				     	{
				              public void onClick(DialogInterface dialog, int which) 
				              {
				            	  if(HCSubscriptionsActivity.this.getActivity() == HCSubscriptionsActivity.this)
				                	  HCSubscriptionsActivity.this.getActivity().finish();
				                  else
				                	  HCSubscriptionsActivity.this.getActivity().onBackPressed();
				              }
				         });
				     	alertDialog.show();
					}
					else
					{
						HCUtils.getAlertDialog(HCSubscriptionsActivity.this.getActivity(), R.string.error, R.string.credits_purchasing_error).show();
					}
				}

				// Neither the local level nor the billing transaction changes on failure.
				@Override
				public void requestDidFail(Exception exception) 
				{
					progress.dismiss();
					Log.i("Purchase", "purchasing request is failed =( ");
					HCUtils.getAlertDialog(HCSubscriptionsActivity.this.getActivity(), R.string.error, R.string.credits_purchasing_error).show();
				}
			});
		}
	}
	
	@Override
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response)
	{
		// Only clears isPurchasing, since this screen shows no spinner to hide.
		super.onRequestPurchaseResponse(itemId, response);
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
