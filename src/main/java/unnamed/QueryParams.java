/*
 * String map of query parameters that starts out sharing the default map from DefaultParamsHolder.
 * The first put or remove copies that map, so later edits stay local to this instance. Null keys
 * are ignored, and put also ignores null values. getParams returns the live map, which is the
 * shared default until the first write.
 */
package unnamed;

import java.util.HashMap;
import java.util.Set;

public final class QueryParams {

    public HashMap<String, String> params = DefaultParamsHolder.getInstance().getDefaultParams();


    public String get(String key) {
        return params.get(key);
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public Set<String> keys() {
        return params.keySet();
    }

    public boolean isEmpty() {
        return params == null || params.isEmpty();
    }

    public void put(String key, String value) {
        if (null == key) {
            return;
        }
        if (null == value) {
            return;
        }
        // copy the shared default map before the first write
        if (params == DefaultParamsHolder.getInstance().getDefaultParams()) {
            params = new HashMap<>(params);
        }
        params.put(key, value);
    }

    public void remove(String key) {
        if (null == key) {
            return;
        }
        if (params == DefaultParamsHolder.getInstance().getDefaultParams()) {
            params = new HashMap<>(params);
        }
        params.remove(key);
    }
}
