package unnamed;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ZonedDateTimeSerializer extends TypedSerializer<ZonedDateTime> {
    public static final ZonedDateTimeSerializer INSTANCE = new ZonedDateTimeSerializer();

    @Override
    public void serialize(ZonedDateTime value, JsonOutput g, SerializerSettings serializers) throws IOException, JsonWriteException{
        // The zone id form wins over the timestamp options when both are enabled.
        if (serializers.isEnabled(SerializationOption.WRITE_DATES_WITH_ZONE_ID)) {
            // Output goes through writeFieldName, so every branch writes a map key, not a value.
            g.writeFieldName(DateTimeFormatter.ISO_ZONED_DATE_TIME.format(value));
        } else if (writeDateKeysAsTimestamps(serializers)) {
            if (writeDateTimestampsAsNanos(serializers)) {
                g.writeFieldName(EpochDecimals.toDecimal(value.toEpochSecond(), value.getNano()).toString());
            } else {
                // Sub-millisecond precision is dropped; epoch second 1 with 500000000 nanos writes
                // "1500".
                g.writeFieldName(String.valueOf(value.toInstant().toEpochMilli()));
            }
        } else {
            // The default keeps the offset but drops the zone id.
            g.writeFieldName(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value));
        }
    }

    public static boolean writeDateTimestampsAsNanos(SerializerSettings serializers) {
        return serializers.isEnabled(SerializationOption.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);
    }

    public static boolean writeDateKeysAsTimestamps(SerializerSettings serializers) {
        return serializers.isEnabled(SerializationOption.WRITE_DATE_KEYS_AS_TIMESTAMPS);
    }
}
