/*
 * Checks two small UI pieces under Robolectric by calling them directly rather than running an
 * animation or image pipeline. The progress animation writes a percentage into a ProgressAnimText
 * and reports completion to a listener. The blur downsizes a bitmap by its sampling factor and
 * recycles the input.
 */
package app.reportui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.animation.Transformation;

import com.evbevo.reportforplus.commons.ProgressAnimText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ProgressAnimation and BlurTransformation. */
@RunWith(RobolectricTestRunner.class)
public class ReportUiPiecesTest {

    @Test
    public void progressAnimationSetsProgressAndPercentTextThenCallsTheListener() {
        ProgressAnimText view = new ProgressAnimText(RuntimeEnvironment.getApplication(), null);
        boolean[] finished = {false};
        // From 20 to 80, time 0.5 gives 20 + 0.5 × 60 = 50, hence "50%"; time 1 gives 80, and only
        // then does the listener receive true.
        ProgressAnimation animation = new ProgressAnimation(view, 20, 80, true, done -> finished[0] = done);
        animation.applyTransformation(0.5f, new Transformation());
        assertEquals("50%", view.getText().toString());
        assertFalse(finished[0]);
        animation.applyTransformation(1f, new Transformation());
        assertEquals("80%", view.getText().toString());
        assertTrue(finished[0]);

        // Built with false as its fourth argument, this animation leaves the text at the earlier
        // "80%", so that flag decides whether the percent text is written.
        ProgressAnimation silent = new ProgressAnimation(view, 0, 100, false, done -> { });
        silent.applyTransformation(0.3f, new Transformation());
        assertEquals("80%", view.getText().toString());
    }

    @Test
    public void blurTransformationShrinksBySamplingAndRecyclesTheSource() {
        BlurTransformation blur = new BlurTransformation(RuntimeEnvironment.getApplication(), 25, 2);
        Bitmap source = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        Bitmap blurred = blur.transform(source);
        // Sampling 2 halves each side, so 100×80 becomes 50×40; radius 25 and sampling 2 also
        // appear in key().
        assertEquals(50, blurred.getWidth());
        assertEquals(40, blurred.getHeight());
        assertTrue(source.isRecycled());
        assertEquals("BlurListener(radius=25, sampling=2)", blur.key());
    }
}
