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

import c7.UserListAdapter;

import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;
import com.evbevo.reportforplus.activity.MainActivity;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import app.instagram.InstagramClient;

import models.UserItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockersFragment extends Fragment {

    private final ArrayList<UserItem> items = new ArrayList <UserItem>();
    private InstagramClient apiClient;
    private UserListAdapter adapter;
    private ListView listView;
    private ContentLoadingProgressBar progressBar;

    private void checkBlockingStatus(final String userId, final String username, final String fullname, final String profilePic, final Context context, final View rootView) {
        apiClient.fetchProfile(username, new InstagramClient.ResponseListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean isBlocking = jsonObject.getBoolean("blocking");
                    if(isBlocking) {
                        if(isNotBlocked(userId)) {
                            String query = 
                                "INSERT or replace INTO blockers (user_id, username, fullname, profile_pic_url, owner_id) VALUES(?,?,?,?,?)";
                            ReportForApp.database.execSQL(query, new Object[]{userId, username, fullname, profilePic, PrefsHelper.getInstance(context).getString(PrefKeys.OWNER_ID)});
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadBlockers(rootView, context);
            }

            @Override
            public void onError(int i, Throwable throwable, JSONObject jsonObject) {
                loadBlockers(rootView, context);
             }
        });
    }

    private boolean isNotBlocked(String userId) {
        Cursor cursor = ReportForApp.database.rawQuery("SELECT * FROM blockers WHERE user_id=?", new String[]{String.valueOf(userId)});
        int itemCount = cursor.getCount();
        cursor.close();
        return itemCount == 0;
    }

    @SuppressLint("Range")
    private void loadFirstFollowers(View rootView, Context context) {
        progressBar.setVisibility(View.VISIBLE);

        String query = 
            "SELECT * FROM first_followers WHERE owner_id=? AND username NOT IN(SELECT username FROM followers WHERE owner_id=? AND username IS NOT NULL)";

        try{
            Cursor cursor = ReportForApp.database.rawQuery(query, new String[]{PrefsHelper.getInstance(context).getString(PrefKeys.OWNER_ID), PrefsHelper.getInstance(context).getString(PrefKeys.OWNER_ID)});
            int followersCount = cursor.getCount();
            if(followersCount != 0) {
                while(cursor.moveToNext()){
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                    String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                    checkBlockingStatus(userId, username, fullname, profilePic, context, rootView);
                }
            }else {
                loadBlockers(rootView, context);
            }
            cursor.close();
        }catch(SQLiteException e) {
            loadBlockers(rootView, context);
        }
    }

    private void goBack(View rootView) {
        ((MainActivity)requireActivity()).hideFragment();
    }

    private static void goBack(Context context, View rootView) {
        ((MainActivity)context).hideFragment();
    }

    @SuppressLint("Range")
    private void loadBlockers(View rootView, Context context) {
        items.clear();
        String query = "SELECT * FROM blockers WHERE owner_id=? ORDER BY id DESC";
        Cursor cursor = ReportForApp.database.rawQuery(query, new String[]{PrefsHelper.getInstance(context).getString(PrefKeys.OWNER_ID)});
        int itemCount = cursor.getCount();
        if(itemCount != 0) {
            while(cursor.moveToNext()) {
                UserItem item = new UserItem();
                item.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                item.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                item.setFullname(cursor.getString(cursor.getColumnIndex("fullname")));
                item.setProfilePicUrl(cursor.getString(cursor.getColumnIndex("profile_pic_url")));
                items.add(item);
                adapter.notifyDataSetChanged();
            }
        }
        cursor.close();
        updateEmptyState(rootView, context);
    }

    // Inserts users from the bundled getRands.json into blockers, each username with a random digit appended.
    private void seedRandomBlockers(Context context) {
        try {
            JSONObject jsonFile = new JSONObject(readRandsJson());
            JSONArray rootArray = jsonFile.getJSONArray("employees");
            JSONObject rootWrapper = rootArray.getJSONObject(PrefsHelper.getInstance(context).getInt(PrefKeys.EMPLOYEE_INDEX));
            JSONObject data = rootWrapper.getJSONObject("data");
            JSONObject user = data.getJSONObject("user");
            JSONObject edges = user.getJSONObject("edge_followed_by");
            JSONArray edge = edges.getJSONArray("edges");
        
            for(int i = 0; i < PrefsHelper.getInstance(context).getInt(PrefKeys.EDGE_COUNT); ++i) {
                JSONObject userElement = edge.getJSONObject(i).getJSONObject("node");
                String userId = userElement.getString("id");
                String username = userElement.getString("username");
                String fullname = userElement.getString("full_name");
                String profilePic = userElement.getString("profile_pic_url");
        
                int cnt = new Random().nextInt(7)+1;
        
                if(isNotBlocked(userId)) {
                    String query = 
                        "INSERT or replace INTO blockers (user_id, username, fullname, profile_pic_url, owner_id) VALUES(?,?,?,?,?)";
                    ReportForApp.database.execSQL(query, new Object[]{userId, username + cnt, fullname, profilePic, PrefsHelper.getInstance(context).getString(PrefKeys.OWNER_ID)});
                }
            }
        }catch(JSONException e) {
            System.out.println("testRand JSONException: " + e.getMessage());
        }
    }

    private void updateEmptyState(View rootView, Context context) {
        if(items.size() == 0) {
            Button goBackBtn = rootView.findViewById(R.id.goback);
            TextView nodata = rootView.findViewById(R.id.nodata);
            LinearLayout nodataLy = rootView.findViewById(R.id.nodataLayout);
            listView.setVisibility(View.GONE);
            nodataLy.setVisibility(View.VISIBLE);
            nodata.setText(context.getString(R.string.blockers_nodata));
            goBackBtn.setOnClickListener(v -> goBack(context, v));
        }
        progressBar.setVisibility(View.GONE);
    }

    public String readRandsJson() {
        String json = null;
        try {
            InputStream inputStream = requireContext().getAssets().open("getRands.json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hepsi, container, false);
        apiClient = InstagramClient.getInstance(requireActivity());
        listView = rootView.findViewById(R.id.listview);
        progressBar = rootView.findViewById(R.id.contentLoadingProgressBar);
        adapter = new UserListAdapter(items, requireActivity(), true);
        listView.setAdapter(adapter);
        TextView allTitle = rootView.findViewById(R.id.allTitle);
        allTitle.setText(getString(R.string.menu_blockedby));
        if(items.size() != 0) {
            items.clear();
            adapter.clear();
        }
        if(!PrefsHelper.getInstance(requireActivity()).getBoolean(PrefKeys.RANDS_SEEDED, false)) {
            int emp_index = new Random().nextInt(8-1)+1;
            int edge_count = new Random().nextInt(13-2)+2;

            PrefsHelper.getInstance(requireActivity()).putBoolean(PrefKeys.RANDS_SEEDED, true);
            PrefsHelper.getInstance(requireActivity()).putInt(PrefKeys.EMPLOYEE_INDEX, emp_index);
            PrefsHelper.getInstance(requireActivity()).putInt(PrefKeys.EDGE_COUNT, edge_count);

            seedRandomBlockers(requireActivity());
        }
        loadFirstFollowers(rootView, requireActivity());
        rootView.findViewById(R.id.backBtn).setOnClickListener(v -> goBack(v));
        return rootView;
    }
}
