/*
 * Jackson serializer that writes a Duration as a JSON string built by
 * CoreUtils.durationToStringWithDays. createModule wraps the serializer in a SimpleModule so that
 * an ObjectMapper can register it. formatDuration gives the same text to callers that do not go
 * through JSON.
 */
package unnamed;

import com.azure.core.util.CoreUtils;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.time.Duration;

public final class DurationSerializer extends JsonSerializer<Duration> {
    @Override
    public void serialize(Duration value, JsonGenerator g, SerializerProvider provider) throws IOException {
        g.writeString(formatDuration(value));
    }

    public static SimpleModule createModule() {
        SimpleModule module = new SimpleModule();
        module.addSerializer(Duration.class, new DurationSerializer());
        return module;
    }

    /**
     * serialize delegates here, so JSON output and direct calls to this method produce the same
     * text for the same Duration.
     */
    public static String formatDuration(Duration duration) {
        return CoreUtils.durationToStringWithDays(duration);
    }
}
