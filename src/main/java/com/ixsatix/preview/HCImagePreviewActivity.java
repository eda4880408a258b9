/*
 * Shows an image file named by the intent. The file is decoded off the main thread at screen size
 * and with the requested rotation, while a progress dialog that cannot be cancelled stays up. When
 * decoding succeeds, the bitmap goes into the image view, its size is stored, and onBitmapResized
 * lets subclasses react. A static flag tells other code whether a preview is between onStart and
 * onStop, and onDestroy cancels the load and recycles the bitmap.
 */
package com.ixsatix.preview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixsatix.R;
import com.ixsatix.utilities.HCUtils;

import java.io.File;

public class HCImagePreviewActivity extends Activity {

	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_ANGLE = "angle";

	/**
	 * This flag is shared by all instances, so it reflects whichever preview last started or
	 * stopped.
	 */
	private static boolean isOnScreen = false;
	protected Bitmap bitmap = null;
	protected String path;
	private LoadMedia loadMedia = null;

	protected ImageView imageView;
	protected RelativeLayout mainView;
	protected int angle;
	/**
	 * These stay 0 until a bitmap has loaded, and subclasses read them in onBitmapResized.
	 */
	int bitmapWidth;
	int bitmapHeight;

	public static boolean isOnScreen() {
		return isOnScreen;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.hc_image_preview_activity);

		imageView = (ImageView) findViewById(R.id.image_preview);
		mainView = (RelativeLayout) findViewById(R.id.main_view);

		path = getIntent().getStringExtra(EXTRA_PATH);
		angle = getIntent().getIntExtra(EXTRA_ANGLE, 0);

		// Without a path nothing is loaded and onBitmapResized is never called.
		if (path != null)
			loadMedia = (LoadMedia) new LoadMedia().execute();
	}

	class LoadMedia extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(
					HCImagePreviewActivity.this, null,
					getString(R.string.loading_in_progress), false, false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Display display = getWindowManager().getDefaultDisplay();
				// Any decode failure is only logged, which leaves bitmap null so onPostExecute
				// just dismisses the dialog.
				bitmap = HCUtils.getBitmapFromFile(new File(path),
						display.getWidth(), display.getHeight(), angle);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				// The size is stored before the hook runs so that subclasses see the real
				// dimensions.
				onBitmapResized();
				System.gc();
			}
		}

		@Override
		protected void onCancelled() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

	}

	/** Called once the loaded bitmap is shown and its size is known. */
	protected void onBitmapResized() {

	}

	@Override
	protected void onStart() {
		isOnScreen = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		isOnScreen = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (loadMedia != null) {
			// cancel(false) lets a running decode finish, and AsyncTask then calls onCancelled
			// instead of onPostExecute, which recycles the bitmap.
			loadMedia.cancel(false);
			loadMedia.progressDialog.dismiss();
		}
		// The view is cleared first so it never draws a bitmap that has been recycled.
		imageView.setImageBitmap(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
		super.onDestroy();
	}

}
