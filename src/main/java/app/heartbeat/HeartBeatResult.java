package app.heartbeat;

import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * Represents the result of a heart beat.
 */
@AutoValue
public abstract class HeartBeatResult {
    /**
     * Creates a result from the given user agent and used dates.
     */
    public static HeartBeatResult create(String userAgent, List<String> usedDates) {
        return new AutoValueHeartBeatResult(userAgent, usedDates);
    }

    /**
     * Gets the dates when the heart beat was used.
     */
    public abstract List<String> getUsedDates();

    /**
     * Gets the user agent string for the heart beat.
     */
    public abstract String getUserAgent();
}
