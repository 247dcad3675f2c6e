/*
 * Shared timing curves for animations plus linear interpolation helpers for floats and ints. The
 * interpolators are static single instances that every caller shares.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class InterpolatorUtils {
  public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
  public static final TimeInterpolator easeInInterpolator = new androidx.interpolator.view.animation.FastOutLinearInInterpolator();
  public static final TimeInterpolator easeOutInterpolator = new androidx.interpolator.view.animation.LinearOutSlowInInterpolator();
  public static final TimeInterpolator easeInOutInterpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();
  public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

  /**
   * fraction is not clamped, so values outside 0..1 extrapolate. For example, lerp(10, 20, 1.5)
   * gives 25.
   */
  public static float lerp(float start, float end, float fraction) {
    return start + fraction * (end - start);
  }

  /**
   * Maps position within [rangeStart, rangeEnd] onto start..end and pins it at both ends. For
   * example, lerpClamped(0, 100, 2, 6, 3) gives 0 + 0.25 * 100 = 25. The early returns also keep
   * equal bounds from reaching the division.
   */
  public static float lerpClamped(
      float start, float end, float rangeStart, float rangeEnd, float position) {
    if (position <= rangeStart) {
      return start;
    }
    if (position >= rangeEnd) {
      return end;
    }
    return lerp(start, end, (position - rangeStart) / (rangeEnd - rangeStart));
  }

  public static int lerpInt(int start, int end, float fraction) {
    int startValue = start;
    // Only the scaled difference is rounded, not the sum. For example, lerpInt(0, 10, 0.25) gives
    // 0 + round(2.5) = 3.
    return startValue + Math.round(fraction * (end - startValue));
  }
}
