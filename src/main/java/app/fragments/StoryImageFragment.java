/*
 * Shows one image story page inside HikayeActivity. initViews finds the shared story views and
 * reads the "url" argument. Once the activity is created, the video view is hidden and the image
 * is loaded with Picasso when the url is an http or https address. The next and previous areas
 * forward taps to the activity's story navigation. The progress bar is hidden when Picasso reports
 * either success or failure, and a failure also shows a toast.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.picasso.Callback;

import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.activity.HikayeActivity;
import com.squareup.picasso.Picasso;

import app.reportui.StoryBaseFragment;

public class StoryImageFragment extends StoryBaseFragment {
    private String url;
    private View nextButton;
    private View prevButton;
    private ImageView image;
    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    protected void onViewReady() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pagrhikaye;
    }

    @Override
    protected void initViews(View view) {
        this.image = view.findViewById(R.id.sListImage);
        this.nextButton = view.findViewById(R.id.sListViewNext);
        this.prevButton = view.findViewById(R.id.sListViewPrev);
        this.videoView = view.findViewById(R.id.sListVideoView);
        this.progressBar = view.findViewById(R.id.sListProgress);
        // Without arguments, url stays null.
        Bundle args = getArguments();
        if (args != null) {
            this.url = args.getString("url");
        }
    }

    @Override
    protected boolean hasControls() {
        return false;
    }

    /**
     * Casting requires the host activity to be HikayeActivity.
     */
    private void onNextClicked(View view) {
        ((HikayeActivity) requireActivity()).goToNextStory();
    }

    private void onPrevClicked(View view) {
        ((HikayeActivity) requireActivity()).goToPreviousStory();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the image view is meant to show on this page.
        videoView.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
        // Only web addresses are handed to Picasso. Any other value loads nothing and leaves the
        // progress bar as it is.
        if (url.startsWith("https://") || url.startsWith("http://")) {
            Picasso.get()
                    .load(url)
                    .into(image, new Callback() {
                        // Runs after a failed load; requireContext throws if the fragment has been
                        // detached by then.
                        @Override
                        public void onError(Exception exception) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(requireContext(), getString(R.string.storie_load_error), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }
        nextButton.setOnClickListener(v -> onNextClicked(v));
        prevButton.setOnClickListener(v -> onPrevClicked(v));
    }
}
