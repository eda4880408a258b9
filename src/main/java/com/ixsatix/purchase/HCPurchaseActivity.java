/*
 * Shows three credit packs and a cancel button, starts a billing purchase for the chosen pack, and
 * registers a completed purchase with the app server before marking the transaction done. A click
 * sets the inherited isPurchasing flag and shows a themed spinner. The base template's observer
 * then calls onRequestPurchaseResponse and onPurchaseStateChanged, whose super calls clear that
 * flag. Only a PURCHASED state goes on to the server, and the billing transaction is completed
 * only after the server reports more credits than before.
 */
package com.ixsatix.purchase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class HCPurchaseActivity extends HCPurchaseActivityTemplate implements View.OnClickListener
{
	private ProgressBar lightProgressBar;
	private ProgressBar darkProgressBar;
	private Button btnPurchase10;
	private Button btnPurchase25;
	private Button btnPurchase50;
	private Button btnCancel;
	private TextView txtTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase_dialog);
	
		btnPurchase10 = (Button)findViewById(R.id.btn_settings_purchase_bronze);
		btnPurchase25 = (Button)findViewById(R.id.btn_settings_purchase_silver);
		btnPurchase50 = (Button)findViewById(R.id.btn_settings_purchase_gold);
		lightProgressBar = (ProgressBar)findViewById(R.id.progress_purchase_light);
		darkProgressBar = (ProgressBar)findViewById(R.id.progress_purchase_dark);
		btnCancel = (Button)findViewById(R.id.btn_cancel);
		txtTitle = (TextView)findViewById(R.id.txt_settings_purchase_more);
		
		btnPurchase10.setOnClickListener(this);
		btnPurchase25.setOnClickListener(this);
		btnPurchase50.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		// Runs last, after every view is bound, because the observer's callbacks touch the
		// progress bars.
		initializeObserver(this);
	}
	
	@Override
	public void onPurchaseStateChanged(final String itemId, Transaction.PurchaseState state, final String orderID, final long time) 
	{
		super.onPurchaseStateChanged(itemId, state, orderID, time);
		
		// WhiteSheet themes use the dark bar and other themes the light one. Here both are hidden,
		// and the unused one is set to GONE so it takes no layout space.
		if (theme.equals(HCThemeType.WhiteSheet))
		{
			darkProgressBar.setVisibility(ProgressBar.INVISIBLE);
			lightProgressBar.setVisibility(ProgressBar.GONE);
		}
		else
		{
			lightProgressBar.setVisibility(ProgressBar.INVISIBLE);
			darkProgressBar.setVisibility(ProgressBar.GONE);
		}
		
		// Other states only stop the spinner and, through super, clear isPurchasing.
		if (state.equals(Transaction.PurchaseState.PURCHASED))
		{
			final ProgressDialog progress = ProgressDialog.show
					(this, null, getString(R.string.registering_in_progress), false, false);
			String account = HCSettings.getInstance(this).getAutoLoginEmail();
			final String transactionID = orderID;
			int len = "moviecredits10v1".length(); // 16
			// For example, "moviecredits25v1" has length 16 and becomes "moviecredits25". The test
			// item maps to "moviecredits10", which has 14 characters and is left as is.
			String pID = itemId.equals("android.test.purchased") ?"moviecredits10" : itemId; 
			// strip the "v1" suffix to get the server-side product id
			pID = (pID.length() == len) ? pID.substring(0, len - 2) : pID;  
			HCServerApi.getInstance().registerCredits(account, pID, orderID, new HCServerApi.Listener()
			{
				@Override
				public void requestDidFinish(JSONObject data) 
				{
					progress.dismiss();
					boolean success = false; 
					try {
						// A missing key throws JSONException and leaves success false. With
						// old_credits 5 and new_credits 15 it is true; with equal counts it is
						// false.
						success = true ? data.getInt("new_credits") > data.getInt("old_credits") : false;
					} catch (JSONException e) {
					}
					if(success)
					{
						// Reached only on success, so every failure path leaves the transaction
						// uncompleted.
						BillingController.setTransactionCompleted(HCPurchaseActivity.this, transactionID, true);

						AlertDialog alertDialog = new AlertDialog.Builder(HCPurchaseActivity.this).create();
				    	alertDialog.setTitle(HCPurchaseActivity.this.getString(R.string.success));
				    	alertDialog.setMessage(HCPurchaseActivity.this.getString(R.string.credits_successfully_purchased)); 
				    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, HCPurchaseActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() 
				     	{
				              public void onClick(DialogInterface dialog, int which) 
				              {
				                     finish();
				              }
				         });
				     	alertDialog.show();
					}
					else
					{
						HCUtils.getAlertDialog(HCPurchaseActivity.this, R.string.error, R.string.credits_purchasing_error).show();
					}
				}

				@Override
				public void requestDidFail(Exception exception) 
				{
					progress.dismiss();
					Log.i("Purchase", "purchasing request is failed =( ");
					HCUtils.getAlertDialog(HCPurchaseActivity.this, R.string.error, R.string.credits_purchasing_error).show();
				}
			});
		}
	}
	
	/**
	 * Hides the spinner for any response code, since the purchase request has now been answered.
	 */
	@Override
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response)
	{
		super.onRequestPurchaseResponse(itemId, response);
		if (theme.equals(HCThemeType.WhiteSheet))
		{
			darkProgressBar.setVisibility(ProgressBar.INVISIBLE);
			lightProgressBar.setVisibility(ProgressBar.GONE);
		}
		else
		{
			lightProgressBar.setVisibility(ProgressBar.INVISIBLE);
			darkProgressBar.setVisibility(ProgressBar.GONE);
		}
	}
	
	@Override
	public void onClick(View src) 
	{
		// While a purchase is pending, every click is ignored, Cancel included.
		if(!isPurchasing)
		{
			String pID = null;
			switch (src.getId()) 
			{  
	    		case R.id.btn_settings_purchase_bronze:
	    			pID = "moviecredits10v1";
	    			break;
	    		case R.id.btn_settings_purchase_silver:
	    			pID = "moviecredits25v1";
	    			break;
	    		case R.id.btn_settings_purchase_gold:
	    			pID = "moviecredits50v1";
	    			break;
	    		case R.id.btn_cancel:
	    			// Cancel leaves pID null, so no purchase starts below.
	    			finish();
	    		break;
	    		default:
	    			break;
	    	}
			if(pID != null)
			{
				if (theme.equals(HCThemeType.WhiteSheet))
				{
					darkProgressBar.setVisibility(ProgressBar.VISIBLE);
					lightProgressBar.setVisibility(ProgressBar.GONE);
				}
				else
				{
					lightProgressBar.setVisibility(ProgressBar.VISIBLE);
					darkProgressBar.setVisibility(ProgressBar.GONE);
				}
				// Set before the request so that further clicks and Back are ignored until a
				// billing callback clears it.
				isPurchasing = true;
				Log.i("BILLING", "purchaseID: " + pID);
				BillingController.requestPurchase(this, pID, true);
			}
		}
	}
	
	/**
	 * Applies the base theme, then themes the title text as well.
	 */
	@Override
	protected void onApplyTheme(HCThemeType theme) 
	{
		super.onApplyTheme(theme);
		HCUtils.applyThemeToTextViews(theme, new TextView[] 
    	{ 
			txtTitle
    	});
	}
}
