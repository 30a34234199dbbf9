package unnamed;

import java.util.function.Function;

/**
 * Every read returns false, null or the given default, and every write is discarded.
 */
public class NoOpPreferences extends Preferences {
    @Override
    public boolean getBoolean(String key) {
        return false;
    }

    @Override
    public <T> T getTypedOrDefault(String key, T defaultValue) {
        return defaultValue;
    }

    @Override
    public <T> T getOrCompute(String key, Function<String, T> computor) {
        // The computor is never called, so callers always get null.
        return null;
    }

    @Override
    public String getString(String key) {
        return null;
    }

    @Deprecated
    @Override
    public NoOpPreferences clone() {
        return new NoOpPreferences();
    }

    @Deprecated
    @Override
    public NoOpPreferences putString(String key, String value) {
        // Returns this so chained calls continue even though nothing is stored.
        return this;
    }

    @Deprecated
    @Override
    public String remove(final String key) {
        return null;
    }
}
