/*
 * Reads one float from the JsonReader and returns it times scale, e.g. 2.5 with scale 4 gives
 * 10.0.
 */
package unnamed;

import java.io.IOException;

public class ScaledFloatReader implements ValueReader<Float> {

    public static final ScaledFloatReader INSTANCE = new ScaledFloatReader();

    @Override
    public Float read(JsonReader reader, float scale) throws IOException {
        return JsonReaderUtil.readFloat(reader) * scale;
    }
}
