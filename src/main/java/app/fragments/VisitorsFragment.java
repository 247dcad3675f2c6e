/*
 * Copies accounts from several local tables into the visitors table, then lists that table's rows
 * for the current user id. onCreateView attaches a UserListAdapter to visitors and runs a fixed
 * chain on the calling thread: followers, followings, new followers, followers not followed back,
 * mutuals, story viewers, likers, then loadVisitors and showEmptyState. Each step inserts an
 * account only when isNewVisitor finds no visitors row with that userid, so the first step to
 * supply an id decides what is stored for it.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import c7.UserListAdapter;

import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;
import com.evbevo.reportforplus.activity.MainActivity;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import models.UserItem;

import java.util.ArrayList;

public class VisitorsFragment extends Fragment {

    /**
     * Rows shown by the adapter, filled only by loadVisitors.
     */
    private final ArrayList<UserItem> visitors = new ArrayList<>();
    private ContentLoadingProgressBar progressBar;
    private UserListAdapter adapter;
    private ListView listView;

    /**
     * Takes up to 5 followers whose username is not in followings and stores each one not yet
     * among visitors under the current user id. It then continues with addMutualVisitors.
     */
    @SuppressLint("Range")
    private void addNotFollowingVisitors(View v, Context context) {
        // The IS NOT NULL filter keeps a single NULL username in followings from making the NOT IN
        // condition NULL for every row.
        Cursor cfn = ReportForApp.database.rawQuery("SELECT * FROM followers WHERE username NOT IN(SELECT username FROM followings WHERE username IS NOT NULL) LIMIT 5", null);
        if (cfn.getCount() != 0) {
            while (cfn.moveToNext()) {
                String id = cfn.getString(cfn.getColumnIndex("userid"));
                String username = cfn.getString(cfn.getColumnIndex("username"));
                String profilePic = cfn.getString(cfn.getColumnIndex("profile_pic_url"));
                String fullname = cfn.getString(cfn.getColumnIndex("fullname"));
                String ownerid = PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID);

                if (isNewVisitor(id)) {
                    ReportForApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{id, username, profilePic, fullname, ownerid});
                }
            }
        }
        cfn.close();
        addMutualVisitors(v, context);
    }

    // Each step seeds the visitors table from one source and then calls the next; the last step loads the list.
    @SuppressLint("Range")
    private void addFollowersVisitors(View v, Context context) {
        progressBar.setVisibility(View.VISIBLE);
        // Takes the first 10 follower rows of the current user. The account id comes from the
        // row's "id" column, and the username is written into both the username and fullname
        // columns.
        Cursor cFollowers = ReportForApp.database.rawQuery("SELECT * FROM followers WHERE owner_id='" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + "' LIMIT 10", null);
        if (cFollowers.getCount() != 0) {
            while (cFollowers.moveToNext()) {
                String id = cFollowers.getString(cFollowers.getColumnIndex("id"));
                String username = cFollowers.getString(cFollowers.getColumnIndex("username"));
                String profilePic = cFollowers.getString(cFollowers.getColumnIndex("profile_pic_url"));
                String ownerid = PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID);

                if (isNewVisitor(id)) {
                    ReportForApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{id, username, profilePic, username, ownerid});
                }
            }
        }
        cFollowers.close();
        addFollowingVisitors(v, context);
    }

    /**
     * Same pattern over the first 10 followings rows of the current user, again storing the
     * username as the fullname. It then hands off to addNewFollowerVisitors.
     */
    @SuppressLint("Range")
    private void addFollowingVisitors(View v, Context context) {
        progressBar.setVisibility(View.VISIBLE);
        Cursor cFollowings = ReportForApp.database.rawQuery("SELECT * FROM followings WHERE owner_id='" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + "' LIMIT 10", null);
        if (cFollowings.getCount() != 0) {
            while (cFollowings.moveToNext()) {
                String id = cFollowings.getString(cFollowings.getColumnIndex("id"));
                String username = cFollowings.getString(cFollowings.getColumnIndex("username"));
                String profilePic = cFollowings.getString(cFollowings.getColumnIndex("profile_pic_url"));
                String ownerid = PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID);

                if (isNewVisitor(id)) {
                    ReportForApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{id, username, profilePic, username, ownerid});
                }
            }
        }
        cFollowings.close();
        addNewFollowerVisitors(v, context);
    }

    /**
     * Takes the 2 likers with the highest like_count, reading the picture from profile_pic, and
     * stores any not yet present. It ends the seeding by calling loadVisitors.
     */
    @SuppressLint("Range")
    private void addLikerVisitors(View v, Context context) {
        Cursor cLikers = ReportForApp.database.rawQuery("SELECT * FROM likers ORDER BY like_count DESC LIMIT 2", null);
        if (cLikers.getCount() != 0) {
            while (cLikers.moveToNext()) {
                String id = cLikers.getString(cLikers.getColumnIndex("userid"));
                String username = cLikers.getString(cLikers.getColumnIndex("username"));
                String fullname = cLikers.getString(cLikers.getColumnIndex("fullname"));
                String profilePic = cLikers.getString(cLikers.getColumnIndex("profile_pic"));
                String ownerid = PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID);

                if (isNewVisitor(id)) {
                    ReportForApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{id, username, profilePic, fullname, ownerid});
                }
            }
        }
        cLikers.close();
        loadVisitors(v, context);
    }

    /**
     * Takes at most 2 accounts that appear, by username, in both the current user's followings and
     * followers. It then continues with addStoryViewerVisitors.
     */
    @SuppressLint("Range")
    private void addMutualVisitors(View v, Context context) {
        Cursor cursor = ReportForApp.database.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username WHERE followings.owner_id=" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + " AND followers.owner_id=" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + " LIMIT 2", null);

        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("userid"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String profilepic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String ownerid = PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID);

                if (isNewVisitor(id)) {
                    ReportForApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{id, username, profilepic, fullname, ownerid});
                }
            }
        }
        cursor.close();
        addStoryViewerVisitors(v, context);
    }

    /**
     * Copies every lost_earned row of the current user whose type is 'newFollowers', with no row
     * limit, storing the username as the fullname. It then moves on to addNotFollowingVisitors.
     */
    @SuppressLint("Range")
    private void addNewFollowerVisitors(View v, Context context) {
        progressBar.setVisibility(View.VISIBLE);
        Cursor cursor = ReportForApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id='" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + "' AND type='newFollowers'", null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("userid"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String profilepic = cursor.getString(cursor.getColumnIndex("profile_pic"));
                String ownerid = PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID);

                if (isNewVisitor(id)) {
                    ReportForApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{id, username, profilepic, username, ownerid});
                }
            }
        }
        cursor.close();
        addNotFollowingVisitors(v, context);
    }

    /**
     * Takes a single story viewer, the one with the lowest view_count, reading its id from
     * user_id. It then continues with addLikerVisitors.
     */
    @SuppressLint("Range")
    private void addStoryViewerVisitors(View v, Context context) {
        Cursor cursor = ReportForApp.database.rawQuery("SELECT * FROM story_viewers ORDER BY view_count ASC LIMIT 1", null);

        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("user_id"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String profilepic = cursor.getString(cursor.getColumnIndex("profile_pic"));
                String ownerid = PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID);

                if (isNewVisitor(id)) {
                    ReportForApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?)", new Object[]{id, username, profilepic, username, ownerid});
                }
            }
        }
        cursor.close();
        addLikerVisitors(v, context);
    }

    /**
     * Returns true when the visitors table has no row with this userid and false when one exists;
     * the lookup matches the id alone, whatever owner_id the row has. Example: id "42" with one
     * existing row gives count 1 and sets the local flag to true. The method then returns false,
     * so the caller skips the insert.
     */
    private boolean isNewVisitor(String id) {
        boolean isNewVisitor;
        String select = "SELECT * FROM visitors WHERE userid=?";
        Cursor cursor = ReportForApp.database.rawQuery(select, new String[]{String.valueOf(id)});
        if (cursor.getCount() != 0) {
            isNewVisitor = true;
        } else {
            isNewVisitor = false;
        }
        cursor.close();
        return !isNewVisitor;
    }

    /**
     * Reads all visitors rows of the current user, highest id first, turns each into a UserItem
     * and appends it. The adapter is notified after each appended row, and the empty-state check
     * runs last.
     */
    @SuppressLint("Range")
    private void loadVisitors(View v, Context context) {
        Cursor c = ReportForApp.database.rawQuery("SELECT * FROM visitors  WHERE owner_id='" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + "' ORDER BY id DESC", null);
        if (c.getCount() != 0) {
            while (c.moveToNext()) {
                String userId = c.getString(c.getColumnIndex("userid"));
                String username = c.getString(c.getColumnIndex("username"));
                String fullname = c.getString(c.getColumnIndex("fullname"));
                String profile = c.getString(c.getColumnIndex("profile_pic_url"));

                UserItem userItem = new UserItem();
                userItem.setUserId(userId);
                userItem.setUsername(username);
                userItem.setFullname(fullname);
                userItem.setProfilePicUrl(profile);
                visitors.add(userItem);
                adapter.notifyDataSetChanged();
            }
        }
        c.close();
        showEmptyState(v, context);
    }

    /**
     * The cast requires the fragment's context to be a MainActivity.
     */
    private static void navigateBack(Context context, View v) {
        MainActivity activity = (MainActivity) context;
        activity.hideFragment();
    }

    private void onBackClicked(View view) {
        navigateBack(requireContext(), view);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_hepsi, viewGroup, false);
        progressBar = view.findViewById(R.id.contentLoadingProgressBar);
        listView = view.findViewById(R.id.listview);

        adapter = new UserListAdapter(visitors, requireContext(), false);
        listView.setAdapter(adapter);
        TextView textView = view.findViewById(R.id.allTitle);
        textView.setText(getString(R.string.menu_visitors));
        // Runs the whole seeding chain and the final load synchronously, so all of this database
        // work finishes before the view is returned.
        addFollowersVisitors(view, requireContext());
        view.findViewById(R.id.backBtn).setOnClickListener(this::onBackClicked);
        return view;
    }

    /**
     * Always hides the progress bar first, since this is the last step of the chain. Then, only
     * when no visitors were loaded, it swaps the list for the no-data layout with the default
     * message and wires its button to close the fragment.
     */
    private void showEmptyState(View v, Context context) {
        progressBar.setVisibility(View.GONE);
        if (visitors.size() == 0) {
            Button button = v.findViewById(R.id.goback);
            TextView commentData = v.findViewById(R.id.nodata);
            LinearLayout nodata = v.findViewById(R.id.nodataLayout);
            listView.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            commentData.setText(context.getString(R.string.no_data_default));
            button.setOnClickListener(v1 -> {
                navigateBack(context, v1);
            });
        }
    }
}
