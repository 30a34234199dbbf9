package unnamed;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.data.ErrorMsg;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the image-understanding (vision chat) service: POST
 * https://HOST/v1/image/understanding (HOST from ServerHost) with {"image": Base64 of the picture,
 * "messages":[{role,content}...]}, the conversation about that picture ending with the new
 * question. The answer is the app's envelope {"code":0,"message":..,"data":{"answer":..}}; a
 * non-zero code is an error, CODE_CHAT_LIMIT meaning the conversation reached its round limit.
 */
public class ImageUnderstandingClient {

    public static final String TAG = "ImageUnderstanding";
    public static final String PATH = "/v1/image/understanding";
    public static final int CODE_CHAT_LIMIT = 10907;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public interface AnswerCallback {
        void onAnswer(String answer);

        void onError(ErrorMsg error);
    }

    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private Call call;

    public synchronized void ask(byte[] image, List<ChatGptMessages> messages, AnswerCallback callback) {
        cancel();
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
        Request request = new Request.Builder()
                .url("https://" + ServerHost.getHost() + PATH)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        Call current = httpClient.newCall(request);
        call = current;
        current.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (c.isCanceled()) return;
                callback.onError(new ErrorMsg(TAG, -1, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (Response r = response) {
                    if (c.isCanceled()) return;
                    if (r.body() == null) {
                        callback.onError(new ErrorMsg(TAG, r.code(), "HTTP " + r.code()));
                        return;
                    }
                    JsonObject envelope = JsonParser.parseString(r.body().string()).getAsJsonObject();
                    int code = envelope.get("code").getAsInt();
                    if (code != 0) {
                        String message = envelope.has("message") ? envelope.get("message").getAsString() : "HTTP " + r.code();
                        callback.onError(new ErrorMsg(TAG, code, message));
                        return;
                    }
                    callback.onAnswer(envelope.getAsJsonObject("data").get("answer").getAsString());
                } catch (IOException | RuntimeException e) {
                    callback.onError(new ErrorMsg(TAG, -2, String.valueOf(e.getMessage())));
                }
            }
        });
    }

    public synchronized void cancel() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
}
