/*
 * Lists users either in full with follow controls or, for non-premium users, with masked names and
 * blurred pictures that lead to a purchase prompt. getView reads IS_PREMIUM on each bind to pick
 * the mode. In the premium mode it checks the local followings table to choose the button, and
 * follow or unfollow clicks go through the Instagram client, with callbacks posted to the handler
 * to update the table and the row. The holder's item field marks which user a row shows, and late
 * callbacks touch the views only while it still matches.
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
import com.evbevo.reportforplus.activity.MainActivity;
import com.squareup.picasso.Picasso;

import app.reportui.BlurTransformation;
import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import app.instagram.InstagramClient;

import models.UserItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The ArrayList given to the constructor is both this.items and the ArrayAdapter's backing list,
 * so a removal through either changes the same rows.
 */
public class UserListAdapter extends ArrayAdapter<UserItem> {
    private final Context context;
    private final ArrayList<UserItem> items;
    private final InstagramClient apiClient;
    /**
     * When true, premium rows show no follow controls and the unlock action asks for "blockers";
     * when false, they show follow or unfollow and unlock asks for "stalkers".
     */
    private final Boolean locked;
    /**
     * Bound to the Looper of the thread that builds the adapter, which must have one; posted
     * callbacks run their database writes and view changes there.
     */
    private final Handler handler = new Handler();

    public UserListAdapter(ArrayList<UserItem> items, Context context, boolean locked_content) {
        super(context, R.layout.rows_kullanici, items);
        this.items = items;
        this.apiClient = InstagramClient.getInstance(context);
        this.context = context;
        this.locked = locked_content;
    }

    @Override
    public int getCount() {
        // Reads the shared list, so removeItem and remove(item) both change the count.
        return items.size();
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final UserItem item = getItem(pos);
        UserViewHolder viewHolder;
        // A new row is inflated only when none is recycled; the holder stored as the tag is reused
        // afterwards.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rows_kullanici, parent, false);
            viewHolder = new UserViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (UserViewHolder) convertView.getTag();
        }

        if (item != null) {
            // A spinner left by another user's pending request does not belong to this row.
            if (viewHolder.item != item) viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.item = item;
            // Premium status is read on every bind, so a change shows up the next time rows are
            // redrawn.
            if (PrefsHelper.getInstance(context).getBoolean(PrefKeys.IS_PREMIUM, false)) {
                viewHolder.followButton.setVisibility(View.GONE);
                viewHolder.unfollowButton.setVisibility(View.GONE);
                viewHolder.usernameText.setText(item.getUsername());
                viewHolder.fullnameText.setText(item.getFullname());

                // Any row stored for this owner (USER_ID) and username means the user is already
                // followed.
                Cursor followingCursor = ReportForApp.database.rawQuery("SELECT * FROM followings WHERE owner_id=? AND username = ?",
                        new String[]{String.valueOf(PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID)), String.valueOf(item.getUsername())});
                // With locked set, both buttons stay hidden; otherwise follow shows when no row
                // matched and unfollow shows when one did.
                if (!locked) {
                    if (followingCursor.getCount() == 0) {
                        viewHolder.followButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.unfollowButton.setVisibility(View.VISIBLE);
                    }
                }
                // Closed straight after counting, since only the count is used.
                followingCursor.close();


                // A recycled non-premium row gives up its container listener and "unlock" text.
                viewHolder.layoutContainer.setOnClickListener(null);
                viewHolder.followButton.setText(R.string.follow);
                // Listeners are set again on each bind so a recycled row acts on its current user.
                viewHolder.followButton.setOnClickListener(view -> onFollowClick(viewHolder, item, view));
                viewHolder.unfollowButton.setOnClickListener(view -> onUnfollowClick(viewHolder, item, view));

                if (item.getProfilePicUrl() != null) {
                    // Only URLs starting with https are loaded.
                    if (item.getProfilePicUrl().startsWith("https"))
                        Picasso.get().load(item.getProfilePicUrl()).into(viewHolder.avatar);
                }
                viewHolder.avatar.setOnClickListener(view -> openInstagram(item, view));

            } else {
                // Hidden entry: masked name, blurred picture and an unlock button
                viewHolder.followButton.setVisibility(View.VISIBLE);
                viewHolder.unfollowButton.setVisibility(View.GONE);
                // Both fields get the same mask, and the follow button, now labelled unlock_user,
                // serves as the unlock control while unfollow stays hidden.
                viewHolder.usernameText.setText("**********");
                viewHolder.fullnameText.setText("**********");
                viewHolder.followButton.setText(context.getResources().getString(R.string.unlock_user));

                if (item.getProfilePicUrl() != null) {
                    if (item.getProfilePicUrl().startsWith("https")) {
                        // The avatar shows no_pic while the picture loads and when it fails; a
                        // loaded picture is blurred by BlurTransformation before display.
                        Picasso.get().load(item.getProfilePicUrl()).placeholder(R.drawable.no_pic).error(R.drawable.no_pic).transform(new BlurTransformation(context, 25, 2)).into(viewHolder.avatar);
                    }
                }
                // The container and the unlock button open the purchase dialog instead of the
                // profile.
                viewHolder.layoutContainer.setOnClickListener(this::openUserListTab);
                viewHolder.followButton.setOnClickListener(this::openUserListTab);
            }
        }
        return convertView;
    }

    //Follow Area Start
    private void onFollowClick(final UserViewHolder viewHolder, final UserItem item, View v) {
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
     * Each value goes through String.valueOf, so a null field is stored as the text "null". The
     * insert runs before the recycle check, so the table keeps the follow even when the row has
     * moved on.
     */
    private void saveFollowing(final UserItem item, final UserViewHolder viewHolder) {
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
     * Mirrors onFollowClick: success goes to deleteFollowing, and an error restores the unfollow
     * button while the row still shows this user.
     */
    private void onUnfollowClick(final UserViewHolder viewHolder, final UserItem item, View v) {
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
     * Deletes by owner and user id, while getView matches by username, so a stored row needs both
     * fields for the same user.
     */
    private void deleteFollowing(final UserItem item, final UserViewHolder viewHolder) {
        String sql = "DELETE FROM followings WHERE owner_id=? AND userid =?";
        ReportForApp.database.execSQL(sql, new Object[]{String.valueOf(PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID)),
                String.valueOf(item.getUserId())});

        if (viewHolder.item == item) showFollowButton(viewHolder);
        // Removes the unfollowed user itself, not the bound position, which may point to another
        // item once the list changed during the request.
        UserListAdapter.this.remove(item);
    }

    /**
     * The package restriction sends the deep link to the Instagram app; without it installed,
     * ActivityNotFoundException leads to the plain profile URL for any handler.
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
     * Called after a failed follow or a finished unfollow; the unfollow button stays as the click
     * left it, hidden.
     */
    private void showFollowButton(UserViewHolder viewHolder) {
        viewHolder.followButton.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.GONE);
    }

    private void showUnfollowButton(UserViewHolder viewHolder) {
        viewHolder.unfollowButton.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Index-based removal from the shared list; an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public void removeItem(final int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The context must be a MainActivity, or the cast throws ClassCastException. Which offer opens
     * depends only on locked, not on the row that was tapped.
     */
    private void openUserListTab(View v){
        if (locked) {
            ((MainActivity)context).showTryDialog("blockers");
        } else {
            ((MainActivity)context).showTryDialog("stalkers");
        }
    }

    /**
     * Caches a row's views; item is the user last bound to the row, compared by identity in
     * callbacks.
     */
    private static class UserViewHolder {
        UserItem item;
        ViewGroup layoutContainer;
        CircleImageView avatar;
        TextView usernameText;
        TextView fullnameText;
        TextView followButton;
        TextView unfollowButton;
        ProgressBar progressBar;

        UserViewHolder(View rowView) {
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
