/*
 * Lists the accounts that follow the current user but that the user does not follow back, read
 * from the local followers and followings tables. onCreateView inflates the shared list layout and
 * binds a FollowAdapter to items. It then clears any rows kept from an earlier view and calls
 * loadFans, which fills items from the database and hands off to showEmptyState. The back button
 * and the empty-state button both close the fragment through the host MainActivity.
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

public class FansFragment extends Fragment {

    /**
     * Rows shown by the adapter. The field outlives the view, so it must be emptied before each
     * reload.
     */
    private final ArrayList<UserItem> items = new ArrayList<>();
    private FollowAdapter adapter;
    private ListView listView;

    /**
     * Reads each follower row of the current user id whose username is absent from that user's
     * followings and appends one UserItem per row. It refreshes the adapter once and then checks
     * for the empty state. A SQLiteException skips the rest and goes straight to the empty-state
     * check.
     */
    @SuppressLint("Range")
    private void loadFans(View v, Context context) {
        try {
            // The IS NOT NULL filter matters: if the subquery returned a NULL username, NOT IN
            // would evaluate to NULL for every row and the query would return nothing.
            Cursor cursor = ReportForApp.database.rawQuery("SELECT * FROM followers WHERE owner_id='" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + "' AND username NOT IN(SELECT username FROM followings WHERE owner_id='" + PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID) + "' AND username IS NOT NULL) ", null);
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
            showEmptyState(v, context);
        }
    }

    /**
     * Requires the fragment's context to be a MainActivity, since the cast fails otherwise.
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

        // Without this, returning after the view was destroyed would append a second copy of every
        // row to the list still held in items.
        if (items.size() != 0) {
            items.clear();
            adapter.clear();
        }

        TextView textView = view.findViewById(R.id.allTitle);
        textView.setText(getString(R.string.menu_fans));
        loadFans(view, requireContext());

        view.findViewById(R.id.backBtn).setOnClickListener(this::onBackClicked);
        return view;
    }

    private void showEmptyState(View v, Context context) {
        // Acts only when no rows were loaded: it hides the list, shows the no-data layout with the
        // fans message and makes its button close the fragment. With rows present, the views stay
        // as inflated.
        if (items.size() == 0) {
            Button button = v.findViewById(R.id.goback);
            TextView commentData = v.findViewById(R.id.nodata);
            LinearLayout nodata = v.findViewById(R.id.nodataLayout);
            listView.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            commentData.setText(context.getString(R.string.fans_nodata));
            button.setOnClickListener(v1 -> {
                navigateBack(context, v1);
            });
        }
    }
}
