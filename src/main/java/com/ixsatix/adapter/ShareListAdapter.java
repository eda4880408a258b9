/*
 * Feeds a list view with rows for either server movies or local clips, choosing the backing array
 * by the current mode. In movies mode, getCount adds an empty row and, optionally, an updating row
 * after the media rows; getItemViewType marks these as types 1 and 2, and getView builds them
 * separately. Media rows reuse a ViewHolder and tag each interactive view with its MediaFile, so
 * onClick and the title listeners can pass presses to the Listener. Titles typed while editing are
 * kept in renamingMap, so they survive row recycling. Global edit mode, or a single
 * editingItemPosition, switches a row to its edit layout.
 */
package com.ixsatix.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCMovieOrientationType;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;
import com.ixsatix.utilities.LocalThumbsLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareListAdapter extends MediaAdapterTemplate implements View.OnClickListener {

    /**
     * Sentinel for editingItemPosition meaning no single row is being edited; -1 never equals a
     * position passed to getView.
     */
    public static final int EDITING_NONE = -1;

    /**
     * Height of the trailing empty row, converted to pixels once in the constructor.
     */
    private static final int CELL_HEIGHT_IN_DP = 85;

    /**
     * MY_MOVIES shows server files followed by the extra rows; MY_CLIPS shows local files only.
     */
    public static enum Mode {
        MY_MOVIES,
        MY_CLIPS
    }

    /**
     * Every callback is a no-op or returns 0, so callers override only what they need. With the
     * defaults, the visible range is just position 0.
     */
    public static class Listener {

        public void onPressedThumb(MediaFile mediaFile) {

        }

        public void onPressedItem(MediaFile mediaFile) {

        }
    
        public void onPressedRename(MediaFile mediaFile) {

        }

        public void onPressedRefund(MediaFile mediaFile) {

        }

        public void onPressedDelete(MediaFile mediaFile) {

        }

        public void onShouldUpdate() {

        }

        public void onRename(MediaFile mediaFile, String title) {

        }

        /**
         * Together with lastVisibleItem, this gives the visible range that both EditTextWatcher
         * and shouldUpdateProgressForUUID check indexes against.
         */
        public int firstVisibleItem(ShareListAdapter adapter){
			return 0;	        	
        }

        public int lastVisibleItem(ShareListAdapter adapter){
			return 0;	        	
        }        

        
    }

    /**
     * Copies text typed into a row's title field into renamingMap, keyed by the MediaFile tagged
     * on that field.
     */
    private class EditTextWatcher implements TextWatcher{

        private EditText mEditText;

        public EditTextWatcher(EditText editText){
            mEditText = editText;
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        /**
         * Records text only when the field has focus and its file's index in the array of its own
         * type lies within the listener's visible range; && binds tighter than ||, so each
         * instanceof pairs with its own range test. getView calls setText on unfocused recycled
         * fields, and those calls fail the focus test here. Example: with a range of 3..7, a
         * server file at index 5 is recorded and one at index 9 is ignored.
         */
        @Override
        public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
            MediaFile mediaFile = (MediaFile)mEditText.getTag();
            if( mEditText.isFocused() && mediaFile != null && listener != null
                    && ( mediaFile instanceof HCServerMediaFile
                    && serverMediaFiles.indexOf(mediaFile) >= listener.firstVisibleItem(ShareListAdapter.this)
                    && serverMediaFiles.indexOf(mediaFile) <= listener.lastVisibleItem(ShareListAdapter.this)
                    ||
                    mediaFile instanceof HCLocalMediaFile
                    && localMediaFiles.indexOf(mediaFile) >= listener.firstVisibleItem(ShareListAdapter.this)
                    && localMediaFiles.indexOf(mediaFile) <= listener.lastVisibleItem(ShareListAdapter.this) ) ){
                // Concatenation turns the CharSequence into a String snapshot of the current text.
                renamingMap.put(mediaFile, ""+text);
            }
        }

    }

    /**
     * Pending titles keyed by file. getView prefers them over the stored title, and no code in
     * this class removes entries; the getter returns this same map.
     */
    private HashMap<MediaFile, String> renamingMap = new HashMap<MediaFile, String>();

    public HashMap<MediaFile, String> getRenamingMap() {
        return renamingMap;
    }

    private Context context;

    private ArrayList<HCServerMediaFile> serverMediaFiles;

    private ArrayList<HCLocalMediaFile> localMediaFiles;

    /**
     * Refreshes only when movies mode is showing this array; otherwise the data waits until
     * setMode triggers a redraw.
     */
    public void setServerMediaFiles(ArrayList<HCServerMediaFile> serverMediaFiles) {
        this.serverMediaFiles = serverMediaFiles;
        if( mode.equals(Mode.MY_MOVIES) ){
            notifyDataSetChanged();
        }
    }

    /**
     * Mirror of setServerMediaFiles: refreshes only in clips mode.
     */
    public void setLocalMediaFiles(ArrayList<HCLocalMediaFile> localMediaFiles) {
        this.localMediaFiles = localMediaFiles;
        if( mode.equals(Mode.MY_CLIPS)){
            notifyDataSetChanged();
        }
    }

    public ArrayList<HCLocalMediaFile> getLocalMediaFiles() {
        return localMediaFiles;
    }

    /**
     * Can return null before the matching setter has run; getCount, getItem and getItemId guard
     * against that.
     */
    private ArrayList<? extends MediaFile> currentArray(){

        if( mode.equals(Mode.MY_CLIPS) ){
            return localMediaFiles;
        }else{
            return serverMediaFiles;
        }

    }

    private Listener listener;

    private LocalThumbsLoader localThumbsLoader;

    private ImageLoader serverThumbsLoader;

    /**
     * Format string that takes a 1-based row number to build default clip titles.
     */
    private String f_number_symbol_number;

    private int editingItemPosition = EDITING_NONE;

    private Mode mode = Mode.MY_MOVIES;

    private boolean editMode;

    /**
     * Cached pixel height for the empty row, passed to HCUtils.getEmptyView.
     */
    private int cellHeightInPixels;

    /**
     * Controls whether movies mode appends the updating row; getCount and getItemViewType must
     * agree on it.
     */
    private boolean shouldShowUpdating = true;

    public int getEditingItemPosition() {
        return editingItemPosition;
    }

    /**
     * In global edit mode every row already shows the edit layout, so no redraw is needed.
     */
    public void setEditingItemPosition(int editingItemPosition) {
        this.editingItemPosition = editingItemPosition;
        if( !editMode ) notifyDataSetChanged();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Leaving edit mode also clears any single-row edit, so no row stays in the edit layout.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if( !editMode ) editingItemPosition = EDITING_NONE;
        notifyDataSetChanged();
    }

    public boolean shouldShowUpdating() {
        return shouldShowUpdating;
    }

    public void setShouldShowUpdating(boolean shouldShowUpdating) {
        this.shouldShowUpdating = shouldShowUpdating;
    }

    public ShareListAdapter(Context context) {
        super();
        this.context    = context;
        localThumbsLoader   = new LocalThumbsLoader();
        serverThumbsLoader  = new ImageLoader();
        this.f_number_symbol_number = context.getString(R.string.number_symbol_number);
        this.editMode   = false;
        // The context is cast to Activity here, so the adapter must be built with an Activity.
        this.cellHeightInPixels = HCUtils.pxFromDP((Activity)context, CELL_HEIGHT_IN_DP);
    }

    @Override
    public int getCount() {
        // A null array counts as 0 rows. Example: in movies mode with 4 server files and updating
        // shown, the count is 4 + 1 + 1 = 6; in clips mode with 4 files, it is 4.
        int cnt = 0;
        if( currentArray() != null ) cnt = currentArray().size();
        if( mode.equals(Mode.MY_MOVIES) ){
            cnt++;  // for empty view
            if( shouldShowUpdating ) cnt++;
        }
        return cnt;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the trailing empty and updating rows, whose positions are past the
        // array.
        MediaFile ret = null;
        if( currentArray() != null ){
            if( currentArray().size() > position){
                ret = currentArray().get(position);
            }
        }
        return ret;
    }

    @Override
    public long getItemId(int position) {
        // Trailing rows have no file, so their position serves as the id.
        long ret = position;
        if( currentArray() != null ){
            if( currentArray().size() > position){
                ret = currentArray().get(position).getId();
            }
        }        
        return ret;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * No row is enabled, so presses reach the adapter only through the click listeners set on
     * views inside the rows.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // The trailing rows are found by counting back from the end. Example: a count of 6 with
        // updating shown makes position 5 type 2, position 4 type 1, and positions 0–3 type 0.
        // With no server files the count is 2, so position 0 is empty and position 1 is updating.
        // Clips mode always returns 0.
        int ret = 0;
        int count = getCount();
        if( mode.equals(Mode.MY_MOVIES) ){
            if( shouldShowUpdating ){
                if( position == (count - 1) ) ret = 2;
                if( position == (count - 2) ) ret = 1;  // empty view
            }else{
                if( position == (count - 1) ) ret = 1;  // empty view
            }
        }
        return ret;
    }

    @Override
    public int getViewTypeCount() {
        // Covers media rows (0), the empty row (1) and the updating row (2).
        return 3;
    }

    @SuppressLint("InflateParams")
    private View getUpdateView(){
        View updateView = LayoutInflater.from(context).inflate(R.layout.updating_list_item, null);
        if( listener != null ) listener.onShouldUpdate();
        return updateView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        // Trailing row types ignore convertView and build a new view every time.
        if( getItemViewType(position) == 1){

        	row = HCUtils.getEmptyView(context, position, parent, cellHeightInPixels);
            
        }else if( getItemViewType(position) == 2){ // update view

            row = getUpdateView();
        
        }else{
            // Only type 0 positions reach here, and those all index within the current array.
            MediaFile mediaFile = (MediaFile)(currentArray().get(position));
        
            ViewHolder holder;
            HCSettings settings = HCSettings.getInstance(context);
            // Listeners are attached only when a row is first inflated. Recycled rows keep them,
            // and only their tags are refreshed below, so callbacks report the file now shown.
            if (convertView == null) {
                holder = new ViewHolder();
                row = LayoutInflater.from(context).inflate(R.layout.share_media_item_2, null);
                holder.imgThumb         = (ImageView)row.findViewById  (R.id.img_thumb);
                holder.txtNumber        = (TextView)row.findViewById   (R.id.txt_item_number);
                holder.txtDate          = (TextView)row.findViewById   (R.id.txt_date);
                holder.txtTime          = (TextView)row.findViewById   (R.id.txt_time);
                holder.txtSize          = (TextView)row.findViewById   (R.id.txt_size);
                holder.txtDuration      = (TextView)row.findViewById   (R.id.txt_video_duration);
                holder.shareView        = row.findViewById  (R.id.txt_share_info_but);
                holder.shareArrow       = row.findViewById  (R.id.lt_share_arrow);
                holder.videoLayout      = (LinearLayout)row.findViewById    (R.id.layout_video);
                holder.infoView         = row.findViewById  (R.id.lt_item_info_icon);
                holder.seekBar          = (SeekBar)row.findViewById    (R.id.seek_item_downloading);
                holder.imgThumb.setOnClickListener(this);
                holder.imgThumb.setTag(mediaFile);
                holder.normalView       = row.findViewById  (R.id.lt_share_item_normal);
                holder.editView         = row.findViewById  (R.id.lt_share_item_edit);
                holder.txtEditTitle     = (TextView)row.findViewById   (R.id.txt_share_item_edit_title);
                holder.btnDelete        = (Button)row.findViewById     (R.id.btn_share_item_edit_delete);
                holder.btnRefund        = (Button)row.findViewById     (R.id.btn_share_item_edit_refund);
                holder.btnRename        = (Button)row.findViewById     (R.id.btn_share_item_edit_rename);
                holder.editTitle        = (EditText)row.findViewById   (R.id.edit_share_item_edit_title);
                holder.editTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                // On Done, passes the tagged file and the current text to onRename. Returning
                // false leaves the event unconsumed.
                holder.editTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if( actionId == EditorInfo.IME_ACTION_DONE ){
                            EditText edit = (EditText)v;
                            listener.onRename(
                                    (MediaFile)(edit.getTag()),
                                    edit.getText().toString());
                        }
                        return false;
                    }
                });
                holder.btnDelete.setOnClickListener(this);
                holder.btnRefund.setOnClickListener(this);
                holder.btnRename.setOnClickListener(this);
                holder.editTitle.addTextChangedListener( new EditTextWatcher(holder.editTitle));
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder)row.getTag();
                holder.imgThumb.setTag(mediaFile);
            }
            // Tags must be reset on every bind; otherwise a recycled row's buttons and field would
            // still refer to the previous file.
            holder.btnDelete.setTag(mediaFile);
            holder.btnRefund.setTag(mediaFile);
            holder.btnRename.setTag(mediaFile);
            holder.editTitle.setTag(mediaFile);
            HCUtils.applyThemeToTextViews(     
                    settings.currentTheme(),
                    new TextView[]{
                            holder.txtDate,
                            holder.txtTime,
                            holder.txtSize,
                            holder.txtNumber,
                            holder.txtEditTitle});

            String date = mediaFile.getDate();
            String time = mediaFile.getTime();
            holder.txtDate.setText(date);
            holder.txtTime.setText(time);

            if( mediaFile.getMediaType().equals(MediaType.Video) ){
                // A width of 0 means no dimensions are known, so only the byte size is shown. If
                // the stored dimensions contradict the detected orientation, they are swapped:
                // 1920x1080 detected as Portrait is shown as 1080 x 1920.
                int width = mediaFile.getVideoWidth();
                if( width > 0 ){
                    int height = mediaFile.getVideoHeight();
                    HCMovieOrientationType orientation = HCUtils.detectFileOrientation(mediaFile);
                    if( ( orientation.equals(HCMovieOrientationType.Portrait) && width > height )
                            || ( orientation.equals(HCMovieOrientationType.Landscape) && width < height ) ){
                        int temp = width;
                        width = height;
                        height = temp;
                    }
                    holder.txtSize.setText( ""
                            + HCUtils.getSize(mediaFile.getSize())
                            + " "
                            + width + " x " + height);
                }else{
                    holder.txtSize.setText(HCUtils.getSize(mediaFile.getSize()));
                }
            }else{
                holder.txtSize.setText(HCUtils.getSize(mediaFile.getSize()));
            }

            if( mediaFile.getMediaType().equals(MediaType.Video) ){
                holder.videoLayout.setVisibility(View.VISIBLE);
                holder.txtDuration.setText(HCUtils.getTime(mediaFile.getDuration()));
            }else{
                // INVISIBLE rather than GONE keeps the row layout the same for non-video files.
                holder.videoLayout.setVisibility(View.INVISIBLE);
            }

            if( mode.equals(Mode.MY_CLIPS) ){
                holder.shareView.setVisibility(View.VISIBLE);
                holder.shareArrow.setVisibility(View.VISIBLE);
                holder.infoView.setVisibility(View.GONE);
                holder.seekBar.setVisibility(View.GONE);
                // A pending typed title takes precedence over the title stored in the database.
                String title;                
                if( renamingMap.containsKey(mediaFile)){
                	title = renamingMap.get(mediaFile);
                }else{
                    HCDataBase dataBase = HCDataBase.getInstance();
                    title = dataBase.getTitleForLocalFile((HCLocalMediaFile)mediaFile);
                }
                // A real title fills the field, and the numbered default stays as the hint.
                if( title != null && title.length() != 0 ){
                    holder.editTitle.setText(title);
                    holder.editTitle.setHint(String.format(f_number_symbol_number, position + 1));
                }else{
                    // With no title, the field is cleared and the numbered default becomes both
                    // the hint and the label. Example: position 2 uses the format with 3.
                    title = String.format(
                            String.format(f_number_symbol_number, position + 1));
                    holder.editTitle.setText(null);
                    holder.editTitle.setHint(title);
                }

                holder.txtNumber.setText(title);
                holder.txtEditTitle.setText(title);
                localThumbsLoader.downloadImage((HCLocalMediaFile)mediaFile, holder.imgThumb);
            }else{
                HCServerMediaFile serverMediaFile = (HCServerMediaFile)mediaFile;

                // A default movie name leaves the field empty so the hint shows; a pending rename
                // then overrides whichever text was set.
                holder.txtNumber.setText(serverMediaFile.getTitle());
                holder.txtEditTitle.setText(serverMediaFile.getTitle());
                holder.editTitle.setHint(serverMediaFile.getTitle());
                if(HCUtils.isDefaultMinimovieName(context, serverMediaFile.getTitle())){
                    holder.editTitle.setText(""); //default value to show the hint
                }else{ 
                    holder.editTitle.setText(serverMediaFile.getTitle());
                }
                if( renamingMap.containsKey(serverMediaFile)){
                    holder.editTitle.setText(
                            renamingMap.get(serverMediaFile));
                }

                // Thumbnails are fetched only when a URL exists and the server is not processing
                // or waiting to process the file. Otherwise the image is cleared and a placeholder
                // drawable is shown.
                if( serverMediaFile.getThumbURL() != null
                        && serverMediaFile.getStatus() != HCServerMediaFile.STATUS_PROCESSING
                        && serverMediaFile.getStatus() != HCServerMediaFile.STATUS_WAITING_FOR_PROCESSING){
                    serverThumbsLoader.downloadImage(serverMediaFile.getThumbURL(), holder.imgThumb);
                }else{
                    holder.imgThumb.setImageBitmap(null);
                    holder.imgThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.no_thumb_shape));
                }

                // Registers this row's seek bar and info icon under the file's UUID in the
                // inherited maps; since rows recycle, each bind overwrites the entry for that
                // UUID.
                progressMap.put(serverMediaFile.getUUID(), holder.seekBar);
                iconMap.put(serverMediaFile.getUUID(), holder.infoView);

                // Downloaded is checked first, so a downloaded file shows the share controls
                // whatever its server status.
                if( serverMediaFile.isDownloaded() ){ // downloaded
                    holder.infoView.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.shareView.setVisibility(View.VISIBLE);
                    holder.shareArrow.setVisibility(View.VISIBLE);
                }else if( serverMediaFile.getStatus() == HCServerMediaFile.STATUS_UPLOADING ){ // uploading
                    holder.infoView.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.txtDate.setText(context.getString(R.string.uploading));
                    holder.txtTime.setText("");
                    holder.txtSize.setText("");
                    holder.shareView.setVisibility(View.INVISIBLE);
                    holder.shareArrow.setVisibility(View.INVISIBLE);
                } else if( serverMediaFile.getStatus() == HCServerMediaFile.STATUS_PROCESSING
                        || serverMediaFile.getStatus() == HCServerMediaFile.STATUS_WAITING_FOR_PROCESSING ){ // processing
                    holder.infoView.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                    holder.txtDate.setText(context.getString(R.string.processing_in_progress));
                    holder.txtTime.setText("");
                    holder.txtSize.setText("");
                    holder.shareView.setVisibility(View.INVISIBLE);
                    holder.shareArrow.setVisibility(View.INVISIBLE);
                }else{
                    holder.shareView.setVisibility(View.VISIBLE);
                    holder.shareArrow.setVisibility(View.VISIBLE);
                    // The file is ready but not downloaded, so the download task decides between a
                    // cancel icon with a progress bar and a download icon.
                    String uuid = serverMediaFile.getUUID();
                    DownloadManager.Task task = DownloadManager.getTask(uuid);
                    if( DownloadManager.isTaskActive(task) ){ // cancel downloading
                        holder.infoView.setVisibility(View.VISIBLE);
                        holder.infoView.setBackgroundResource(R.drawable.thumb_cancel);
                        holder.seekBar.setVisibility(View.VISIBLE);
                        holder.seekBar.setProgress(task.getProgress());
                    }else{ // start downloading
                        holder.infoView.setVisibility(View.VISIBLE);
                        holder.infoView.setBackgroundResource(R.drawable.thumb_download);
                        holder.seekBar.setVisibility(View.GONE);
                    }
                }

            }

            // Clips always offer delete. Movies offer refund when HCUtils allows it and delete
            // otherwise. In both modes, the static title is swapped for the editable field.
            if( editMode || position == editingItemPosition){
                holder.normalView.setVisibility(View.GONE);
                holder.editView.setVisibility(View.VISIBLE);
                if( mode.equals(Mode.MY_CLIPS) ){
                    holder.txtEditTitle.setVisibility(View.GONE);
                    holder.editTitle.setVisibility(View.VISIBLE);
                    holder.btnRefund.setVisibility(View.GONE);
                    holder.btnDelete.setVisibility(View.VISIBLE);
                }else{
                    holder.txtEditTitle.setVisibility(View.GONE);  
                    holder.editTitle.setVisibility(View.VISIBLE);
                    HCServerMediaFile media = (HCServerMediaFile)mediaFile;
                    if( HCUtils.canRefundServerMediaFile(media)){
                        holder.btnRefund.setVisibility(View.VISIBLE);
                        holder.btnDelete.setVisibility(View.GONE);
                    }else{
                        holder.btnRefund.setVisibility(View.GONE);
                        holder.btnDelete.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                holder.normalView.setVisibility(View.VISIBLE);
                holder.editView.setVisibility(View.GONE);
            }
        }

        return row;
    }

    /**
     * Caches view lookups for one media row and is stored as that row's tag.
     */
    private static class ViewHolder {
        public ImageView    imgThumb;
        public TextView     txtNumber;
        public TextView     txtDate;
        public TextView     txtTime;
        public TextView     txtSize;
        public TextView     txtEditTitle;
        public View         shareView;
        public View         shareArrow;
        public View         normalView;
        public View         editView;
        public EditText     editTitle;
        public Button       btnRefund;
        public Button       btnDelete;
        public Button       btnRename;
        public LinearLayout     videoLayout;
        public TextView         txtDuration;
        public SeekBar          seekBar;
        public View         infoView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Thumbnails and edit buttons carry a MediaFile tag. The default case expects a view tagged
     * with a ViewHolder and, outside edit mode, reports local files always and server files only
     * when their status is STATUS_OK.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.img_thumb:
                    listener.onPressedThumb((MediaFile) v.getTag());
                    break;
                case R.id.btn_share_item_edit_rename:
                    listener.onPressedRename((MediaFile) v.getTag());
                    break;
                case R.id.btn_share_item_edit_refund:
                    listener.onPressedRefund((MediaFile) v.getTag());
                    break;
                case R.id.btn_share_item_edit_delete:
                    listener.onPressedDelete((MediaFile) v.getTag());
                    break;
                default:
                	if( !editMode){
                        ViewHolder holder = (ViewHolder)(v.getTag());
                        MediaFile mediaFile =
                                (MediaFile)(holder.imgThumb.getTag());
                        if( mediaFile instanceof HCLocalMediaFile ){
            				listener.onPressedItem(mediaFile);
                        }else if( mediaFile instanceof HCServerMediaFile ){
                            int status = ((HCServerMediaFile)mediaFile).getStatus();
                            if( status == HCServerMediaFile.STATUS_OK){
                				listener.onPressedItem(mediaFile);
                            }
                        }
                	}
                    break;
            }

        }
    }

    /**
     * With no listener, every UUID qualifies. Otherwise, a UUID qualifies only when it belongs to
     * a server file inside the visible range.
     */
    @Override
    protected boolean shouldUpdateProgressForUUID(String uuid) {
    	if( listener != null ){
    		int first = listener.firstVisibleItem(this);
    		int last = listener.lastVisibleItem(this);
    		// The loop condition clamps the range to the array and stops at once if first is
    		// negative. Example: with first 2, last 10 and 5 files, indexes 2–4 are checked; with
    		// first -1, none are.
    		for( int index = first ; index < serverMediaFiles.size() && index <= last && index >= 0 ; index++){
    			HCServerMediaFile mediaFile = serverMediaFiles.get(index);
    			if( mediaFile.getUUID().equals(uuid)) return true;
    		}
    		return false;
    	}else{
    		return true;
    	}
    }
}
