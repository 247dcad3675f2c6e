/*
 * Keeps one process-wide logger that checks analytics events and user properties with zzc helpers
 * and then forwards them to an AppMeasurementSdk instance. getInstance builds that logger lazily
 * under double-checked locking. For the default FirebaseApp it also subscribes to data-collection
 * default changes, and each change then toggles measurement on the held instance. logEvent and
 * setUserProperty drop any call whose checks fail, and the caller gets no signal that nothing was
 * sent.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import com.google.android.gms.common.internal.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsManager implements AnalyticsLogger {
  final AppMeasurementSdk measurementApi;
  final Map registry;
  /**
   * volatile so the unlocked null check in getInstance sees a fully built manager that another
   * thread published.
   */
  private static volatile AnalyticsLogger sInstance;

  AnalyticsManager(AppMeasurementSdk appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    measurementApi = appMeasurement;
    registry = new ConcurrentHashMap<>();
  }

  public static AnalyticsLogger getInstance(
      FirebaseApp firebaseApp,
      Context context,
      com.google.firebase.events.Subscriber subscriber) {
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    // Fails fast when the context has no application context, before any singleton state is
    // touched.
    Preconditions.checkNotNull(context.getApplicationContext());
    // The outer check skips locking once the instance exists. The inner check stops two threads
    // that both saw null from each creating a manager.
    if (sInstance == null) {
      synchronized (AnalyticsManager.class) {
        if (sInstance == null) {
          // Sized for one entry, the data-collection flag put below; for non-default apps the
          // bundle stays empty.
          Bundle bundle = new Bundle(1);
          if (firebaseApp.isDefaultApp()) {
            // The listener runs on the publishing thread and takes the same class lock, so an
            // event arriving on another thread while this block runs waits until sInstance has
            // been assigned.
            subscriber.subscribe(
                com.google.firebase.DataCollectionDefaultChange.class,
                Runnable::run,
                event -> {
                  boolean enabled = ((com.google.firebase.DataCollectionDefaultChange) event.getPayload()).enabled;
                  synchronized (AnalyticsManager.class) {
                    ((AnalyticsManager) Preconditions.checkNotNull(sInstance))
                        .measurementApi.setMeasurementEnabled(enabled);
                  }
                });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          // Assigned last, after the subscription and bundle are ready, so the volatile write
          // publishes a manager whose SDK was created with that bundle.
          sInstance = new AnalyticsManager(AppMeasurementSdk.getInstance(context, null, null, null, bundle));
        }
      }
    }
    return sInstance;
  }

  @Override
  public void logEvent(String str, String str2, Bundle bundle) {
    // A null bundle becomes an empty one, so the checks and the later putLong have an object to
    // work on.
    if (bundle == null) {
      bundle = new Bundle();
    }
    // The three zzc checks run in order, and the first one that returns false ends the call
    // without logging.
    if (!com.google.firebase.analytics.connector.internal.zzc.zzd(str)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.zzc.zzb(str2, bundle)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.zzc.zza(str, str2, bundle)) {
      return;
    }
    // Only origin "clx" with event name "_ae" gets a long 1 under "_r". This changes the caller's
    // own bundle in place when one was passed.
    if ("clx".equals(str) && "_ae".equals(str2)) {
      bundle.putLong("_r", 1L);
    }
    measurementApi.logEvent(str, str2, bundle);
  }

  @Override
  public void setUserProperty(String origin, String name, Object parameter) {
    // Both checks must pass; otherwise the property is dropped without an error.
    if (!com.google.firebase.analytics.connector.internal.zzc.zzd(origin)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.zzc.zze(origin, name)) {
      return;
    }
    measurementApi.setUserProperty(origin, name, parameter);
  }
}
