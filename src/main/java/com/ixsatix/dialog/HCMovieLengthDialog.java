/*
 * Shows a dialog that chooses a time length in seconds as a minutes picker plus a seconds picker,
 * limited to [minTime, maxTime]. The start time is clamped into that range and split into minutes
 * and seconds. Each change of minutes calls refreshSecondsRange, which narrows the seconds picker
 * at the first and last minute. Set passes the total seconds to a registered OnValueSetListener.
 * Set, cancel and back all hide the keyboard first.
 */
package com.ixsatix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ixsatix.R;
import com.quietlycoding.android.picker.NumberPicker;

public class HCMovieLengthDialog extends Dialog implements NumberPicker.OnChangedListener, View.OnClickListener {
	private NumberPicker minutesPicker;
	private NumberPicker secondsPicker;
	private Button setButton;
	private Button cancelButton;
	private OnValueSetListener listener;

	/**
	 * The bounds are in seconds; the constructor always replaces both defaults.
	 */
	private int minTime = 0, maxTime = 1800;

	public HCMovieLengthDialog(Context activity, int time, int minTime, int maxTime) {

		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.movie_length_picker_dialog);
		// The context is cast to Activity, so the dialog must be built with an Activity. Its size
		// is capped at 450 by 470 pixels, or the display size if that is smaller.
		Display display = ((Activity) activity).getWindowManager().getDefaultDisplay();
		ViewGroup.LayoutParams params = this.getWindow().getAttributes();
		params.width = (display.getWidth() > 450) ? 450 : display.getWidth();
		params.height = (display.getHeight() > 470) ? 470 : display.getHeight();

		this.getWindow().setAttributes((WindowManager.LayoutParams) params);
		this.minTime = minTime;
		this.maxTime = maxTime;
		minutesPicker = (NumberPicker) findViewById(R.id.numberpicker_minutes);
		secondsPicker = (NumberPicker) findViewById(R.id.numberpicker_seconds);
		setButton = (Button) findViewById(R.id.btn_set);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		// Clamping keeps the first split in range. For example, 95 seconds becomes minute 1 and
		// second 35.
		int currentTime = time;
		if (currentTime > maxTime) {
			currentTime = maxTime;
			
		} else if (currentTime < minTime)
			currentTime = minTime;

		minutesPicker.setRange(minTime / 60 , maxTime / 60);
		minutesPicker.setCurrent((currentTime) / 60);
		secondsPicker.setCurrent((currentTime) % 60);
		minutesPicker.setOnChangeListener(this);
		secondsPicker.setOnChangeListener(this);
		// Run after both pickers hold their values, so the seconds range matches the starting
		// minute.
		refreshSecondsRange();
		setButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

	}

	/**
	 * OnValueSetListener The callback interface used to indicate the user is
	 * done filling in the value (clicked the set button).
	 */
	public interface OnValueSetListener {

		/**
		 * @param time
		 *            The Dialogs user selected value.
		 */
		void onValueSet(int time);
	}

	public void setOnValueSetListener(OnValueSetListener l) {

		listener = l;
	}

	/**
	 * With minTime 30 and maxTime 150: minute 0 allows seconds 30 to 59, minute 2 allows 0 to 30,
	 * and minute 1 allows 0 to 59. When min and max share a minute, ignoreMinValue keeps the lower
	 * bound at minTime % 60.
	 */
	private void refreshSecondsRange() {

		int currentTime = minutesPicker.getCurrent() * 60 + secondsPicker.getCurrent();
		
		int sec = secondsPicker.getCurrent();
		
		boolean ignoreMinValue = false;
		if ((currentTime / 60) ==  (minTime / 60))
		{
			secondsPicker.setRange((minTime % 60) , 59);
			if (sec > (minTime % 60))
			{
				secondsPicker.setCurrent(sec);
			}
			ignoreMinValue = true;
		}
		if ((currentTime / 60) == (maxTime / 60))
		{
			secondsPicker.setRange(ignoreMinValue ? (minTime % 60) : 0, (maxTime % 60) );
			if (sec <= (maxTime % 60))
				secondsPicker.setCurrent(sec);
		}
		else
		if (!ignoreMinValue) 
		{
			secondsPicker.setRange(0, 59);
			secondsPicker.setCurrent(sec);
		}
	}

	/**
	 * Only minute changes need a new seconds range, because the bounds depend on the minute alone.
	 */
	@Override
	public void onChanged(NumberPicker picker, int oldVal, int newVal) {

		if (picker == minutesPicker) 
			refreshSecondsRange();
	}

	public int getCurrentTime() {

		return minutesPicker.getCurrent() * 60 + secondsPicker.getCurrent();
	}

	/**
	 * Hides the soft keyboard of both pickers
	 */
	public void hideKeyboard() {

		minutesPicker.hideKeyboard(getContext());
		secondsPicker.hideKeyboard(getContext());
	}

	@Override
	public void onClick(View v) {

		// The value is reported only for the set button and only if a listener is registered. Both
		// buttons then close the dialog.
		if (v == setButton) {

			if (listener != null) {

				minutesPicker.notifyEditText();
				secondsPicker.notifyEditText();
				listener.onValueSet(getCurrentTime());
			}

		}
		hideKeyboard();
		dismiss();
	}

	@Override
	public void onBackPressed() {

		hideKeyboard();
		super.onBackPressed();
	}
}
