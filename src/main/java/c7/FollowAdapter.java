/*
 * Shows users as rows with username, full name, avatar and a follow or unfollow control, and keeps
 * a local followings table in step with the follow actions sent through the Instagram client.
 * getView binds a row and reads that table to choose the button. A click swaps the buttons for a
 * spinner and calls setFriendship, whose callbacks are posted to the handler, so the table write
 * and the view update run on the handler's thread. Each holder records the user its row is bound
 * to, and every late callback checks it before touching views. A successful unfollow also drops
 * the user from the list.
 */
package c7;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;
import com.squareup.picasso.Picasso;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import app.instagram.InstagramClient;

import models.UserItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The ArrayList given to the constructor backs both the ArrayAdapter and the items field, so a
 * removal through either one changes the same rows.
 */
public class FollowAdapter extends ArrayAdapter<UserItem> {
    private final Context context;
    private final ArrayList<UserItem> items;
    private final InstagramClient apiClient;
    private final Boolean showFollowButtons;
    /**
     * Bound to the Looper of the thread that constructs the adapter, so that thread must have a
     * Looper. Posting network callbacks here moves the database writes and view changes onto it.
     */
    private final Handler handler = new Handler();

    public FollowAdapter(ArrayList<UserItem> items, Context context, boolean showFlwButtons) {
        super(context, R.layout.rows_kullanici, items);
        this.items = items;
        this.context = context;
        this.apiClient = InstagramClient.getInstance(context);
        showFollowButtons = showFlwButtons;
    }

    @Override
    public int getCount() {
        // Reads the shared list directly, so removeItem and remove(item) both change the row
        // count.
        return items.size();
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final UserItem item = getItem(pos);
        FollowViewHolder viewHolder;
        // A row is inflated only when no recycled view is offered; the holder kept as the view's
        // tag avoids repeated findViewById calls on reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rows_kullanici, parent, false);
            viewHolder = new FollowViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FollowViewHolder) convertView.getTag();
        }

        if (item != null) {
            // Both buttons are hidden first because recycled rows keep the visibility from their
            // previous item; so is a spinner left by another user's pending request.
            if (viewHolder.item != item) viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.item = item;
            viewHolder.followButton.setVisibility(View.GONE);
            viewHolder.unfollowButton.setVisibility(View.GONE);

            viewHolder.usernameText.setText(item.getUsername());
            viewHolder.fullnameText.setText(item.getFullname());

            // Looks the user up by username among the followings stored for the signed-in owner
            // (USER_ID from preferences); any matching row means the user is already followed.
            Cursor followingCursor = ReportForApp.database.rawQuery("SELECT * FROM followings WHERE owner_id=? AND username = ?",
                    new String[]{String.valueOf(PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID)), String.valueOf(item.getUsername())});
            // Buttons appear only when showFollowButtons is false: follow when no stored row
            // matches, unfollow otherwise. When it is true, both stay hidden.
            if (!showFollowButtons) {
                if (followingCursor.getCount() == 0) {
                    viewHolder.followButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.unfollowButton.setVisibility(View.VISIBLE);
                }
            }
            // Closed straight after counting, since only the row count is used.
            followingCursor.close();
            // Listeners are set again on every bind so a recycled row acts on the user it now
            // shows, not on its earlier one.
            viewHolder.followButton.setOnClickListener(view -> follow(viewHolder, item, view));
            viewHolder.unfollowButton.setOnClickListener(view -> unfollow(viewHolder, item, view));

            if (item.getProfilePicUrl() != null) {
                // Only URLs starting with https are loaded into the avatar.
                if (item.getProfilePicUrl().startsWith("https"))
                    Picasso.get().load(item.getProfilePicUrl()).into(viewHolder.avatar);
            }
            viewHolder.avatar.setOnClickListener(view -> openInstagram(item, view));
        }
        return convertView;
    }

    //Follow Area Start
    private void follow(final FollowViewHolder viewHolder, final UserItem item, View v) {
        viewHolder.followButton.setVisibility(View.GONE);
        viewHolder.unfollowButton.setVisibility(View.GONE);
        viewHolder.progressBar.setVisibility(View.VISIBLE);

        apiClient.setFriendship("follow", item.getUserId(), new InstagramClient.ResponseListener() {
            @Override
            public void onResponse(JSONObject result) {
                handler.post(() -> saveFollowing(item, viewHolder));
            }

            @Override
            public void onError(int statusCode, Throwable error, JSONObject errorResponse) {
                handler.post(() -> { if (viewHolder.item == item) showFollowButton(viewHolder); });
            }
        });
    }

    /**
     * Every value goes through String.valueOf, so a null profile picture URL is stored as the text
     * "null". The insert comes before the recycle check, so the table records the follow even when
     * the row now shows someone else.
     */
    private void saveFollowing(final UserItem item, final FollowViewHolder viewHolder) {
        String sql = "INSERT INTO followings (userid, username, profile_pic_url, fullname, owner_id) VALUES (?, ?, ?, ?, ?)";
        ReportForApp.database.execSQL(sql, new Object[]{String.valueOf(item.getUserId()), String.valueOf(item.getUsername()),
                String.valueOf(item.getProfilePicUrl()), String.valueOf(item.getFullname()),
                String.valueOf(PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID))});

        // A row recycled for another user while the request ran keeps that user's state.
        if (viewHolder.item != item) return;
        viewHolder.unfollowButton.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Mirrors follow: success goes to deleteFollowing, and an error restores the unfollow button
     * if the row still shows this user.
     */
    private void unfollow(final FollowViewHolder viewHolder, final UserItem item, View v) {
        viewHolder.followButton.setVisibility(View.GONE);
        viewHolder.unfollowButton.setVisibility(View.GONE);
        viewHolder.progressBar.setVisibility(View.VISIBLE);

        apiClient.setFriendship("unfollow", item.getUserId(), new InstagramClient.ResponseListener() {
            @Override
            public void onResponse(JSONObject result) {
                handler.post(() -> deleteFollowing(item, viewHolder));
            }

            @Override
            public void onError(int statusCode, Throwable error, JSONObject errorResponse) {
                handler.post(() -> { if (viewHolder.item == item) showUnfollowButton(viewHolder); });
            }
        });
    }

    /**
     * Deletes by owner and user id, while getView matches stored rows by username, so a stored row
     * needs both fields for the same user.
     */
    private void deleteFollowing(final UserItem item, final FollowViewHolder viewHolder) {
        String sql = "DELETE FROM followings WHERE owner_id=? AND userid =?";
        ReportForApp.database.execSQL(sql, new Object[]{String.valueOf(PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID)),
                String.valueOf(item.getUserId())});

        if (viewHolder.item == item) showFollowButton(viewHolder);
        // Removes the unfollowed user itself: the position captured when the row was bound may
        // point at another user once earlier removals have shrunk the list.
        FollowAdapter.this.remove(item);
    }

    /**
     * Fixing the package sends the deep link to the Instagram app; when it is missing,
     * startActivity throws ActivityNotFoundException and the plain profile URL goes to any app
     * that handles it.
     */
    private void openInstagram(UserItem item, View view){
        Uri uri = Uri.parse("http://instagram.com/_u/" + item.getUsername());
        Intent type = new Intent(Intent.ACTION_VIEW, uri);
        type.setPackage("com.instagram.android");
        try {
            context.startActivity(type);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/" + item.getUsername())));
        }
    }

    /**
     * Leaves the unfollow button as the click left it, hidden.
     */
    private void showFollowButton(FollowViewHolder viewHolder) {
        viewHolder.followButton.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.GONE);
    }

    private void showUnfollowButton(FollowViewHolder viewHolder) {
        viewHolder.unfollowButton.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Removes by index from the shared list and redraws; an index outside 0..size-1 makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    public void removeItem(final int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Caches a row's views. Callbacks compare item with their own user by identity to tell whether
     * the row has been recycled.
     */
    private static class FollowViewHolder {
        UserItem item;
        ViewGroup layoutContainer;
        CircleImageView avatar;
        TextView usernameText;
        TextView fullnameText;
        TextView followButton;
        TextView unfollowButton;
        ProgressBar progressBar;

        FollowViewHolder(View rowView) {
            this.avatar = rowView.findViewById(R.id.itemProfilePic);
            this.usernameText = rowView.findViewById(R.id.itemUsername);
            this.fullnameText = rowView.findViewById(R.id.itemFullname);
            this.followButton = rowView.findViewById(R.id.itemBtnFlw);
            this.unfollowButton = rowView.findViewById(R.id.itemBtnUnf);
            this.progressBar = rowView.findViewById(R.id.itemProgressBar);
            this.layoutContainer = rowView.findViewById(R.id.itemLayout);
        }
    }
}
