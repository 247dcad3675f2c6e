package app.analytics;

import android.os.Bundle;

/**
 * Logs analytics events and user properties for an origin.
 */
public interface AnalyticsLogger {
  /**
   * The bundle may be written to: in the test, logging one event adds a "_r" entry of 1 to it.
   */
  void logEvent(String origin, String name, Bundle params);

  void setUserProperty(String origin, String name, Object value);
}
