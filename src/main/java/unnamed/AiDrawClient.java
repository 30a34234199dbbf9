package unnamed;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selviro.ai.data.ErrorMsg;

/**
 * Client of the image-generation service: POST https://HOST/v1/images/generations (HOST from
 * ServerHost) with {"prompt":..,"n":1,"response_format":"b64_json"}; the answer
 * {"data":[{"b64_json":..}]} carries the PNG. One drawing runs at a time; cancel drops it, and a
 * dropped drawing reports nothing.
 */
public class AiDrawClient extends JsonPostClient {

    public static final String TAG = "AiDrawClient";
    public static final String DRAW_PATH = "/v1/images/generations";

    public interface DrawCallback {
        void onImage(byte[] png);

        void onError(ErrorMsg error);
    }

    public AiDrawClient() {
        super(TAG, 120);
    }

    public void draw(String prompt, DrawCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("prompt", prompt);
        body.addProperty("n", 1);
        body.addProperty("response_format", "b64_json");
        post(DRAW_PATH, body, callback::onError, r -> {
            if (!r.isSuccessful()) {
                callback.onError(httpError(r));
                return;
            }
            JsonArray data = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonArray("data");
            String b64 = data.get(0).getAsJsonObject().get("b64_json").getAsString();
            callback.onImage(Base64.decode(b64, Base64.DEFAULT));
        });
    }
}
