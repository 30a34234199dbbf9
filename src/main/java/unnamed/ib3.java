package unnamed;

import java.io.IOException;
import java.time.Duration;

/**
 * Hands formatDuration's text to the generator; createModule registers this serializer for
 * Duration.
 */
public final class ib3 extends q26<Duration> {
    @Override
    public void serialize(Duration value, xy5 g, lea provider) throws IOException {
        g.g4(formatDuration(value));
    }

    public static sna createModule() {
        sna module = new sna();
        module.addSerializer(Duration.class, new ib3());
        return module;
    }

    public static String formatDuration(Duration duration) {
        return ve2.o(duration);
    }
}
