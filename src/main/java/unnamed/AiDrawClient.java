package unnamed;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selviro.ai.data.ErrorMsg;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the image-generation service: POST https://HOST/v1/images/generations (HOST from
 * ServerHost) with {"prompt":..,"n":1,"response_format":"b64_json"}; the answer
 * {"data":[{"b64_json":..}]} carries the PNG. One drawing runs at a time; cancel drops it, and a
 * dropped drawing reports nothing.
 */
public class AiDrawClient {

    public static final String TAG = "AiDrawClient";
    public static final String DRAW_PATH = "/v1/images/generations";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public interface DrawCallback {
        void onImage(byte[] png);

        void onError(ErrorMsg error);
    }

    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(120, TimeUnit.SECONDS)
            .build();
    private Call call;

    public synchronized void draw(String prompt, DrawCallback callback) {
        cancel();
        JsonObject body = new JsonObject();
        body.addProperty("prompt", prompt);
        body.addProperty("n", 1);
        body.addProperty("response_format", "b64_json");
        Request request = new Request.Builder()
                .url("https://" + ServerHost.getHost() + DRAW_PATH)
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
                    if (!r.isSuccessful() || r.body() == null) {
                        callback.onError(new ErrorMsg(TAG, r.code(), "HTTP " + r.code()));
                        return;
                    }
                    JsonArray data = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonArray("data");
                    String b64 = data.get(0).getAsJsonObject().get("b64_json").getAsString();
                    callback.onImage(Base64.decode(b64, Base64.DEFAULT));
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
