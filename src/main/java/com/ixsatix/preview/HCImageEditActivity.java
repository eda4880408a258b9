/*
 * Lets the user put a title over a previewed image and edit it, on top of the image preview
 * screen. onCreate lays a centred white text view over the image and shows the add-title and done
 * buttons. It then picks the media file to edit from the watcher's selected files, either by the
 * intent's index or by matching the preview path. A title typed into the dialog is written both to
 * that text view and to the file. Once the parent reports the loaded bitmap's size, the text view
 * is shrunk to the image's area on screen and filled with the file's title, and resizeCover runs
 * again on configuration changes.
 */
package com.ixsatix.preview;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.HCTitleText;
import com.ixsatix.model.MediaFile;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import java.util.ArrayList;

public class HCImageEditActivity extends HCImagePreviewActivity {

	public static final String INDEX = "index";
	public static final String SHOULD_SHOW_TEXT_DIALOG_ON_START = "SHOULD_SHOW_TEXT_DIALOG_ON_START";

	private TextView textCover;
	private Button changeTextButton;
	private Button doneButton;
	/**
	 * The media file whose title is edited. It is set once in onCreate and read by onBitmapResized
	 * and by the dialog's set button, and it stays null when neither the index nor the path search
	 * finds a file.
	 */
	private MediaFile file;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Added after super.onCreate has inflated the layout, so it lies over the image. It is
		// capped at 10 lines and fills the parent until resizeCover narrows it to the image.
		textCover = new EllipsizingTextView(this);
		textCover.setMaxLines(10);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		textCover.setLayoutParams(params);
		textCover.setGravity(Gravity.CENTER);
		textCover.setTextColor(Color.WHITE);
		mainView.addView(textCover);

		changeTextButton = (Button) findViewById(R.id.btn_add_title);
		doneButton = (Button) findViewById(R.id.btn_done);
		changeTextButton.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);

		changeTextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTitleDialog();
			}
		});

		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The cover was added last and would otherwise lie above the buttons, so both are moved to
		// the front to stay visible and clickable.
		mainView.bringChildToFront(changeTextButton);
		mainView.bringChildToFront(doneButton);

		// An absent index (-1) or one past the list's end falls back to the path search below. For
		// example, index 3 with 3 selected files goes to the search.
		int index = getIntent().getIntExtra(INDEX, -1);
		if ((index < 0)
				|| (index >= HCMediaFilesWatcher.getInstance()
						.getSelectedMediaFiles().size())) {
			// no valid index: look the file up by its path
			ArrayList<MediaFile> selectedFiles = HCMediaFilesWatcher
					.getInstance().getSelectedMediaFiles();
			for (MediaFile mediaFile : selectedFiles) {
				// Local files match on their file path and server files on their downloaded path,
				// and server files whose downloaded path is null are skipped. The first match ends
				// the loop.
				if (mediaFile instanceof HCLocalMediaFile
						&& ((HCLocalMediaFile) mediaFile).getFilePath().equals(
								path)) {
					file = mediaFile;
					break;
				} else if (mediaFile instanceof HCServerMediaFile) {
					if (((HCServerMediaFile) mediaFile).getDownloadedFilePath() != null
							&& ((HCServerMediaFile) mediaFile)
									.getDownloadedFilePath().equals(path)) {
						file = mediaFile;
						break;
					}
				}
			}
		} else {
			file = HCMediaFilesWatcher.getInstance().getSelectedMediaFiles()
					.get(index);
		}

		// Without a path the parent starts no bitmap load, so onBitmapResized never runs and the
		// title has to be set here instead.
		if (path == null) {
			textCover.setText(file.getTitleText());
		}

		// Setting this extra opens the title dialog as soon as the screen is created.
		if (getIntent().getBooleanExtra(SHOULD_SHOW_TEXT_DIALOG_ON_START,
				false)) {
			showTitleDialog();
		}

	}

	/**
	 * Runs after the parent has shown the bitmap and stored its size, so resizeCover can use
	 * bitmapWidth and bitmapHeight.
	 */
	@Override
	protected void onBitmapResized() {
		super.onBitmapResized();
		resizeCover();
		textCover.setText(file.getTitleText());
	}

	/** Fits the text cover to the area the bitmap takes on screen. */
	private void resizeCover() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;

		// These are the bitmap-to-screen ratios on each axis, and the larger one decides which
		// side fills the screen. For example, a 1080x1920 screen and a 1080x720 bitmap give 1.0
		// and 0.375, so the width fills: 1080 wide and 720/1.0 = 720 high, less 10 px each, giving
		// 1070x710.
		float widthCoefficient = (float) bitmapWidth / (float) width;
		float heigthCoefficient = (float) bitmapHeight / (float) height;
		float coefficient = 0;

		float textWidth;
		float textHeigth;
		// Both ratios are zero before any bitmap has loaded, for instance when a configuration
		// change comes first, so the cover then spans the whole screen.
		if (widthCoefficient == 0 && heigthCoefficient == 0) {
			textWidth = width;
			textHeigth = height;
		} else if (widthCoefficient > heigthCoefficient) {
			coefficient = (float) bitmapWidth / width;
			textWidth = width;
			textHeigth = bitmapHeight / coefficient;
		} else {
			coefficient = (float) bitmapHeight / height;
			textHeigth = height;
			textWidth = bitmapWidth / coefficient;
		}

		LayoutParams params = new RelativeLayout.LayoutParams(
				(int) textWidth - 10, (int) textHeigth - 10);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		textCover.setLayoutParams(params);
	}

	/**
	 * The screen size may change here without the activity being recreated, so the cover is fitted
	 * again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resizeCover();
	}

	private void showTitleDialog() {
		LinearLayout view = new LinearLayout(this);
		view.setGravity(Gravity.CENTER);
		final EditText editRename = new EditText(this);
		HCUtils.setMaxCharsToEditText(editRename, HCSettings.LONG_TEXT_LENGTH);
		editRename.setGravity(Gravity.CENTER);
		// Concatenating with an empty string turns the CharSequence into a String for the equals
		// check below.
		String text = textCover.getText() + "";

		// For title-text files the default title is only shown as a hint, so an unchanged default
		// is not prefilled as real text. Other files get the current text as it is.
		if (file != null && file instanceof HCTitleText) {
			editRename.setHint(getString(R.string.default_title_text));
			if (!text.equals(getString(R.string.default_title_text))) {
				editRename.setText(textCover.getText());
			}
		} else {
			editRename.setText(textCover.getText());
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 10;
		params.rightMargin = 10;
		editRename.setLayoutParams(params);
		view.addView(editRename);

		AlertDialog.Builder dialog = new Builder(this);
		dialog.setView(view)
				.setTitle(getString(R.string.edit_text))
				.setMessage(
						(textCover.getText().length() > 0) ? getString(R.string.change_title)
								: getString(R.string.add_new_title))
				.setPositiveButton(getString(R.string.set),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String text = editRename.getText().toString();
								// An empty entry falls back to the hint. A title-text file
								// therefore gets the default title back, while other files, which
								// have no hint set, get an empty title.
								if (text == null || text.length() == 0) {
									if (editRename.getHint() == null) {
										text = "";
									} else {
										text = editRename.getHint() + "";
									}
								}
								textCover.setText(text);
								// Writing to both the cover and the file keeps the two in step.
								file.setTitleText(text);
								InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.hideSoftInputFromWindow(
										editRename.getWindowToken(), 0);
							}
						})
				.setNegativeButton(getString(R.string.cancel_in_an_alert),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.hideSoftInputFromWindow(
										editRename.getWindowToken(), 0);
							}
						}).show();

		// The keyboard is requested 200 ms after show(), once the dialog's field is on screen,
		// rather than in the same call.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editRename, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}
}
