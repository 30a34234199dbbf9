/*
 * Serializes a ZonedDateTime as a JSON field name, choosing the text form from the provider's
 * serialization features.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.datatype.jsr310.DecimalUtils;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ZonedDateTimeSerializer extends JsonSerializer<ZonedDateTime> {
    public static final ZonedDateTimeSerializer INSTANCE = new ZonedDateTimeSerializer();

    @Override
    public void serialize(ZonedDateTime value, JsonGenerator g, SerializerProvider serializers) throws IOException, JsonGenerationException{
        // The zone ID feature takes precedence over the timestamp setting; ISO_ZONED_DATE_TIME
        // adds the region ID in brackets after the offset, such as [Europe/Paris].
        if (serializers.isEnabled(SerializationFeature.WRITE_DATES_WITH_ZONE_ID)) {
            g.writeFieldName(DateTimeFormatter.ISO_ZONED_DATE_TIME.format(value));
        } else if (writeDateKeysAsTimestamps(serializers)) {
            if (writeDateTimestampsAsNanos(serializers)) {
                // Epoch seconds and nanoseconds are joined into one decimal, seconds before the
                // point and nanoseconds after; 12 seconds and 500000000 nanoseconds give a value
                // equal to 12.5.
                g.writeFieldName(DecimalUtils.toDecimal(value.toEpochSecond(), value.getNano()).toString());
            } else {
                // Millisecond timestamp, so any sub-millisecond part is dropped.
                g.writeFieldName(String.valueOf(value.toInstant().toEpochMilli()));
            }
        } else {
            // The offset is kept but the region ID is dropped, so two zones sharing an offset
            // produce the same text.
            g.writeFieldName(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value));
        }
    }

    public static boolean writeDateTimestampsAsNanos(SerializerProvider serializers) {
        return serializers.isEnabled(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);
    }

    public static boolean writeDateKeysAsTimestamps(SerializerProvider serializers) {
        return serializers.isEnabled(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS);
    }
}
