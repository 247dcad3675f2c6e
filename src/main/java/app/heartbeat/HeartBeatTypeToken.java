package app.heartbeat;

/**
 * The type under which the heart beat component is registered.
 */
public interface HeartBeatTypeToken {
}
