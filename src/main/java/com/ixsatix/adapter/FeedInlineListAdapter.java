/*
 * Turns a list of feed entries into ListView rows. Each entry whose friend is not blocked becomes
 * one feed row followed by up to three comment rows. After those rows come a filler row that pads
 * the list to the parent's height and, when enabled, an "updating" row that asks the listener for
 * more. notifyDataSetChanged rebuilds filteredItems, and getCount, getItem, getItemViewType,
 * getView and shouldUpdateProgressForUUID all walk that list with the same three-comment cap, so
 * they must stay in step. Clicks are resolved from view tags and forwarded to Listener. Download
 * progress views are registered by movie UUID in the inherited progressMap and iconMap.
 */
package com.ixsatix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.model.HCFeedComment;
import com.ixsatix.model.HCFeedData;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.model.MediaType;
import com.ixsatix.service.DownloadManager;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;

public class FeedInlineListAdapter extends MediaAdapterTemplate implements View.OnClickListener
{
    private Context context;

    /**
     * The same pattern formats both a feed's shared time and a comment's creation time.
     */
    private static final SimpleDateFormat commentDateFormat = new SimpleDateFormat("HH:mm MM/dd/yy");

    /**
     * Kept as given by setFeedItems and null until then; getFeedByID searches this unfiltered
     * list.
     */
    private ArrayList<HCFeedData> feedItems = null;
    /**
     * Derived from feedItems on every notifyDataSetChanged, in the same order, minus entries from
     * blocked friends; every position calculation uses this list.
     */
    private ArrayList<HCFeedData> filteredItems = new ArrayList<HCFeedData>();

    /**
     * When null, clicks are ignored, onShouldUpdate is never sent and shouldUpdateProgressForUUID
     * answers true for every UUID.
     */
    private Listener listener = null;

    /**
     * Both heights are only used to estimate how much room the feed and comment rows take when
     * sizing the filler row; if the layouts differ, the filler will be too tall or too short.
     */
    private static final int FEED_CELL_HEIGHT_IN_DP = 85;
    private static final int COMMENT_CELL_HEIGHT_IN_DP = 85;

    /**
     * Converted once in the constructor, which casts the context to Activity, so the adapter must
     * be built with an Activity.
     */
    private int feedCellHeightInPixels;
    private int commentCellHeightInPixels;

    private ImageLoader serverThumbsLoader;

    /**
     * While true, getCount adds a final row of type 3, and binding that row calls
     * listener.onShouldUpdate.
     */
    private boolean shouldShowUpdating = true;

    public FeedInlineListAdapter(Context context)
    {
        this.context = context;

        this.serverThumbsLoader = new ImageLoader();
        this.feedCellHeightInPixels = HCUtils.pxFromDP((Activity) context, FEED_CELL_HEIGHT_IN_DP);
        this.commentCellHeightInPixels = HCUtils.pxFromDP((Activity) context, COMMENT_CELL_HEIGHT_IN_DP);
    }

    /**
     * All callbacks are no-ops with default returns, so a caller overrides only the ones it needs;
     * firstVisibleItem and lastVisibleItem feed the visibility check in
     * shouldUpdateProgressForUUID.
     */
    public static class Listener
    {
        public void onPressedAddCommentButton(HCFeedData hcFeedData) {}

        public void onPressedFeedAvatar(HCFeedData hcFeedData) {}

        public void onPressedThumb(HCFeedData hcFeedData) {}

        public void onPressedItem(HCFeedData hcFeedData) {}

        public void onPressedCommentItem(HCFeedData hcFeedData, HCFeedComment hcFeedComment) {}

        public void onPressedCommentAvatar(HCFeedComment hcFeedComment) {}

        public void onShouldUpdate() {}

        public int firstVisibleItem() { return 0;}

        public int lastVisibleItem() { return 0;}
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * The list is stored by reference, so later changes to it appear only after the next
     * notifyDataSetChanged.
     */
    public void setFeedItems(ArrayList<HCFeedData> feedItems)
    {
        this.feedItems = feedItems;

        notifyDataSetChanged();
    }

    public boolean shouldShowUpdating()
    {
        return this.shouldShowUpdating;
    }

    /**
     * Does not refresh the list itself; getCount reads the flag, so the row count changes once the
     * list is next refreshed.
     */
    public void setShouldShowUpdating(boolean shouldShow)
    {
        this.shouldShowUpdating = shouldShow;
    }
    public ArrayList<HCFeedData> getFilteredItems()
    {
        return filteredItems;
    }

    /**
     * Overridden so the filtered list is rebuilt before the ListView asks for counts and views
     * again.
     */
    public void notifyDataSetChanged()
    {
        filteredItems.clear();

        HashSet<String> blocked = new HashSet<String>();
        // Blocked friends are read only while the database is open; otherwise nothing is filtered
        // out.
        if (HCDataBase.isDBOpen())
        {
            blocked.addAll(HCDataBase.getInstance().getBlockedFriends());
        }

        if (feedItems != null)
        {
            for (HCFeedData feed : feedItems)
            {
                if (blocked.contains(feed.getFriendID()) == false)
                {
                    filteredItems.add(feed);
                }
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Counts one row for each feed, plus at most three of its comments, plus the filler row, plus
     * the updating row when shown. For example, feeds with 5 and 1 comments and updating on give 1
     * + (1+3) + (1+1) + 1 = 8.
     */
    public int getCount()
    {
        int result = 1;

        for (HCFeedData feed : filteredItems)
        {
            result++;
            int commentCount = feed.getComments().size();
            result += Math.min(commentCount, 3);
        }

        if (this.shouldShowUpdating)
        {
            result++;
        }

        return result;
    }

    /**
     * Walks the rows in display order and returns the feed or comment at the position, or null for
     * the filler and updating rows. With feed A having 5 comments followed by feed B, position 0
     * is A, positions 1 to 3 are A's first three comments and position 4 is B.
     */
    public Object getItem(int position)
    {
        Object result = null;

        int currentPosition = 0;

        for (HCFeedData feed : filteredItems)
        {
            // A match found among the previous feed's comments only breaks the inner loop, so the
            // outer loop is stopped here.
            if (result != null) break;

            if (currentPosition == position)
            {
                result = feed;
            }
            currentPosition++;

            for (int i = 0; i < feed.getComments().size(); i++)
            {
                if (i >= 3) break;

                if (currentPosition == position)
                {
                    result = feed.getComments().get(i);
                    break;
                }
                currentPosition++;
            }
        }

        return result;
    }

    /**
     * Types are 0 for feed, 1 for comment, 2 for filler and 3 for updating. With the 8-row
     * example, position 7 is type 3 and position 6 is type 2; without the updating row, the last
     * row is the filler. Each call recomputes getCount, so the cost grows with the feed list.
     */
    public int getItemViewType(int position)
    {
        int count = this.getCount();

        if (this.shouldShowUpdating)
        {
            if (position == count - 1) return 3;
            if (position == count - 2) return 2;
        }
        else if (position == count - 1)
        {
            return 2;
        }

        return getItem(position) instanceof HCFeedData ? 0 : 1;
    }

    /**
     * Must match the four type values returned by getItemViewType, or the ListView's recycling by
     * type breaks.
     */
    public int getViewTypeCount()
    {
        return 4;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
        View result = view;


        // The filler row is inflated fresh on every bind, ignoring the recycled view, because its
        // height is recomputed each time.
        if (getItemViewType(position) == 2)
        {
            result = LayoutInflater.from(context).inflate(R.layout.empty_list, parent, false);

            View v = result.findViewById(R.id.lt_empty);
            ViewGroup.LayoutParams lp = v.getLayoutParams();

            // Position 0 can only be the filler when there are no feeds, and then it takes no
            // height.
            if (position == 0)
            {
                lp.height = 0;
            }
            else if (parent instanceof ListView)
            {
                ListView lv = (ListView) parent;

                int height = 0;

                for (HCFeedData feed : filteredItems)
                {
                    height += feedCellHeightInPixels;

                    for (int i = 0; i < feed.getComments().size(); i++)
                    {
                        if (i >= 3) break;

                        height += commentCellHeightInPixels;
                    }
                }

                // The leftover space is the parent height minus the estimated rows, one divider
                // per row above, the top padding and a 10 px margin, clamped at 0. For example, a
                // 1000 px parent, one feed with one comment at 170 px each, 2 px dividers and the
                // filler at position 2: 1000 − 340 − 4 − 0 − 10 = 646.
                lp.height = parent.getHeight() - height - (lv.getDividerHeight() * position) - parent.getPaddingTop();

                lp.height -= 10;

                lp.height = lp.height < 0 ? 0 : lp.height;
            }
            v.setLayoutParams(lp);
        }
        else if (getItemViewType(position) == 3)
        {
            // A recycled view here is already an updating row, because the ListView recycles views
            // by type.
            if (result == null)
            {
                result = LayoutInflater.from(context).inflate(R.layout.updating_list_item, null);
            }

            // Fires every time this last row is bound, meaning each time the user scrolls to the
            // end.
            if (listener != null)
            {
                listener.onShouldUpdate();
            }
        }
        else
        {
            Object item = getItem(position);

            if (item instanceof HCFeedData)
            {
                FeedViewHolder holder;

                HCFeedData feed = (HCFeedData) item;

                // Click listeners are attached only once, on creation, because onClick reads the
                // current tags rather than captured values.
                if (view == null)
                {
                    holder = new FeedViewHolder();

                    view = LayoutInflater.from(context).inflate(R.layout.feed_list_item,  null);
                    holder.imgAvatar = (ImageView) view.findViewById(R.id.img_feed_item_avatar);
                    holder.imgThumb = (ImageView) view.findViewById(R.id.img_feed_item_thumb);
                    holder.txtName = (TextView) view.findViewById(R.id.txt_feed_item_facebook_name);
                    holder.txtTitle = (TextView) view.findViewById(R.id.txt_feed_item_title);
                    holder.txtDescription = (TextView) view.findViewById(R.id.txt_feed_item_description);
                    holder.txtDuration = (TextView) view.findViewById(R.id.txt_feed_item_video_duration);
                    holder.txtComments = (TextView) view.findViewById(R.id.txt_feed_item_comments);
                    holder.txtViews = (TextView) view.findViewById(R.id.txt_feed_item_views);
                    holder.txtFavorites = (TextView) view.findViewById(R.id.txt_feed_item_favorites);
                    holder.txtDate = (TextView) view.findViewById(R.id.txt_feed_item_date);
                    holder.btnAdd = (Button) view.findViewById(R.id.btn_feed_item_add);
                    holder.videoView = view.findViewById(R.id.lt_feed_item_video);
                    holder.infoView = view.findViewById(R.id.lt_item_info_icon);

                    holder.seekBar = (SeekBar) view.findViewById(R.id.seek_item_downloading);

                    holder.imgThumb.setOnClickListener(this);
                    holder.imgAvatar.setOnClickListener(this);
                    holder.btnAdd.setOnClickListener(this);

                    view.setTag(holder);

                    view.setOnClickListener(this);
                }
                else
                {
                    holder = (FeedViewHolder) view.getTag();
                }

                // Tags are reset on every bind because a recycled row may now show a different
                // feed; onClick reads them to know which feed was pressed.
                holder.imgThumb.setTag(feed);
                holder.btnAdd.setTag(feed);
                holder.imgAvatar.setTag(feed);

                HCUtils.applyThemeToTextViews(HCSettings.getInstance(context).currentTheme(), new TextView[] {holder.txtName, holder.txtTitle, holder.txtDescription, holder.txtComments, holder.txtDate, holder.txtFavorites, holder.txtViews});

                holder.txtName.setText(feed.getFriendName());
                holder.txtTitle.setText(feed.getMovie().getTitle());
                holder.txtDescription.setText(feed.getDescription());
                holder.txtComments.setText("" + feed.getCommentsIDs().size());
                holder.txtViews.setText("" + feed.getViewsCount());
                holder.txtFavorites.setText("" + feed.getFavoritesCount());
                holder.txtDuration.setText(HCUtils.getTime(feed.getMovie().getDuration()));
                holder.txtDate.setText(commentDateFormat.format(feed.getShared()));

                serverThumbsLoader.downloadImage(feed.getMovie().getThumbURL(), holder.imgThumb);

                // The special friend ID gets a bundled icon; every other friend's avatar is loaded
                // from its Graph picture URL.
                if (feed.getFriendID().equals(HCFriendData.FacebookHighlightCamID))
                {
                    holder.imgAvatar.setImageResource(R.drawable.icon2);
                    holder.txtName.setText(feed.getFriendName());
                }
                else
                {
                    String avatarURL = "http://graph.facebook.com/" + feed.getFriendID()  +"/picture";

                    serverThumbsLoader.downloadImage(avatarURL, holder.imgAvatar);
                }

                if (feed.getMovie().getMediaType().equals(MediaType.Video))
                {
                    holder.videoView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // INVISIBLE rather than GONE, so the video overlay still keeps its space in
                    // the layout.
                    holder.videoView.setVisibility(View.INVISIBLE);
                }

                // Registered under the movie UUID so the template's progress updates can reach
                // this row's seek bar and icon.
                progressMap.put(feed.getMovie().getUUID(), holder.seekBar);
                iconMap.put(feed.getMovie().getUUID(), holder.infoView);

                // A downloaded movie hides both views; an active task shows the cancel icon and
                // current progress; otherwise the download icon is shown without progress.
                if (feed.getMovie().isDownloaded() == true)
                {
                    holder.infoView.setVisibility(View.GONE);
                    holder.seekBar.setVisibility(View.GONE);
                }
                else
                {
                    String uuid = feed.getMovie().getUUID();
                    DownloadManager.Task task = DownloadManager.getTask(uuid);

                    if (DownloadManager.isTaskActive(task))
                    {
                        holder.infoView.setVisibility(View.VISIBLE);
                        holder.infoView.setBackgroundResource(R.drawable.thumb_cancel);
                        holder.seekBar.setVisibility(View.VISIBLE);
                        holder.seekBar.setProgress(task.getProgress());
                    }
                    else
                    {
                        holder.infoView.setVisibility(View.VISIBLE);
                        holder.infoView.setBackgroundResource(R.drawable.thumb_download);
                        holder.seekBar.setVisibility(View.GONE);
                    }
                }

            }
            else
            {
                CommentViewHolder holder;

                HCFeedComment comment = (HCFeedComment) item;

                if (view == null)
                {
                    holder = new CommentViewHolder();

                    view = LayoutInflater.from(context).inflate(R.layout.comments_inline_item,  null);
                    holder.imgAvatar = (ImageView) view.findViewById(R.id.img_comments_avatar);
                    holder.txtName = (TextView) view.findViewById(R.id.txt_comments_name);
                    holder.txtLastName = (TextView) view.findViewById(R.id.txt_comments_last_name);
                    holder.txtDate = (TextView) view.findViewById(R.id.txt_comments_date);
                    holder.txtComment = (TextView) view.findViewById(R.id.txt_comments_text);
                    holder.divider = view.findViewById(R.id.lt_comments_divider);

                    holder.imgAvatar.setOnClickListener(this);
                    // The comment tag is set here for new views and again on reuse, since onClick
                    // and the row click both read it.
                    holder.imgAvatar.setTag(comment);

                    view.setTag(holder);

                    view.setOnClickListener(this);
                }
                else
                {
                    holder = (CommentViewHolder) view.getTag();
                    holder.imgAvatar.setTag(comment);
                }

                HCUtils.applyThemeToTextViews(HCSettings.getInstance(context).currentTheme(), new TextView[] {holder.txtName, holder.txtLastName, holder.txtDate, holder.txtComment});

                holder.txtName.setText(HCUtils.getNameFromFacebookName(comment.getFriendName()));
                holder.txtLastName.setText(HCUtils.getLastNameFromFacebookName(comment.getFriendName()));
                holder.txtDate.setText(commentDateFormat.format(comment.getCreated()));
                holder.txtComment.setText(comment.getText());

                String avatarURL = "http://graph.facebook.com/" + comment.getFriendID()  +"/picture";

                serverThumbsLoader.downloadImage(avatarURL, holder.imgAvatar);

                // The feed is looked up in the unfiltered list, since the comment carries only its
                // feed ID.
                HCFeedData feed = getFeedByID(comment.getFeedID());

                if (feed != null && feed.getComments() != null)
                {
                    int pos = feed.getComments().indexOf(comment);

                    // The divider shows only under a feed's last displayed comment, which is
                    // either the third one (index 2) or the last one. A feed with two comments
                    // hides it at index 0 and shows it at index 1. The divider also shows when the
                    // feed is not found.
                    if (pos != 2 && pos + 1 != feed.getComments().size())
                    {
                        holder.divider.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }

            result = view;
        }

        return result;
    }

    /**
     * Sub-views are matched by ID; taps elsewhere on a row fall to the default case and are told
     * apart by the holder type in the row tag.
     */
    public void onClick(View view)
    {
        if (listener != null)
        {
            switch(view.getId())
            {
                case R.id.img_comments_avatar:
                    listener.onPressedCommentAvatar((HCFeedComment)view.getTag());
                    break;
                case R.id.img_feed_item_avatar:
                    listener.onPressedFeedAvatar((HCFeedData)view.getTag());
                    break;
                case R.id.img_feed_item_thumb:
                    listener.onPressedThumb((HCFeedData) view.getTag());
                    break;
                case R.id.btn_feed_item_add:
                    listener.onPressedAddCommentButton((HCFeedData) view.getTag());
                    break;
                default:
                    if (view.getTag() instanceof FeedViewHolder)
                    {
                        FeedViewHolder holder = (FeedViewHolder)view.getTag();

                        // The feed row's feed is read from the thumbnail's tag, which getView
                        // refreshes on each bind.
                        listener.onPressedItem((HCFeedData) holder.imgThumb.getTag());
                    }
                    else
                    {
                        //Comment:
                        CommentViewHolder holder = (CommentViewHolder) view.getTag();
                        HCFeedComment comment = (HCFeedComment) holder.imgAvatar.getTag();
                        // The feed can be null if no feed in feedItems has the comment's feed ID.
                        HCFeedData feedData = getFeedByID(comment.getFeedID());

                        listener.onPressedCommentItem(feedData, comment);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the first feed in feedItems with an equal ID, or null if none matches.
     */
    public HCFeedData getFeedByID(String feedID)
    {
        HCFeedData result = null;

        for (HCFeedData feed : feedItems)
        {
            if (feed.getFeedID().equals(feedID))
            {
                result = feed;
                break;
            }
        }

        return result;
    }

    /**
     * Answers whether progress for a movie should be redrawn, by mapping the visible row range to
     * feed indices. With first=2, last=6 and feeds A (3 comments), B (1) and C (0), the running
     * counts are 4, 6 and 7. Row 2 falls in A and row 6 in C, so feeds 0 to 2 are checked for the
     * UUID.
     */
    protected boolean shouldUpdateProgressForUUID(String uuid)
    {
        boolean result = true;

        if (listener != null)
        {
            int first = listener.firstVisibleItem();
            int last = listener.lastVisibleItem();

            int firstFeed = -1;
            int lastFeed = -1;

            int count = 0;

            for (HCFeedData feed : filteredItems)
            {
                count++;
                count += Math.min(feed.getComments().size(), 3);

                if (firstFeed == -1 && first < count)
                {
                    firstFeed = filteredItems.indexOf(feed);
                }

                if (lastFeed == -1 && last < count)
                {
                    lastFeed = filteredItems.indexOf(feed);
                }

                if (firstFeed != -1 && lastFeed != -1)
                {
                    break;
                }
            }

            // A visible range that runs past the last feed, into the filler or updating row, is
            // capped at the last feed.
            if (firstFeed != -1 && lastFeed == -1)
            {
                lastFeed = filteredItems.size() - 1;
            }

            // Once the listener can report visibility, only a UUID found among the visible feeds
            // is updated. If firstFeed stays -1, the loop below breaks at once and the answer is
            // false.
            result = false;

            for (int i = firstFeed; i < filteredItems.size(); i++)
            {
                if (i > lastFeed || i < 0) break;

                if (filteredItems.get(i).getMovie().getUUID().equals(uuid))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Caches the feed row's child views so binding skips the lookups; stored as the row's tag,
     * where onClick also uses its type to recognise a feed row.
     */
    private static class FeedViewHolder
    {
        public View videoView;
        public View infoView;

        public SeekBar seekBar;

        public ImageView imgAvatar;
        public ImageView imgThumb;

        public TextView txtName;
        public TextView txtTitle;
        public TextView txtDescription;
        public TextView txtDuration;
        public TextView txtComments;
        public TextView txtViews;
        public TextView txtFavorites;
        public TextView txtDate;
        public Button btnAdd;
    }

    /**
     * The comment row's counterpart; its avatar tag holds the comment currently shown.
     */
    private static class CommentViewHolder
    {
        public ImageView imgAvatar;

        public TextView txtName;
        public TextView txtLastName;
        public TextView txtComment;
        public TextView txtDate;
        public View divider;
    }
}
