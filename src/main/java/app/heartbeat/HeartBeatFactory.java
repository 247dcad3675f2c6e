package app.heartbeat;

import com.google.firebase.components.Component;

/**
 * Builds a {@link Component} for {@link HeartBeatTypeToken}.
 */
public class HeartBeatFactory {
    public static Component<?> create() {
        return Component.of(new HeartBeatTypeToken() {
        }, HeartBeatTypeToken.class);
    }
}
