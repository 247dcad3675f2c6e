package app.heartbeat;

import components.TypeKey;

/**
 * Builds a {@link TypeKey} for {@link HeartBeatTypeToken}.
 */
public class HeartBeatFactory {
    public static TypeKey<?> create() {
        return TypeKey.of(new HeartBeatTypeToken() {
        }, HeartBeatTypeToken.class);
    }
}
