/*
 * Singleton ValueEncoder for OptionsErrorCode values; its static block describes two fields,
 * options with tag 1 and errorCode with tag 2.
 */
package unnamed;

import java.io.IOException;

public final class OptionsErrorCodeEncoder implements ValueEncoder {
    /**
     * Shared instance; the class holds no per-instance state.
     */
    public static final OptionsErrorCodeEncoder INSTANCE = new OptionsErrorCodeEncoder();

    // Field descriptors are built here but not kept
    static {
        EncoderField.Builder optionsField = EncoderField.builder("options");
        ProtoTagBuilder optionsTag = new ProtoTagBuilder();
        optionsTag.setTag(1);
        optionsField.withProperty(optionsTag.build()).build();
        EncoderField.Builder errorCodeField = EncoderField.builder("errorCode");
        ProtoTagBuilder errorCodeTag = new ProtoTagBuilder();
        errorCodeTag.setTag(2);
        errorCodeField.withProperty(errorCodeTag.build()).build();
    }

    @Override
    public final void encode(Object value, Object context) throws IOException {
        // These casts fail with ClassCastException when given any other types.
        OptionsErrorCode errorCode = (OptionsErrorCode) value;
        EncoderContext encoderContext = (EncoderContext) context;
        throw null;
    }
}
