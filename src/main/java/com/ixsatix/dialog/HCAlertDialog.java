/*
 * Builds a titleless dialog from a layout, whose optional title text and stacked buttons are set
 * before it is shown. setButton records labels in order and keeps listeners in a map keyed by
 * label. show removes the buttons from any earlier show, inflates one button per label, stretches
 * the window to the display width and opens it.
 */
package com.ixsatix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsatix.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HCAlertDialog extends Dialog {
	
	/**
	 * Labels in insertion order; a button's index in this list is the value passed to its
	 * listener.
	 */
	private ArrayList<String> mButtonsArray;
	/**
	 * Keyed by label, so buttons with the same text share the listener stored last. A label added
	 * with a null listener still gets one if another button with that text has one.
	 */
	private HashMap<String, OnClickListener> mListenersMap;
	private LinearLayout mainView;
	private TextView mTitleText;
	private ArrayList<Button> mShownButtons = new ArrayList<Button>();
	
	public HCAlertDialog(Context context) {
		super(context);
		
		// Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.hc_alert_dialog);
		mainView = (LinearLayout)findViewById(R.id.main_view);
		mTitleText = (TextView)findViewById(R.id.txt_alert);
		mTitleText.setVisibility(View.GONE);
		mButtonsArray = new ArrayList<String>();
        mListenersMap = new HashMap<String, OnClickListener>();
	}
	
	/**
	 * A null or empty title hides the text view so it takes no space.
	 */
	public void setTitle(String title)
	{
		mTitleText.setText(title);
		if (title != null && title.length() > 0)
		{
			mTitleText.setVisibility(View.VISIBLE);
		}
		else mTitleText.setVisibility(View.GONE);
	}
	
	@Override
	public void setTitle(int resId){
		setTitle(getContext().getString(resId));
	}
	
	public void setButton(String string, OnClickListener listener)
    {
        mButtonsArray.add(string);
        if (listener != null)
        {
            mListenersMap.put(string, listener);
        }
    }
	
	public void setButton(int stringID, OnClickListener listener){
		setButton(getContext().getString(stringID), listener);
	}
	
	@Override
	public void show() {
        // Buttons from an earlier show are removed, then buttons are inflated and appended on
        // each call to show, in the order setButton added them.
        for (Button old : mShownButtons)
        {
            mainView.removeView(old);
        }
        mShownButtons.clear();
        for (int i = 0; i< mButtonsArray.size(); i++)
        {
            String name = mButtonsArray.get(i);
            final Button b = (Button)LayoutInflater.from(getContext()).inflate(R.layout.hc_alert_button, null);

            b.setText(name);
            // Each button carries its index as its tag. The click handler looks up the label at
            // that index, then that label's listener, and passes the index as the listener's
            // second argument.
            b.setTag(new Integer(i));
            if (mListenersMap.containsKey(name))
            {
                b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = ((Integer)v.getTag()).intValue();
						OnClickListener listener = mListenersMap.get(mButtonsArray.get(pos));
						listener.onClick(HCAlertDialog.this, pos);	
					}
				});
            }
            mainView.addView(b);
            mShownButtons.add(b);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window spans the full display width, and its height wraps the content.
        params.width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        getWindow().setAttributes(params);
        
		super.show();
	}

}
