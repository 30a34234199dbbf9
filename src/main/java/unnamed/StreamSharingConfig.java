/*
 * Reads stream-sharing options from the wrapped j98, which e() exposes as the source for inherited
 * lookups. getCaptureTypes fetches the list stored under CAPTURE_TYPES_KEY through the inherited
 * g.
 */
package unnamed;

import java.util.List;

/**
 * Configuration holding the options for stream sharing.
 */
public class StreamSharingConfig implements r6c<UseCaseConfigData>, ConfigReader, ConfigSource {
    /**
     * The key is registered with raw List.class, so the element type s6c.b is not checked when the
     * value is read.
     */
    public static final t32.a<List<s6c.b>> CAPTURE_TYPES_KEY =
            t32.a.a("camerax.core.streamSharing.captureTypes",
                    List.class);
    public final j98 config;

    /**
     * Creates a new instance backed by the given config.
     *
     * @param config the backing config.
     */
    public StreamSharingConfig(@et7 j98 config) {
        this.config = config;
    }

    @et7
    @Override
    public t32 e() {
        return config;
    }

    @et7
    public List<s6c.b> getCaptureTypes() {
        return g(CAPTURE_TYPES_KEY);
    }
}
