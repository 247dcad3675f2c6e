package app.analytics;

import android.content.Context;
import android.os.Bundle;

import core.CoreApp;

import com.google.android.gms.internal.measurement.t2_2;

import common.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsManager implements AnalyticsLogger {
  final measurement.MeasurementApi measurementApi;
  final Map registry;
  private static volatile AnalyticsLogger sInstance;

  AnalyticsManager(measurement.MeasurementApi appMeasurement) {
    Preconditions.checkNotNull(appMeasurement);
    measurementApi = appMeasurement;
    registry = new ConcurrentHashMap<>();
  }

  public static AnalyticsLogger getInstance(
      CoreApp firebaseApp,
      Context context,
      events.EventSubscriber subscriber) {
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(subscriber);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking. sInstance is volatile, so a thread that skips the lock still sees a
    // fully built instance.
    if (sInstance == null) {
      synchronized (AnalyticsManager.class) {
        if (sInstance == null) {
          Bundle bundle = new Bundle(1);
          if (firebaseApp.hasDataCollectionEvents()) {
            // Registered only when the app reports data collection events. The listener runs on
            // the publishing thread and takes the class lock, so it waits for creation to finish
            // before reading sInstance.
            subscriber.subscribe(
                core.DataCollectionChange.class,
                Runnable::run,
                event -> {
                  boolean enabled = ((core.DataCollectionChange) event.getPayload()).enabled;
                  synchronized (AnalyticsManager.class) {
                    ((AnalyticsManager) Preconditions.checkNotNull(sInstance))
                        .measurementApi.setDataCollectionEnabled(enabled);
                  }
                });
            // The measurement client gets the default flag only in this case; otherwise the bundle
            // stays empty.
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          sInstance = new AnalyticsManager(t2_2.r(context, null, null, null, bundle).o());
        }
      }
    }
    return sInstance;
  }

  @Override
  public void logEvent(String str, String str2, Bundle bundle) {
    // A null bundle becomes an empty one, so the checks below never see null.
    if (bundle == null) {
      bundle = new Bundle();
    }
    // If any of the three checks fails, the event is dropped silently and the caller is not told.
    if (!com.google.firebase.analytics.connector.internal.b_2.d(str)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.b_2.c(str2, bundle)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.b_2.b(str, str2, bundle)) {
      return;
    }
    com.google.firebase.analytics.connector.internal.b_2.a(str, str2, bundle);
    measurementApi.logEvent(str, str2, bundle);
  }

  @Override
  public void setUserProperty(String origin, String name, Object parameter) {
    // User properties are dropped silently in the same way.
    if (!com.google.firebase.analytics.connector.internal.b_2.d(origin)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.b_2.e(origin, name)) {
      return;
    }
    measurementApi.setUserProperty(origin, name, parameter);
  }
}
