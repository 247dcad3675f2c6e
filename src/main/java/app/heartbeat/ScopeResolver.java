package app.heartbeat;

public interface ScopeResolver {
    enum AccessScope {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int value;

        AccessScope(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    AccessScope resolve(String firebaseComponentName);
}
