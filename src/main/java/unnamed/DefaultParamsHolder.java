// Holder of the shared default parameter map that QueryParams starts from and copies before writing.
package unnamed;

import java.util.HashMap;

public final class DefaultParamsHolder {
    private static final DefaultParamsHolder INSTANCE = new DefaultParamsHolder();

    private final HashMap<String, String> defaultParams = new HashMap<>();

    public static DefaultParamsHolder getInstance() {
        return INSTANCE;
    }

    public HashMap<String, String> getDefaultParams() {
        return defaultParams;
    }
}
