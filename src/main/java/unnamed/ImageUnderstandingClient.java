package unnamed;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.data.ErrorMsg;

import java.util.List;

/**
 * Client of the image-understanding (vision chat) service: POST
 * https://HOST/v1/image/understanding (HOST from ServerHost) with {"image": Base64 of the picture,
 * "messages":[{role,content}...]}, the conversation about that picture ending with the new
 * question. The answer is the app's envelope {"code":0,"message":..,"data":{"answer":..}}; a
 * non-zero code is an error, CODE_CHAT_LIMIT meaning the conversation reached its round limit.
 */
public class ImageUnderstandingClient extends JsonPostClient {

    public static final String TAG = "ImageUnderstanding";
    public static final String PATH = "/v1/image/understanding";
    public static final int CODE_CHAT_LIMIT = 10907;

    public interface AnswerCallback {
        void onAnswer(String answer);

        void onError(ErrorMsg error);
    }

    public ImageUnderstandingClient() {
        super(TAG, 60);
    }

    public void ask(byte[] image, List<ChatGptMessages> messages, AnswerCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("image", Base64.encodeToString(image, Base64.NO_WRAP));
        JsonArray array = new JsonArray();
        for (ChatGptMessages message : messages) {
            JsonObject item = new JsonObject();
            item.addProperty("role", message.getRole());
            item.addProperty("content", message.getContent());
            array.add(item);
        }
        body.add("messages", array);
        post(PATH, body, callback::onError, r -> {
            JsonObject envelope = JsonParser.parseString(r.body().string()).getAsJsonObject();
            int code = envelope.get("code").getAsInt();
            if (code != 0) {
                String message = envelope.has("message") ? envelope.get("message").getAsString() : "HTTP " + r.code();
                callback.onError(new ErrorMsg(TAG, code, message));
                return;
            }
            callback.onAnswer(envelope.getAsJsonObject("data").get("answer").getAsString());
        });
    }
}
