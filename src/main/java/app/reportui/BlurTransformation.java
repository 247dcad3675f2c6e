/*
 * Picasso transformation that first draws the source scaled down by the sampling factor, then
 * blurs the smaller copy. The blur uses RenderScript and falls back to a CPU blur if RenderScript
 * throws. The returned bitmap keeps the reduced size.
 */
package app.reportui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.RSRuntimeException;

public class BlurTransformation implements com.squareup.picasso.Transformation {

    private final Context appContext;
    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context, int radius, int sampling) {
        // Holds the application context rather than the passed one, so the transformation does not
        // keep a shorter-lived context alive.
        this.appContext = context.getApplicationContext();
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Uses integer division: a 1080x720 source with sampling 4 gives a 270x180 bitmap, and
        // sampling 0 throws ArithmeticException.
        int width = source.getWidth() / sampling;
        int height = source.getHeight() / sampling;

        Bitmap blurredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blurredBitmap);
        // Scaling the canvas by 1/sampling makes the full-size source fill exactly the smaller
        // bitmap, and the filter flag smooths the downscale.
        canvas.scale(1f / sampling, 1f / sampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);

        try {
            blurredBitmap = jp.wasabeef.picasso.transformations.internal.RSBlur.blur(appContext, blurredBitmap, radius);
        } catch (RSRuntimeException e) {
            blurredBitmap = jp.wasabeef.picasso.transformations.internal.FastBlur.blur(blurredBitmap, radius, true);
        }

        // Picasso requires a transformation that returns a new bitmap to recycle its input.
        source.recycle();
        return blurredBitmap;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, so it must differ whenever radius or sampling
        // differ.
        return "BlurListener(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
