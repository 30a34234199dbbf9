/*
 * Declares one Play services Feature, CLIENT_TELEMETRY at version 1, and exposes it as a
 * one-element array.
 */
package unnamed;

import com.google.android.gms.common.Feature;

/**
 * Google Play services features used for client telemetry.
 */
public final class TelemetryFeatures {

    /**
     * Feature for the client telemetry service.
     */
    public static final Feature CLIENT_TELEMETRY =
            new Feature("CLIENT_TELEMETRY", 1);

    public static final Feature[] FEATURES = {
            CLIENT_TELEMETRY
    };

}
