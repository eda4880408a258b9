/*
 * Lets the user pick, per files filter, a date range, a media type and a list order, and stores
 * each choice in HCSettings under that filter's toString() key as soon as it changes. The
 * constructor builds a full-screen window, sets a background from the current theme, wires the
 * three segmented groups and the buttons to this object, and then calls fillValues to restore the
 * saved choices. onCheckedChanged writes radio changes back to settings. onClick opens a date
 * picker seeded from the button's text, and the two date listeners write the picked date to the
 * button and to settings. OK only dismisses, because every value is already saved.
 */
package com.ixsatix.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.utilities.HCFilterDateRangeType;
import com.ixsatix.utilities.HCFilterMediaType;
import com.ixsatix.utilities.HCMediaFilterOrder;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCThemeType;
import com.ixsatix.utilities.HCUtils;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.util.Calendar;
import java.util.Date;

/**
 * Serves as its own listener for all three radio groups and for the two date buttons and the OK
 * button.
 */
public class HCFilterDialog extends Dialog implements RadioGroup.OnCheckedChangeListener,
		View.OnClickListener {

	private RadioButton radioCustomDate, radioOneDayDate, radioOneWeekDate,
			radioOneMonthDate;
	private SegmentedRadioGroup radioGroupDateFilter;
	private Button btnOk, btnDateFrom, btnDateTo;
	private RadioButton chkAllTypes, chkVideos, chkPhotos;
	private RadioButton chkForwardOrder, chkReverseOrder;
	private SegmentedRadioGroup radioGroupListOrder;
	private SegmentedRadioGroup radioGroupFileType;
	/**
	 * Its toString() is the key for every settings read and write here, so each filter keeps its
	 * own saved defaults.
	 */
	private HCMediaFilesWatcher.FilesFilter filesFilter;
	private HCSettings settings;
	private Context context;
	private View mainView;

	public HCFilterDialog(Context activity, HCMediaFilesWatcher.FilesFilter filesFilter) {
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.filesFilter = filesFilter;

		setContentView(R.layout.filter_dialog);
		mainView = findViewById(R.id.main_view);
		// The window is resized to MATCH_PARENT in both directions after setContentView, so the
		// dialog fills the screen.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);
		context = activity;
		settings = HCSettings.getInstance(context);
		btnOk = (Button) findViewById(R.id.btn_ok);
		HCThemeType currentTheme = HCSettings.getInstance(activity).currentTheme();
		// Background follows the position of the current theme
		switch (currentTheme.ordinal()) {
		case 0:
		{
			mainView.setBackgroundResource(R.drawable.background_white_01);
			break;
		}
		case 1:
		{
			mainView.setBackgroundResource(R.drawable.background_blue_velvet);
			break;	
		}
		case 2:
		{
			mainView.setBackgroundResource(R.drawable.background_blue_grate);
			break;	
		}
		case 3:
		{
			mainView.setBackgroundResource(R.drawable.background_red_ascent);
			break;	
		}
		case 4:
		{
			mainView.setBackgroundResource(R.drawable.background_green_felt);
			break;	
		}
		case 5:
		{
			mainView.setBackgroundResource(R.drawable.background_black_industrial);
			break;	
		}
		case 6:
		{
			mainView.setBackgroundResource(R.drawable.background_rusty);
			break;	
		}
		case 7:
		{
			mainView.setBackgroundResource(R.drawable.background_steel);
			break;	
		}
		default:
			break;
		}
		radioCustomDate = (RadioButton) findViewById(R.id.radio_custom_date_filter);
		radioOneDayDate = (RadioButton) findViewById(R.id.radio_one_day_filter);
		radioOneWeekDate = (RadioButton) findViewById(R.id.radio_one_week_filter);
		radioOneMonthDate = (RadioButton) findViewById(R.id.radio_one_month_filter);
		radioGroupDateFilter = (SegmentedRadioGroup) findViewById(R.id.radio_group_date_filter);
		// The date group is registered before fillValues runs, so restoring a saved range can
		// reach onCheckedChanged, which saves the same type again and recomputes the button dates.
		radioGroupDateFilter.setMode(SegmentedRadioGroup.Mode.FILTER);
		radioGroupDateFilter.setOnCheckedChangeListener(this);

		chkAllTypes = (RadioButton) findViewById(R.id.chk_all_types);
		chkForwardOrder = (RadioButton) findViewById(R.id.chk_forward);
		chkPhotos = (RadioButton) findViewById(R.id.chk_photos);
		chkReverseOrder = (RadioButton) findViewById(R.id.chk_reverse);
		chkVideos = (RadioButton) findViewById(R.id.chk_videos);
		btnDateFrom = (Button) findViewById(R.id.btn_date_from);
		btnDateTo = (Button) findViewById(R.id.btn_date_to);

		// These checks are only fallbacks. The order and type groups have no listener yet, so
		// nothing is saved, and fillValues then checks the stored choice.
		chkReverseOrder.setChecked(true);
		chkVideos.setChecked(true);

		btnDateFrom.setOnClickListener(this);
		btnDateTo.setOnClickListener(this);
		btnOk.setOnClickListener(this);

		radioGroupListOrder = (SegmentedRadioGroup) findViewById(R.id.radio_group_filter_order);
		radioGroupFileType = (SegmentedRadioGroup) findViewById(R.id.radio_group_file_type);
		radioGroupListOrder.setMode(SegmentedRadioGroup.Mode.FILTER);
		radioGroupFileType.setMode(SegmentedRadioGroup.Mode.FILTER);
		radioGroupListOrder.setOnCheckedChangeListener(this);
		radioGroupFileType.setOnCheckedChangeListener(this);
		// Must run last, after every view and listener is in place, because the setters it calls
		// touch all of them.
		fillValues();
	}

	private void fillValues() {

		// The date range is restored first, so the date buttons have text before anything else
		// runs.
		setDateRangeType(settings.defaultDateRangeType(filesFilter.toString()));
		setMediaFilterOrder(settings.defaultMediaFilterOrder(filesFilter.toString()));
		setMediaType(settings.defaultMediaFilterType(filesFilter.toString()));
	}

	/**
	 * Any value other than All or Photos, including Video, checks the videos button.
	 */
	private void setMediaType(HCFilterMediaType mediaType) {

		if (mediaType.equals(HCFilterMediaType.All)) {

			chkAllTypes.setChecked(true);
		} else if (mediaType.equals(HCFilterMediaType.Photos)) {

			chkPhotos.setChecked(true);
		} else {

			chkVideos.setChecked(true);
		}
	}

	/**
	 * Only Forward checks forward; every other value falls back to reverse order.
	 */
	private void setMediaFilterOrder(HCMediaFilterOrder mediaFilterOrder) {

		if (mediaFilterOrder.equals(HCMediaFilterOrder.Forward)) {

			chkForwardOrder.setChecked(true);
		} else {

			chkReverseOrder.setChecked(true);
		}
	}

	/**
	 * Each preset range sets the button dates from today, and Custom (or any other value) shows
	 * the dates stored for this filter.
	 */
	private void setDateRangeType(HCFilterDateRangeType dateRangeType) {

		if (dateRangeType.equals(HCFilterDateRangeType.OneDay)) {

			radioOneDayDate.setChecked(true);
			setOnDayDateRange();
		} else if (dateRangeType.equals(HCFilterDateRangeType.OneMonth)) {

			radioOneMonthDate.setChecked(true);
			setOnMonthDateRange();
		} else if (dateRangeType.equals(HCFilterDateRangeType.OneWeek)) {

			radioOneWeekDate.setChecked(true);
			setOnWeekDateRange();

			Calendar calendar = Calendar.getInstance();
			btnDateTo.setText(HCUtils.getFormattedDateString(calendar.getTime()));
		} else {

			radioCustomDate.setChecked(true);
			setCustomDateRange();
		}
	}

	public Button getBtnOk() {
		return btnOk;
	}

	/**
	 * A group is told its newly checked id. Each known id saves the matching enum under this
	 * filter's key, and unknown ids are ignored.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (group == radioGroupFileType) {

			switch (checkedId) {

			case R.id.chk_all_types:

				settings.setDefaultMediaFilterType(HCFilterMediaType.All,
						filesFilter.toString());
				break;

			case R.id.chk_videos:

				settings.setDefaultMediaFilterType(HCFilterMediaType.Video,
						filesFilter.toString());
				break;

			case R.id.chk_photos:

				settings.setDefaultMediaFilterType(HCFilterMediaType.Photos,
						filesFilter.toString());
				break;

			default:
				break;
			}
		} else if (group == radioGroupListOrder) {

			switch (checkedId) {

			case R.id.chk_reverse:

				settings.setDefaultMediaFilterOrder(
						HCMediaFilterOrder.Reverse, filesFilter.toString());
				break;
			case R.id.chk_forward:

				settings.setDefaultMediaFilterOrder(
						HCMediaFilterOrder.Forward, filesFilter.toString());
				break;

			default:
				break;
			}
		} else if (group == radioGroupDateFilter) {

			// Date presets also refresh the button labels at once; the media type and order groups
			// only save.
			switch (checkedId) {

			case R.id.radio_custom_date_filter:
				settings.setDefaultDateRangeType(HCFilterDateRangeType.Custom,
						filesFilter.toString());
				setCustomDateRange();

				break;

			case R.id.radio_one_day_filter:

				settings.setDefaultDateRangeType(HCFilterDateRangeType.OneDay,
						filesFilter.toString());
				setOnDayDateRange();
				break;

			case R.id.radio_one_week_filter:

				settings.setDefaultDateRangeType(HCFilterDateRangeType.OneWeek,
						filesFilter.toString());
				setOnWeekDateRange();
				break;

			case R.id.radio_one_month_filter:

				settings.setDefaultDateRangeType(HCFilterDateRangeType.OneMonth,
						filesFilter.toString());
				setOnMonthDateRange();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the from and to dates last stored for this filter, which are the dates the date
	 * pickers write.
	 */
	private void setCustomDateRange() {

		btnDateFrom.setText(HCUtils.getFormattedDateString(settings
				.defaultFilterDateFrom(filesFilter.toString())));

		btnDateTo.setText(HCUtils.getFormattedDateString(settings
				.defaultFilterDateTo(filesFilter.toString())));
	}

	/**
	 * The end date is always now; only the start date differs among the three preset ranges.
	 */
	private void setOnDayDateRange() {

		Calendar calendar = Calendar.getInstance();
		btnDateTo.setText(HCUtils.getFormattedDateString(calendar.getTime()));
		btnDateFrom.setText(HCUtils.getFormattedDateString(HCUtils.getOneDayPreviousDate()));
	}

	private void setOnMonthDateRange() {

		Calendar calendar = Calendar.getInstance();
		btnDateTo.setText(HCUtils.getFormattedDateString(calendar.getTime()));
		btnDateFrom.setText(HCUtils.getFormattedDateString(HCUtils.getOneMonthPreviousDate()));
	}

	private void setOnWeekDateRange() {

		Calendar calendar = Calendar.getInstance();
		btnDateTo.setText(HCUtils.getFormattedDateString(calendar.getTime()));
		btnDateFrom.setText(HCUtils.getFormattedDateString(HCUtils.getOneWeekPreviousDate()));
	}

	/**
	 * Each date button parses its own label back into a Date, so the label must be in a form
	 * HCUtils.getDatefromString accepts.
	 */
	@Override
	public void onClick(View v) {

		if (v == btnDateFrom) {

			Date datefrom = HCUtils.getDatefromString(btnDateFrom.getText()
					.toString());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(datefrom);
			// Calendar.MONTH is zero-based, which matches what DatePickerDialog expects, so the
			// month passes through unchanged.
			DatePickerDialog dialog = new DatePickerDialog(context,
					dateFromSetListener, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		} else if (v == btnDateTo) {

			Date dateTo = HCUtils.getDatefromString(btnDateTo.getText().toString());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateTo);
			DatePickerDialog dialog = new DatePickerDialog(context,
					dateToSetListener, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		} else if (v == btnOk) {

			dismiss();
		}
	}

	/**
	 * Picking a start date updates the label and saves it as this filter's stored from date; the
	 * checked range radio is left as it was.
	 */
	DatePickerDialog.OnDateSetListener dateFromSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String strDate = getDate(year, monthOfYear, dayOfMonth);
			btnDateFrom.setText(strDate);
			settings.setDefaultFilterDateFrom(strDate, filesFilter.toString());
		}
	};

	/**
	 * The same as the start listener, but it saves the stored to date.
	 */
	DatePickerDialog.OnDateSetListener dateToSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String strDate = getDate(year, monthOfYear, dayOfMonth);
			btnDateTo.setText(strDate);
			settings.setDefaultFilterDateTo(strDate, filesFilter.toString());
			
		}
	};

	/**
	 * Builds "MM-dd-yyyy" with zero padding. DatePicker months are zero-based, so month 0, day 5
	 * becomes "01-05-" followed by the year. The year is not padded.
	 */
	private String getDate(int year, int monthOfYear, int dayOfMonth) {

		StringBuilder sb = new StringBuilder();
		monthOfYear++;
		if (monthOfYear < 10)
			sb.append(0);
		sb.append(monthOfYear);
		sb.append("-");
		if (dayOfMonth < 10)
			sb.append(0);
		sb.append(dayOfMonth);
		sb.append("-");
		sb.append(year);

		return sb.toString();
	}
}
