package startup;

import android.content.Context;

import com.squareup.picasso.PicassoProvider;

/**
 * Hands the application context to the libraries that a merged manifest would start with a
 * content provider: Picasso, so that Picasso.get() serves every image.
 */
public class ContextInitializer {
    public static void init(Context context) {
        // This must run before the first Picasso.get(), which needs the context handed over here.
        new PicassoProvider().attachInfo(context.getApplicationContext(), null);
    }
}
