/*
 * Animation that moves a ProgressAnimText from a start value to an end value and can also write
 * the whole-number percentage as text. When the computed value reaches the end, it tells a
 * listener. Its AnimationListener callbacks do nothing.
 */
package app.reportui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.evbevo.reportforplus.commons.ProgressAnimText;

public class ProgressAnimation extends Animation implements Animation.AnimationListener {

   final private ProgressAnimText progressView;
    final private float endProgress;
    final private float startProgress;
    final private boolean showText;
    final private ProgressListener listener;

    public ProgressAnimation(ProgressAnimText progressView, float start, float end, boolean showText, ProgressListener listener) {
        this.progressView = progressView;
        startProgress = start;
        endProgress = end;
        this.showText = showText;
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);

        // Interpolates linearly over interpolatedTime. For example, going from 20 to 80 at time
        // 0.5 gives 50.
        float animatedProgress = startProgress + (endProgress - startProgress) * interpolatedTime;
        // The cast truncates toward zero, so 49.9 sets progress 49.
        progressView.setProgress((int) animatedProgress);

        // Keeps the text before the decimal point, so 49.9 becomes "49" and the label reads "49%".
        String progressText = String.valueOf(animatedProgress).split("\\.", 2)[0];
        if (showText) {
            progressView.setText(progressText + "%");
        }

        // Runs on the frame where the computed value equals endProgress. listener is called
        // without a null check.
        if (animatedProgress == endProgress) {
            listener.onFinished(true);
        }
    }

    /**
     * Receives true each time the end value is reached.
     */
    public interface ProgressListener {
        void onFinished(boolean isFinished);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
