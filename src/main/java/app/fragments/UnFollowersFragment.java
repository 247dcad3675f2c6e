/*
 * Lists the rows of the followings table whose username is not among the owner's followers, for
 * the user id stored in preferences. onCreateView builds the adapter over the fragment's items
 * list, clears leftover rows, sets the title and loads synchronously. loadUnFollowers fills that
 * list and notifies the adapter. When nothing is left, it hides the list and shows the no-data
 * panel with a back button. The empty check runs even after a failed query, because the exception
 * is only printed.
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

/**
 * Lists the users whom the owner follows and who don't follow the owner back.
 */
public class UnFollowersFragment extends Fragment {

    private final ArrayList<UserItem> items = new ArrayList<>();
    private FollowAdapter adapter;
    private ListView listView;

    @SuppressLint("Range")
    private void loadUnFollowers(View v, Context context) {
        String ownerId = PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID);
        try {
            // The subquery drops null usernames because NOT IN against a set that contains NULL
            // matches no row. Example: followings a, b, c and followers b, NULL give no rows
            // without the filter, and a, c with it.
            Cursor cursor = ReportForApp.database.rawQuery("SELECT * FROM followings WHERE owner_id=? AND username NOT IN(SELECT username FROM followers WHERE owner_id=? AND username IS NOT NULL)",
                    new String[]{ownerId, ownerId});
            while (cursor.moveToNext()) {
                UserItem userItem = new UserItem();
                userItem.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                userItem.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                userItem.setFullname(cursor.getString(cursor.getColumnIndex("fullname")));
                userItem.setProfilePicUrl(cursor.getString(cursor.getColumnIndex("profile_pic_url")));
                items.add(userItem);
            }
            cursor.close();
            adapter.notifyDataSetChanged();
        } catch (SQLiteException se) {
            se.printStackTrace();
        }
        // Also reached after a query error, so a failed query looks the same as an empty result.
        if (items.size() == 0) {
            Button button = v.findViewById(R.id.goback);
            TextView noData = v.findViewById(R.id.nodata);
            LinearLayout noDataLayout = v.findViewById(R.id.nodataLayout);
            listView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            noData.setText(context.getString(R.string.unfollowers_nodata));
            // Casting the context to MainActivity assumes the fragment is hosted there.
            button.setOnClickListener(v1 -> ((MainActivity) context).hideFragment());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_hepsi, viewGroup, false);
        listView = view.findViewById(R.id.listview);
        adapter = new FollowAdapter(items, requireContext(), false);
        listView.setAdapter(adapter);
        // Without this, rows left from an earlier view of the same fragment instance would appear
        // twice once loadUnFollowers appends.
        if (items.size() != 0) {
            items.clear();
            adapter.clear();
        }
        TextView textView = view.findViewById(R.id.allTitle);
        textView.setText(getString(R.string.menu_unfollowers));
        loadUnFollowers(view, requireContext());
        view.findViewById(R.id.backBtn).setOnClickListener(v -> ((MainActivity) requireContext()).hideFragment());
        return view;
    }
}
