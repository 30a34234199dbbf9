/*
 * Configuration that holds nothing: lookups report every key absent and return the caller's
 * default or null, and put and remove change nothing.
 */
package unnamed;

import com.azure.core.util.Configuration;

import java.util.function.Function;

public class NoOpPreferences extends Configuration {
    @Override
    public boolean contains(String key) {
        return false;
    }

    @Override
    public <T> T get(String key, T defaultValue) {
        return defaultValue;
    }

    @Override
    public <T> T get(String key, Function<String, T> computor) {
        return null;
    }

    @Override
    public String get(String key) {
        return null;
    }

    @Deprecated
    @Override
    public NoOpPreferences clone() {
        // Returns a new empty instance, since there is no state to copy.
        return new NoOpPreferences();
    }

    @Deprecated
    @Override
    public NoOpPreferences put(String key, String value) {
        return this;
    }

    @Deprecated
    @Override
    public String remove(final String key) {
        return null;
    }
}
