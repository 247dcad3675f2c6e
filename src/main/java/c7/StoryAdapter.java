/*
 * Binds story entries to RecyclerView rows that show a profile picture, and on a tap decides
 * whether the story screen may open. The tap checks preferences in order: an update in progress
 * blocks it, premium opens it, an unrated app asks for a rating, and a rated app opens one story
 * for free before the purchase prompt takes over. The rate dialog sets the rated flag that unlocks
 * that free story.
 */
package c7;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.activity.HikayeActivity;
import com.evbevo.reportforplus.activity.MainActivity;
import com.squareup.picasso.Picasso;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import java.util.ArrayList;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryViewHolder> {
    private final AppCompatActivity activity;
    private final ArrayList<models.Story> stories;
    /**
     * Inflated for every item, so it must contain the linearLayout and story_image views that the
     * holder looks up.
     */
    private final int layoutId;

    public StoryAdapter(AppCompatActivity activity, ArrayList<models.Story> stories, int layoutId) {
        this.activity = activity;
        this.stories = stories;
        this.layoutId = layoutId;
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(StoryViewHolder holder, int position) {
        // Only absolute http or https URLs are handed to Picasso; any other value shows no_pic in
        // place of the picture that the recycled row last showed.
        if (stories.get(position).getProfilePic().startsWith("http://") || stories.get(position).getProfilePic().startsWith("https://")){
            Picasso.get().load(stories.get(position).getProfilePic()).into(holder.storyImage);
        } else {
            // Cancelling first stops a load still pending for the row's previous story from
            // overwriting no_pic.
            Picasso.get().cancelRequest(holder.storyImage);
            holder.storyImage.setImageResource(R.drawable.no_pic);
        }

        holder.storyImage.setOnClickListener(view -> {
            // While IS_UPDATING is set, no story opens, whatever the premium state.
            if (PrefsHelper.getInstance(activity).getBoolean(PrefKeys.IS_UPDATING, false)) {
                Toast.makeText(activity, activity.getString(R.string.its_updating), Toast.LENGTH_LONG).show();
            } else {
                if (PrefsHelper.getInstance(activity).getBoolean(PrefKeys.IS_PREMIUM, false)) {
                    // The extras give the story screen the owner's id, username, full name and
                    // picture URL, plus the story id, under the content* keys.
                    Intent i = new Intent(activity, HikayeActivity.class);
                    i.putExtra("contentUserId", stories.get(position).getUserId());
                    i.putExtra("contentUsername", stories.get(position).getUsername());
                    i.putExtra("contentFullname", stories.get(position).getFullname());
                    i.putExtra("contentProfile", stories.get(position).getProfilePic());
                    i.putExtra("contentId", stories.get(position).getId());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                } else {
                    // A non-premium user who has not rated gets the rate dialog instead of the
                    // story.
                    if (!PrefsHelper.getInstance(activity).getBoolean(PrefKeys.IS_RATED, false)) {
                        showRateDialog();
                    } else {
                        // After rating the app, one story may be opened for free
                        if (PrefsHelper.getInstance(activity).getBoolean(PrefKeys.IS_RATED, false) && !PrefsHelper.getInstance(activity).getBoolean(PrefKeys.FREE_STORY_USED, false)) {
                            Intent i = new Intent(activity, HikayeActivity.class);
                            i.putExtra("contentUserId", stories.get(position).getUserId());
                            i.putExtra("contentUsername", stories.get(position).getUsername());
                            i.putExtra("contentFullname", stories.get(position).getFullname());
                            i.putExtra("contentProfile", stories.get(position).getProfilePic());
                            i.putExtra("contentId", stories.get(position).getId());
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(i);
                            PrefsHelper.getInstance(activity).putBoolean(PrefKeys.FREE_STORY_USED, true);
                        } else {
                            // The cast below requires the adapter's activity to be a MainActivity;
                            // any other activity throws ClassCastException here.
                            Toast.makeText(activity, activity.getResources().getString(R.string.purchase_for_secret_storie), Toast.LENGTH_LONG).show();
                            ((MainActivity) activity).showTryDialog("stories");
                        }
                    }
                }
            }
        });
    }

    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because the RecyclerView adds the view itself.
        View v = LayoutInflater.from(activity).inflate(this.layoutId, parent, false);
        StoryViewHolder mh = new StoryViewHolder(v);
        return mh;
    }

    /**
     * The buttons are wired after show() through the inflated layout, which already holds them.
     */
    public void showRateDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.RoundDialog);
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_rate, null);
        dialog.setView(layout);
        AlertDialog rateDialog = dialog.create();
        rateDialog.show();

        ((Button) layout.findViewById(R.id.btnRateUs)).setOnClickListener(view -> {
            // The market link goes to a store app, and the web page for the same package is the
            // fallback when none handles it. IS_RATED is set once either opens, whether or not a
            // rating is given.
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
            PrefsHelper.getInstance(activity).putBoolean(PrefKeys.IS_RATED, true);
            rateDialog.dismiss();
        });

        ((ImageView) layout.findViewById(R.id.rateClose)).setOnClickListener(view -> {
            // Closing without rating leads straight to the purchase prompt; IS_RATED stays false,
            // so the next tap shows this dialog again.
            rateDialog.dismiss();
            Toast.makeText(activity, activity.getResources().getString(R.string.purchase_for_secret_storie), Toast.LENGTH_LONG).show();
                ((MainActivity) activity).showTryDialog("stories");
        });
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    /**
     * Holds the story picture that onBindViewHolder fills and attaches the tap handler to.
     */
    static class StoryViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        ImageView storyImage;

        StoryViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.linearLayout);
            storyImage = itemView.findViewById(R.id.story_image);
        }
    }
}
