/*
 * A dialog that edits the file manager's filter: date range, list order, sort field and, in server
 * mode only, the cloud item type. Each selection is written to HCSettings at once, keyed by the
 * mode's name, so local and server filters are stored apart. The constructor sizes the window,
 * applies the themed background, wires the radio groups and buttons, and then calls fillValues to
 * show the stored values. The date buttons open a DatePickerDialog that starts at the date shown
 * on the button; a pick updates both the button text and the setting. OK only dismisses the
 * dialog, because nothing waits to be saved.
 */
package com.ixsatix.filemanagement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixsatix.R;
import com.ixsatix.utilities.HCFilterCloudType;
import com.ixsatix.utilities.HCFilterSortType;
import com.ixsatix.utilities.HCMediaFilterOrder;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.util.Calendar;
import java.util.Date;

public class HCFileManagementFilterDialog extends Dialog implements RadioGroup.OnCheckedChangeListener, View.OnClickListener
{	
	/**
	 * The cloud-type row is visible only in SERVER mode.
	 */
	private View typeView;
	private SegmentedRadioGroup radioGroupListOrder;
	private SegmentedRadioGroup radioGroupSortType;
	private SegmentedRadioGroup radioGroupCloudType;
	private RadioButton chkForwardOrder;
	private RadioButton chkReverseOrder;
	private RadioButton chkNameSort;
	private RadioButton chkSizeSort;
	private RadioButton chkDateSort;
	private RadioButton chkClipsType;
	private RadioButton chkMoviesType;
	private Button btnOk;
	private Button btnDateFrom;
	private Button btnDateTo;
	
	private HCSettings settings;
	private Mode mode;
	
	private View mainView;
	
	/**
	 * Besides choosing the layout, mode.toString() is the key every settings read and write uses,
	 * so LOCAL and SERVER values never mix.
	 */
	public enum Mode
	{
		LOCAL,
		SERVER
	}
		
	public HCFileManagementFilterDialog(Context context, Mode mode)
    {
    	super(context);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.mode = mode;
    	
    	settings = HCSettings.getInstance(getContext());
    	setContentView(R.layout.file_manager_filter_dialog);
    	
    	mainView = findViewById(R.id.main_view);
    	
    	// The context must be an Activity; any other context fails this cast.
    	Display display = ((Activity)context).getWindowManager().getDefaultDisplay(); 
        
        // The window is capped at 600 px high in local mode and 700 px in server mode, where the
        // extra type row is shown, and at 480 px wide, but never exceeds the display. For example,
        // a 1280x720 display gives 600x480 in local mode, and a 500 px tall display gives 500 in
        // either mode.
        int height = mode.equals(Mode.LOCAL) ? 600 : 700;
        ViewGroup.LayoutParams params = getWindow().getAttributes(); 
        params.height = display.getHeight() > height ? height : display.getHeight();
        params.width = display.getWidth() > 480 ? 480 : display.getWidth();
        getWindow().setAttributes((WindowManager.LayoutParams) params);
                
        HCThemeType themeType = HCSettings.getInstance(context).currentTheme();
		// Depends on the declaration order of HCThemeType's constants; any ordinal outside 0 to 7
		// keeps the layout's own background.
		switch(themeType.ordinal())
		{
			case 0:
				mainView.setBackgroundResource(R.drawable.background_white_01);
				break;
			case 1:
				mainView.setBackgroundResource(R.drawable.background_blue_velvet);
				break;
			case 2:
				mainView.setBackgroundResource(R.drawable.background_blue_grate);
				break;
			case 3:
				mainView.setBackgroundResource(R.drawable.background_red_ascent);
				break;
			case 4:
				mainView.setBackgroundResource(R.drawable.background_green_felt);
				break;
			case 5:
				mainView.setBackgroundResource(R.drawable.background_black_industrial);
				break;
			case 6:
				mainView.setBackgroundResource(R.drawable.background_rusty);
				break;
			case 7:
				mainView.setBackgroundResource(R.drawable.background_steel);
				break;
		}
		                
        typeView = findViewById(R.id.lt_file_manager_type);
        
        if (mode.equals(Mode.SERVER))
        	typeView.setVisibility(View.VISIBLE);
        else
        	typeView.setVisibility(View.GONE);
        
        radioGroupListOrder = (SegmentedRadioGroup)findViewById(R.id.radio_group_filter_order);
        radioGroupSortType = (SegmentedRadioGroup)findViewById(R.id.radio_group_filter_sort);
        radioGroupCloudType = (SegmentedRadioGroup)findViewById(R.id.radio_group_filter_type);
        
        radioGroupCloudType.setMode(SegmentedRadioGroup.Mode.FILTER);
        radioGroupListOrder.setMode(SegmentedRadioGroup.Mode.FILTER);
        radioGroupSortType.setMode(SegmentedRadioGroup.Mode.FILTER);
                
        radioGroupListOrder.setOnCheckedChangeListener(this);
        radioGroupSortType.setOnCheckedChangeListener(this);
        radioGroupCloudType.setOnCheckedChangeListener(this);
 
        chkForwardOrder = (RadioButton)findViewById(R.id.chk_filter_forward);
        chkReverseOrder = (RadioButton)findViewById(R.id.chk_filter_reverse);
        
        chkNameSort = (RadioButton)findViewById(R.id.chk_filter_name);
        chkSizeSort = (RadioButton)findViewById(R.id.chk_filter_size);
        chkDateSort = (RadioButton)findViewById(R.id.chk_filter_date);
        
        chkClipsType = (RadioButton)findViewById(R.id.chk_filter_clips);
        chkMoviesType = (RadioButton)findViewById(R.id.chk_filter_minimovies);
        
        btnOk = (Button)findViewById(R.id.btn_ok);
        btnDateFrom = (Button)findViewById(R.id.btn_date_from);
        btnDateTo = (Button)findViewById(R.id.btn_date_to);
        
        btnOk.setOnClickListener(this);
        btnDateFrom.setOnClickListener(this);
        btnDateTo.setOnClickListener(this);
        
        fillValues();
    }
	
	/**
	 * Loads the stored date strings into the date buttons and checks the matching radio buttons.
	 * The cloud type is read only in SERVER mode, so in LOCAL mode those hidden buttons keep their
	 * layout state.
	 */
	private void fillValues()
	{
		btnDateFrom.setText(HCUtils.getFormattedDateString(settings.getFileManagerDateFrom(mode.toString())));
		btnDateTo.setText(HCUtils.getFormattedDateString(settings.getFileManagerDateTo(mode.toString())));
		
		setOrderType(settings.getFileManagerOrderType(mode.toString()));
		
		setSortType(settings.getFileManagerSortType(mode.toString()));

		if (mode.equals(Mode.SERVER))
			setCloudType(settings.getFileManagerCloudType(mode.toString()));
	}
	
	/**
	 * NAME and SIZE have their own buttons; any other value checks the date button. A null
	 * sortType throws on equals.
	 */
	private void setSortType(HCFilterSortType sortType)
	{
		if (sortType.equals(HCFilterSortType.NAME))
			chkNameSort.setChecked(true);
		else if (sortType.equals(HCFilterSortType.SIZE))
			chkSizeSort.setChecked(true);
		else 
			chkDateSort.setChecked(true);
	}
	
	/**
	 * Any value other than Forward checks the reverse button.
	 */
	private void setOrderType(HCMediaFilterOrder mediaFilterOrder)
	{
		if (mediaFilterOrder.equals(HCMediaFilterOrder.Forward))
			chkForwardOrder.setChecked(true);
		else 
			chkReverseOrder.setChecked(true);
	}
	
	private void setCloudType(HCFilterCloudType cloudType)
	{
		if (cloudType.equals(HCFilterCloudType.CLIPS))
			chkClipsType.setChecked(true);
		else
			chkMoviesType.setChecked(true);
	}

	/**
	 * Groups are matched by reference. An id that matches no case, such as one left after the
	 * group is cleared, leaves the settings unchanged.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int id) 
	{
		if (group == radioGroupListOrder)
			switch (id) 
			{
				case R.id.chk_filter_forward:
					settings.setFileManagerOrderType(HCMediaFilterOrder.Forward, mode.toString());
					break;
				case R.id.chk_filter_reverse:
					settings.setFileManagerOrderType(HCMediaFilterOrder.Reverse, mode.toString());
					break;
			}
		else if (group == radioGroupSortType)
			switch (id) 
			{
				case R.id.chk_filter_name:
					settings.setFileManagerSortType(HCFilterSortType.NAME, mode.toString());
					break;
				case R.id.chk_filter_size:
					settings.setFileManagerSortType(HCFilterSortType.SIZE, mode.toString());
					break;
				case R.id.chk_filter_date:
					settings.setFileManagerSortType(HCFilterSortType.DATE, mode.toString());
					break;
			}
		else if (group == radioGroupCloudType)
			switch (id) 
			{
				case R.id.chk_filter_clips:
					settings.setFileManagerCloudType(HCFilterCloudType.CLIPS, mode.toString());
					break;
				case R.id.chk_filter_minimovies:
					settings.setFileManagerCloudType(HCFilterCloudType.MINIMOVIES, mode.toString());
					break;
			}
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v == btnDateFrom)
		{
			// The picker's start date is parsed back from the button text, so that text must stay
			// in the form HCUtils.getDatefromString reads. Calendar.MONTH is zero-based, as
			// DatePickerDialog expects.
			Date datefrom = HCUtils.getDatefromString(btnDateFrom.getText().toString());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(datefrom);
			DatePickerDialog dialog = new DatePickerDialog(getContext(), dateFromSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}
		else if (v == btnDateTo)
		{
			Date dateTo = HCUtils.getDatefromString(btnDateTo.getText().toString());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateTo);
			DatePickerDialog dialog = new DatePickerDialog(getContext(), dateToSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}
		else if (v == btnOk)
			dismiss();
	}
	
	/**
	 * Builds a zero-padded month-day-year string. The picker gives a zero-based month, so it is
	 * incremented first; month 8 and day 3 become "09-03-" followed by the year.
	 */
	private String getDate(int year, int monthOfYear, int dayOfMonth)
	{
		StringBuilder date = new StringBuilder();
		monthOfYear++;
        if (monthOfYear < 10)
          date.append(0);
        date.append(monthOfYear);
        date.append("-");
        if (dayOfMonth < 10)
        	date.append(0);
        date.append(dayOfMonth);
        date.append("-");
        date.append(year);
		
		return date.toString();
	}
	
	/**
	 * A field initializer, so it runs before the constructor body and is set before any date
	 * button can be clicked. It writes the formatted date to the button and to the from-date
	 * setting for the current mode.
	 */
	DatePickerDialog.OnDateSetListener dateFromSetListener = new DatePickerDialog.OnDateSetListener() 
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
        {           
        	String strDate = getDate(year, monthOfYear, dayOfMonth);
        	
        	btnDateFrom.setText(strDate);
        	settings.setFileManagerDateFrom(strDate, mode.toString());
        }
    };
    
    /**
     * Same as the from-date listener, but writes the to-date button and setting.
     */
    DatePickerDialog.OnDateSetListener dateToSetListener = new DatePickerDialog.OnDateSetListener() 
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
        {
        	String strDate = getDate(year, monthOfYear, dayOfMonth);
        	
        	btnDateTo.setText(strDate);
        	settings.setFileManagerDateTo(strDate, mode.toString());
        }
    };
}
