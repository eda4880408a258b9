/*
 * Full-screen, no-title dialog for writing a new comment on a movie or editing an existing
 * comment, sending the text to the server and reporting success to an optional listener. The
 * constructor used decides the mode: the UUID one sets movieUUID for posting, the other sets
 * commentID and prefills the text for an update. Both build the views through initialize, which
 * also opens the soft keyboard. On success the keyboard is hidden, the listener is notified and
 * the dialog is dismissed; on failure the dialog stays open and shows a toast.
 */
package com.ixsatix.hcfeed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;

import org.json.JSONObject;

public class HCCommentDialog extends Dialog implements View.OnClickListener{

	private Button cancelButton;
	private Button sendButton;
	private EditText commentEdit;
	/**
	 * Each constructor sets only one of movieUUID and commentID; sendComment checks movieUUID
	 * first to choose posting over updating.
	 */
	private String movieUUID;
	private String commentID;
	public interface Listener
	{
		public void onCommentSent();
	}
	
	private Listener listener = null;
	private InputMethodManager inputManager;

	public HCCommentDialog(Context context, String UUID) {
		super(context);
		// initialize has to run first because it looks up commentEdit, which the edit constructor
		// writes into right after.
		initialize(context);
		this.movieUUID = UUID;
	}

	public HCCommentDialog(Context context, String commentID, String existingComment) {
		super(context);
		initialize(context);		
		this.commentID = commentID;
		commentEdit.setText(existingComment);		
	}	
	
	private void initialize(Context context)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comments_dialog);
		WindowManager.LayoutParams params = this.getWindow().getAttributes(); 
		params.width = ViewGroup.LayoutParams.MATCH_PARENT; 
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);
		commentEdit = (EditText)findViewById(R.id.edit_comments_dialog);
		cancelButton = (Button)findViewById(R.id.btn_comments_dialog_cancel);
		sendButton = (Button)findViewById(R.id.btn_comments_dialog_send);
		
		HCUtils.setMaxCharsToEditText(commentEdit, HCSettings.LONG_TEXT_LENGTH);
		
		cancelButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);

		inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The keyboard request is posted to run 200 ms later instead of being made while the
		// dialog is still being built.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				inputManager.showSoftInput(commentEdit,InputMethodManager.SHOW_IMPLICIT);			    
			}
		},200);
	}
	
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_comments_dialog_cancel)
		{
			inputManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
			dismiss();
		}
		else if(v.getId() == R.id.btn_comments_dialog_send)
		{
			// Empty text is rejected with a toast before any progress dialog or request is
			// started.
			if(commentEdit.getText().length() > 0)
			{
				sendComment();
			}
			else
			{
				Toast.makeText(getContext(), getContext().getString(R.string.please_enter_some_text), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void sendComment()
	{		
		Context context = this.getContext();
		String msg;
		if (movieUUID !=null)
		  msg = context.getString(R.string.posting_comment);
		else
	  	  msg = context.getString(R.string.updating_in_progress);
		// The progress dialog cannot be cancelled, so it blocks further input until one of the
		// callbacks dismisses it.
		final ProgressDialog progress = ProgressDialog.show(context, null, msg, false, false);
		HCServerApi.Listener CallBack = new HCServerApi.Listener() {
			@Override
			public void requestDidFinish(JSONObject response) {
				progress.dismiss();
				if(listener != null)
					listener.onCommentSent();
				inputManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
				dismiss();
			}
			@Override
			public void requestDidFail(Exception e) {
				progress.dismiss();
				inputManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
				Toast.makeText(HCCommentDialog.this.getContext(), HCCommentDialog.this.getContext().getString(R.string.failed_to_post), Toast.LENGTH_SHORT).show();
			}
		};		
		String comment = commentEdit.getText().toString();
		if (movieUUID != null)
		  HCServerApi.getInstance().postComment(comment, movieUUID, CallBack);
		else if (commentID != null)
		  HCServerApi.getInstance().updateComment(comment, commentID, CallBack);
	}
}
