package services;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Starts the default FirebaseApp from the Firebase settings shipped as string resources
 * (google_app_id, google_api_key, gcm_defaultSenderId, project_id).
 */
public class ServiceInitializer {
    public static void init(Context context) {
        // This must run before FirebaseApp.getInstance(). initializeApp returns null when the
        // resources lack the settings.
        FirebaseApp.initializeApp(context);
    }
}
