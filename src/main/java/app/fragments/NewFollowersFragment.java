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

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import c7.FollowAdapter;

import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;
import com.evbevo.reportforplus.activity.MainActivity;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import models.UserItem;

import java.util.ArrayList;

public class NewFollowersFragment extends Fragment {

    private ContentLoadingProgressBar progressBar;
    private final ArrayList<UserItem> items = new ArrayList <UserItem>();
    private ListView listView;
    private FollowAdapter adapter;

    @SuppressLint("Range")
    private void loadNewFollowers(View rootView, Context context) {
        String query = 
            "SELECT * FROM lost_earned WHERE owner_id=? AND type=?";
        try{
            Cursor cursor = ReportForApp.database.rawQuery(query, new String[]{PrefsHelper.getInstance(context).getString(PrefKeys.OWNER_ID), "newFollowers"});
            while(cursor.moveToNext()){
                UserItem item = new UserItem();
                item.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                item.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                item.setProfilePicUrl(cursor.getString(cursor.getColumnIndex("profile_pic")));
                items.add(item);
            }
            cursor.close();
            updateEmptyState(rootView, context);
            adapter.notifyDataSetChanged();
        }catch(SQLiteException e) {
            e.printStackTrace();
            updateEmptyState(rootView, context);
        }
    }

    private void goBack(View rootView) {
        ((MainActivity)requireActivity()).hideFragment();
    }

    private static void goBack(Context context, View rootView) {
        ((MainActivity)context).hideFragment();
    }

    private void updateEmptyState(View rootView, Context context) {
        if(items.size() == 0) {
            Button goBackBtn = rootView.findViewById(R.id.goback);
            TextView nodata = rootView.findViewById(R.id.nodata);
            LinearLayout nodataLy = rootView.findViewById(R.id.nodataLayout);
            listView.setVisibility(View.GONE);
            nodataLy.setVisibility(View.VISIBLE);
            nodata.setText(context.getString(R.string.newfollowers_nodata));
            goBackBtn.setOnClickListener(view -> goBack(context, view));
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hepsi, container, false);
        progressBar = rootView.findViewById(R.id.contentLoadingProgressBar);
        listView = rootView.findViewById(R.id.listview);
        adapter = new FollowAdapter(items, requireActivity(), false);
        listView.setAdapter(adapter);
        if(items.size() != 0) {
            items.clear();
            adapter.clear();
        }
        TextView allTitle = rootView.findViewById(R.id.allTitle);
        allTitle.setText(getString(R.string.menu_new_followers));
        loadNewFollowers(rootView, requireActivity());
        rootView.findViewById(R.id.backBtn).setOnClickListener(v -> goBack(v));
        return rootView;
    }
}
