package app.heartbeat;

import tasks.Task;

public interface HeartBeatSource {
    Task<String> fetch();
}
