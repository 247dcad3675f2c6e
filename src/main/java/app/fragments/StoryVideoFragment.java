/*
 * Shows one video story page inside HikayeActivity. initViews finds the shared story views and
 * reads the "url" and "first_video" arguments. onActivityCreated hides the image and progress bar,
 * shows the video view, and starts playback at once only for the page flagged as first. Other
 * pages start when setUserVisibleHint reports them visible and stop when it reports them hidden.
 * Finishing a video or tapping the next area moves to the next story; the previous area moves
 * back.
 */
package app.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.activity.HikayeActivity;

import app.reportui.StoryBaseFragment;

public class StoryVideoFragment extends StoryBaseFragment {
    /**
     * Set from the "first_video" argument; stays false when no arguments were given.
     */
    private boolean firstVideo;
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
        Bundle args = getArguments();
        if (args != null) {
            this.url = args.getString("url");
            this.firstVideo = args.getBoolean("first_video");
        }
    }

    @Override
    protected boolean hasControls() {
        return false;
    }

    /**
     * Used only for the page that starts in onActivityCreated. Like onVideoCompleted, it advances
     * to the next story when playback ends.
     */
    private void onFirstVideoCompleted(MediaPlayer mp) {
        ((HikayeActivity) requireActivity()).goToNextStory();
    }

    private void onVideoCompleted(MediaPlayer mp) {
        ((HikayeActivity) requireActivity()).goToNextStory();
    }

    private void onNextClicked(View view) {
        ((HikayeActivity) requireActivity()).goToNextStory();
    }

    private void onPrevClicked(View view) {
        ((HikayeActivity) requireActivity()).goToPreviousStory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        image.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        // Only the first-flagged page starts here. Other pages wait for setUserVisibleHint, and
        // any playback already running on them is stopped.
        if (firstVideo) {
            videoView.setVideoPath(url);
            videoView.setOnCompletionListener(v -> onFirstVideoCompleted(v));
            videoView.start();
        } else if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        nextButton.setOnClickListener(v -> onNextClicked(v));
        prevButton.setOnClickListener(v -> onPrevClicked(v));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Starts playback when the page becomes visible and stops it otherwise.
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        if (isVisible) {
            // The null checks cover hints that arrive before initViews has assigned videoView.
            // Such an early visible hint starts nothing.
            if (videoView != null) {
                // The path is set again on each visible hint, so the video restarts from the
                // beginning whenever the page comes back into view.
                videoView.setVideoPath(url);
                videoView.setOnCompletionListener(v -> onVideoCompleted(v));
                videoView.start();
            }
        } else if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
    }
}
