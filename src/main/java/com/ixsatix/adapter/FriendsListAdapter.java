/*
 * Lists friends, each row with avatar, first and last name, a network icon and invite, hide or
 * show buttons, and an empty row at the end. getView binds each row and stores its friend as the
 * tag of the avatar and the three buttons. onClick reads that tag and passes the friend to the
 * Listener method chosen by the view's id.
 */
package com.ixsatix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatix.R;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.utilities.CustomBaseAdapter;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCUtils;
import com.ixsatix.utilities.ImageLoader;

import java.util.ArrayList;

/**
 * The context passed in must be an Activity, because the constructor casts it.
 */
public class FriendsListAdapter extends CustomBaseAdapter implements View.OnClickListener {
    private static final int CELL_HEIGHT_IN_DP = 60;

    private ArrayList<HCFriendData> allFriends = new ArrayList<HCFriendData>();
    private Context context = null;
    private ImageLoader serverThumbsLoader;
    private Listener listener = null;
    /**
     * Height of the trailing empty row, converted from CELL_HEIGHT_IN_DP.
     */
    private int cellHeightInPixels;

    private static class ViewHolder {
        public ImageView imgAvatar;
        public TextView txtName;
        public TextView txtLastName;
        public Button btnHide;
        public Button btnInvite;
        public Button btnShow;
        public View iconFacebook;
        public View iconMixi;
    }

    public FriendsListAdapter(Context context) {
        super();
        this.context = context;
        serverThumbsLoader = new ImageLoader();
        cellHeightInPixels = HCUtils.pxFromDP((Activity) context, CELL_HEIGHT_IN_DP);
    }

    /**
     * The caller must implement all four callbacks. Without a listener, clicks do nothing.
     */
    public abstract static class Listener {
        public abstract void onPressedAvatar(HCFriendData friend);

        public abstract void onPressedInvite(HCFriendData friend);

        public abstract void onPressedHide(HCFriendData friend);

        public abstract void onPressedShow(HCFriendData friend);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the given list by reference; getCount then reads its size.
     */
    public void setFriends(ArrayList<HCFriendData> friends) {
        allFriends = friends;
        notifyDataSetChanged();
    }

    public int getCount() {
        // The extra row is the trailing empty row, so an empty list still gives one row.
        return getCurrentArray().size() + 1;
    }

    @Override
    public Object getItem(int location) {
        // The trailing row has no friend, so it gives null.
        if (getCurrentArray() == null || getCurrentArray().size() <= location)
            return null;
        return getCurrentArray().get(location);
    }

    private ArrayList<HCFriendData> getCurrentArray() {
        return allFriends;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        // The last position is the empty row (type 1); all others are friend rows (type 0).
        if (position == getCount() - 1) {
            return 1;
        } else
            return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = null;
        if (getItemViewType(position) == 1) {
            // The empty row is built new each time and ignores convertView.
            v = HCUtils.getEmptyView(context, position, parent, cellHeightInPixels);
        } else {
            final HCFriendData friend = getCurrentArray().get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.friends_list_item, null);
                viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_friends_item_avatar);
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_friends_item_name);
                viewHolder.txtLastName = (TextView) convertView.findViewById(R.id.txt_friends_item_last_name);
                viewHolder.btnHide = (Button) convertView.findViewById(R.id.btn_friends_item_hide);
                viewHolder.btnShow = (Button) convertView.findViewById(R.id.btn_friends_item_show);
                viewHolder.btnInvite = (Button) convertView.findViewById(R.id.btn_friends_item_invite);
                viewHolder.iconFacebook = convertView.findViewById(R.id.lt_friends_item_facebook);
                viewHolder.iconMixi = convertView.findViewById(R.id.lt_friends_item_mixi);
                viewHolder.btnHide.setOnClickListener(this);
                viewHolder.btnShow.setOnClickListener(this);
                viewHolder.btnInvite.setOnClickListener(this);
                viewHolder.imgAvatar.setOnClickListener(this);
                viewHolder.btnHide.setTag(friend);
                viewHolder.btnShow.setTag(friend);
                viewHolder.btnInvite.setTag(friend);
                viewHolder.imgAvatar.setTag(friend);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // A recycled row gets its tags set again, so a click refers to the friend now
                // shown and not the earlier one.
                viewHolder.btnHide.setTag(friend);
                viewHolder.btnShow.setTag(friend);
                viewHolder.btnInvite.setTag(friend);
                viewHolder.imgAvatar.setTag(friend);
            }
            v = convertView;


            // The theme is applied on every bind, because a recycled row may have been styled
            // under another theme.
            HCUtils.applyThemeToTextViews(
                    HCSettings.getInstance(context).currentTheme(),
                    new TextView[]{viewHolder.txtName, viewHolder.txtLastName});
            // First and last name both come from one name string, split by HCUtils.
            viewHolder.txtName.setText(HCUtils.getNameFromFacebookName(friend.getName()));
            viewHolder.txtLastName.setText(HCUtils.getLastNameFromFacebookName(friend.getName()));
            viewHolder.iconFacebook.setVisibility(friend.getType().equals(HCFriendData.FriendType.Facebook) ? View.VISIBLE : View.GONE);
            viewHolder.iconMixi.setVisibility(friend.getType().equals(HCFriendData.FriendType.Mixi) ? View.VISIBLE : View.GONE);

            // A friend who is an HC friend gets Hide, or Show if blocked, and no Invite. Anyone
            // else gets Invite. Unused buttons are INVISIBLE where they must keep their space, and
            // GONE otherwise.
            if (friend.isHCFriend()) {
                viewHolder.btnInvite.setVisibility(View.INVISIBLE);
                if (friend.isBlocked()) {
                    viewHolder.btnHide.setVisibility(View.GONE);
                    viewHolder.btnShow.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.btnShow.setVisibility(View.GONE);
                    viewHolder.btnHide.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.btnHide.setVisibility(View.INVISIBLE);
                viewHolder.btnShow.setVisibility(View.GONE);
                viewHolder.btnInvite.setVisibility(View.VISIBLE);
            }

            // One special friend ID shows a bundled icon instead of a downloaded avatar.
            if (friend.getID().equals(HCFriendData.FacebookHighlightCamID))
                viewHolder.imgAvatar.setImageResource(R.drawable.icon2);
            else {
                serverThumbsLoader.downloadImage(friend.getThumbURL(), viewHolder.imgAvatar);
            }

        }
        return v;
    }


    /**
     * One handler for all rows: the view's id picks the callback, and its tag gives the friend.
     */
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.img_friends_item_avatar:
                    listener.onPressedAvatar((HCFriendData) v.getTag());
                    break;
                case R.id.btn_friends_item_invite:
                    listener.onPressedInvite((HCFriendData) v.getTag());
                    break;
                case R.id.btn_friends_item_hide:
                    listener.onPressedHide((HCFriendData) v.getTag());
                    break;
                case R.id.btn_friends_item_show:
                    listener.onPressedShow((HCFriendData) v.getTag());
                    break;
            }
        }
    }
}
