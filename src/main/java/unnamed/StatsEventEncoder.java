/*
 * Encoder for StatsEvent values whose static block builds field descriptors for options, errorCode
 * and durationMs with protobuf tags 1, 2 and 3.
 */
package unnamed;

import java.io.IOException;

/** Encoder for StatsEvent */
public final class StatsEventEncoder implements ObjectEncoder {
    /**
     * Single shared instance; the class has no per-call fields.
     */
    public static final StatsEventEncoder INSTANCE = new StatsEventEncoder();

    static {
        // Each field gets a descriptor builder named after it and a tag builder set to its field
        // number, and the built tag is attached as a property.
        FieldDescriptor.Builder optionsBuilder = FieldDescriptor.builder("options");
        ProtobufTagBuilder optionsTag = new ProtobufTagBuilder();
        optionsTag.tag(1);
        optionsBuilder.withProperty(optionsTag.build()).build();
        FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
        ProtobufTagBuilder errorCodeTag = new ProtobufTagBuilder();
        errorCodeTag.tag(2);
        errorCodeBuilder.withProperty(errorCodeTag.build()).build();
        FieldDescriptor.Builder durationMsBuilder = FieldDescriptor.builder("durationMs");
        ProtobufTagBuilder durationMsTag = new ProtobufTagBuilder();
        durationMsTag.tag(3);
        durationMsBuilder.withProperty(durationMsTag.build()).build();
    }

    @Override
    public final void encode(Object value, Object encoder) throws IOException {
        // The arguments must be a StatsEvent and an ObjectEncoderContext, or these casts throw
        // ClassCastException.
        StatsEvent event = (StatsEvent) value;
        ObjectEncoderContext context = (ObjectEncoderContext) encoder;
        throw null;
    }
}
