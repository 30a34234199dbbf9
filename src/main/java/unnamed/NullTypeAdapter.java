/*
 * Represents the JSON null value as one shared element. read accepts only a null token and returns
 * the shared instance, and writing emits the null literal.
 */
package unnamed;

import com.azure.json.JsonReader;
import com.azure.json.JsonToken;
import com.azure.json.JsonWriter;
import com.azure.json.models.JsonElement;

import java.io.IOException;

/**
 * 处理 null
 *
 */
public final class NullTypeAdapter extends JsonElement {
    public static final NullTypeAdapter INSTANCE = new NullTypeAdapter();

    public static NullTypeAdapter getInstance() {
        return INSTANCE;
    }

    public static NullTypeAdapter read(JsonReader in) throws IOException {
        JsonToken peek = in.currentToken();
        if (peek == null) {
            // no current token yet, so read the next one
            peek = in.nextToken();
        }

        // Any other token, such as a string or the start of an object, throws with that token
        // named in the message.
        if (peek != JsonToken.NULL) {
            throw new IllegalStateException("JsonReader is pointing to an invalid token for deserialization. Token was: " + peek + ".");
        } else {
            // When the null token was already current, the reader is not advanced past it here.
            return getInstance();
        }
    }

    @Override
    public JsonWriter toJson(JsonWriter out) throws IOException {
        return out.writeNull();
    }

    @Override
    public String toJsonString() throws IOException {
        return "null";
    }

    @Override
    public boolean isNull(){
        return true;
    }
}
