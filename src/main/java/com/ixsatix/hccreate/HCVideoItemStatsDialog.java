/*
 * Shows a no-title dialog with a media file's thumbnail, size, date and time, plus its duration
 * when it is a video, and closes when OK is pressed. The constructor only stores the file; all
 * views are looked up and filled in onCreate, so the file must be set before the dialog is first
 * shown.
 */
package com.ixsatix.hccreate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;
import com.ixsatix.utilities.LocalThumbsLoader;

public class HCVideoItemStatsDialog extends Dialog implements View.OnClickListener{

	
	private MediaFile file;
	private ImageView imgThumb;
	private TextView txtDate;
	private TextView txtTime;
	private TextView txtSize;
	private TextView txtDuration;
	private Button btnOk;
	private LinearLayout videoLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_item_dialog);
        imgThumb = (ImageView)findViewById(R.id.img_thumb);
        txtDate = (TextView)findViewById(R.id.txt_date);
        txtTime = (TextView)findViewById(R.id.txt_time);
        txtSize = (TextView)findViewById(R.id.txt_size);
        txtDuration = (TextView)findViewById(R.id.txt_video_duration);
        btnOk = (Button)findViewById(R.id.btn_ok);
        videoLayout = (LinearLayout)findViewById(R.id.layout_video);
        txtSize.setText(HCUtils.getSize(file.getSize()));
        btnOk.setOnClickListener(this);
        // Non-video files get INVISIBLE rather than GONE, so the duration row keeps its space in
        // the layout.
        if (file.getMediaType().equals(MediaType.Video))
        {
        	videoLayout.setVisibility(View.VISIBLE);
        	txtDuration.setText(HCUtils.getTime(file.getDuration()));
        }
        else
        {
        	videoLayout.setVisibility(View.INVISIBLE);
        }
        // Local files supply their own date and time and load their thumbnail through
        // LocalThumbsLoader. Any other file is cast to HCServerMediaFile, so only these two kinds
        // may be passed in. Its shared date, shared time and thumbnail URL are used instead.
        if (file instanceof HCLocalMediaFile)
        {
        	txtDate.setText(file.getDate());
        	txtTime.setText(file.getTime());
        	new LocalThumbsLoader().downloadImage((HCLocalMediaFile)file, imgThumb);
        }
        else
        {
        	HCServerMediaFile f = (HCServerMediaFile)file;
        	txtDate.setText(f.getSharedDate());
        	txtTime.setText(f.getSharedTime());
        	new ImageLoader().downloadImage(f.getThumbURL(), imgThumb);        	
        }
	}
	
	public HCVideoItemStatsDialog(Context context, MediaFile file) {
		super(context);
		this.file = file;
	}
	@Override
	public void onClick(View v) {
		// Only the OK button is registered with this listener, so any click here closes the
		// dialog.
		dismiss();		
	}

	
	
}
