/*
 * Lists the accounts that appear, matched by username, in both the current user's followings and
 * followers in the local database. onCreateView inflates the shared list layout and attaches a
 * FollowAdapter over items. It then empties rows left from an earlier view and calls loadMutuals,
 * which appends rows and then runs showEmptyState. Both the back button and the no-data button
 * close the fragment through the host MainActivity.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import c7.FollowAdapter;

import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;
import com.evbevo.reportforplus.activity.MainActivity;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import models.UserItem;

import java.util.ArrayList;

public class MutualsFragment extends Fragment {
    /**
     * Rows backing the adapter. It survives view recreation, so onCreateView clears it before
     * loading again.
     */
    private final ArrayList<UserItem> items = new ArrayList<>();
    private FollowAdapter adapter;
    private ListView listView;

    /**
     * Builds one UserItem per joined row and notifies the adapter once after the cursor is
     * drained, then decides on the empty state. On a SQLiteException the trace is printed and only
     * the empty-state check runs. The screen then shows the no-data message if nothing was added
     * before the failure.
     */
    @SuppressLint("Range")
    private void loadMutuals(View v, Context context) {
        try {
            // The inner join keeps a username only when it has a followings row and a followers
            // row, each owned by the current user id. A user present in only one list is dropped.
            Cursor cursor = ReportForApp.database.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username WHERE followings.owner_id=" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + " AND followers.owner_id=" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + " ", null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("userid"));
                String username = cursor.getString(cursor.getColumnIndex("username"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));

                UserItem userItem = new UserItem();
                userItem.setUserId(id);
                userItem.setUsername(username);
                userItem.setFullname(fullname);
                userItem.setProfilePicUrl(profilePicUrl);
                items.add(userItem);
            }
            cursor.close();
            adapter.notifyDataSetChanged();
            showEmptyState(v, context);
        } catch (SQLiteException se) {
            se.printStackTrace();
            showEmptyState(v, context);
        }
    }

    /**
     * The cast needs the fragment's context to be a MainActivity.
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
        listView = view.findViewById(R.id.listview);
        adapter = new FollowAdapter(items, requireContext(), false);
        listView.setAdapter(adapter);

        // Prevents duplicate rows when the view is rebuilt while this fragment instance and its
        // items list are kept.
        if (items.size() != 0) {
            items.clear();
            adapter.clear();
        }

        TextView textView = view.findViewById(R.id.allTitle);
        textView.setText(getString(R.string.menu_mutual));
        loadMutuals(view, requireContext());

        view.findViewById(R.id.backBtn).setOnClickListener(this::onBackClicked);
        return view;
    }

    private void showEmptyState(View v, Context context) {
        // With an empty result it swaps the list for the no-data layout, sets the mutuals message
        // and wires the button to close the fragment. Otherwise the views stay as inflated.
        if (items.size() == 0) {
            Button button = v.findViewById(R.id.goback);
            TextView commentData = v.findViewById(R.id.nodata);
            LinearLayout nodata = v.findViewById(R.id.nodataLayout);
            listView.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            commentData.setText(context.getString(R.string.mutuals_nodata));
            button.setOnClickListener(v1 -> {
                navigateBack(context, v1);
            });
        }
    }
}
