/*
 * send builds the request body on the caller's thread, takes a new generation number and queues
 * the blocking request on the worker. request checks that number before and after it stores the
 * Call. Each listener callback is dropped unless its number is still the latest. cancel raises the
 * number and cancels the stored call, so a stream still running stops reporting even before its
 * socket closes.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.data.ErrorMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The chat-completions client: posts {"messages":[...],"stream":true} to
 * https://HOST/v1/chat/completions (HOST from ServerHost) and reads the streamed answer, lines of
 * "data: {choices:[{delta:{content}}]}" ending with "data: [DONE]". Each request runs on one
 * worker thread; the reply reaches the response listener there as state 0, then 1 with the text
 * so far for each piece, then 2 with the whole text. cancel drops the call in progress and any
 * of its callbacks still to come.
 */
public class LlmClientImpl implements LlmClient {

    public static final String TAG = "LlmClient";
    public static final String CHAT_PATH = "/v1/chat/completions";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * OkHttp's read timeout applies to each read, so a long streamed reply keeps going as long as
     * pieces keep arriving.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * With one thread, a new request waits until the stream before it ends or is cancelled. send
     * does not cancel that stream; it only silences it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile Listener<Reply> responseListener;
    private volatile Listener<ErrorMsg> errorListener;
    private volatile Call currentCall;
    /** Raised by every send and cancel; a request whose number is no longer current is dropped. */
    private volatile int generation;

    @Override
    public void send(List<ChatGptMessages> messages) {
        JsonObject body = new JsonObject();
        JsonArray array = new JsonArray();
        for (ChatGptMessages message : messages) {
            JsonObject item = new JsonObject();
            item.addProperty("role", message.getRole());
            item.addProperty("content", message.getContent());
            array.add(item);
        }
        body.add("messages", array);
        body.addProperty("stream", true);
        // The id is taken before queuing. For example, two quick sends give ids 1 and 2, and
        // request 1 returns at once if the worker reaches it after the second send.
        final int id = ++generation;
        executor.execute(() -> request(id, body.toString()));
    }

    private void request(int id, String json) {
        if (id != generation) return;
        Request request = new Request.Builder()
                .url("https://" + ServerHost.getHost() + CHAT_PATH)
                .post(RequestBody.create(json, JSON))
                .build();
        Call call = httpClient.newCall(request);
        // The call is stored before the second check. A cancel that lands between them either sees
        // this call and cancels it, or has already raised generation and is caught on the next
        // line.
        currentCall = call;
        if (id != generation) return;
        StringBuilder text = new StringBuilder();
        try (Response response = call.execute()) {
            // A non-2xx answer or a missing body reports its HTTP code, and no state 0 is sent.
            if (!response.isSuccessful() || response.body() == null) {
                notifyError(id, response.code(), "HTTP " + response.code());
                return;
            }
            notifyReply(id, 0, "");
            BufferedReader reader = new BufferedReader(response.body().charStream());
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank separator lines and any other non-data lines are skipped.
                if (!line.startsWith("data:")) continue;
                // Drops "data:" and the space after it, so "data: [DONE]" becomes "[DONE]".
                String data = line.substring(5).trim();
                if ("[DONE]".equals(data)) break;
                String piece = readPiece(data);
                if (piece == null || piece.isEmpty()) continue;
                text.append(piece);
                // Each update carries the whole text so far. Pieces "Hel" and "lo" give 1/"Hel",
                // 1/"Hello", then 2/"Hello".
                notifyReply(id, 1, text.toString());
            }
            // State 2 is also sent when the stream closes without [DONE].
            notifyReply(id, 2, text.toString());
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "chat request failed: " + e.getMessage());
            notifyError(id, -1, String.valueOf(e.getMessage()));
        }
    }

    /** The content of one streamed piece, from choices[0].delta.content (or message.content). */
    private static String readPiece(String data) {
        JsonObject object = JsonParser.parseString(data).getAsJsonObject();
        JsonArray choices = object.getAsJsonArray("choices");
        if (choices == null || choices.size() == 0) return null;
        JsonObject choice = choices.get(0).getAsJsonObject();
        // Falls back to a whole "message" object. delta is null when neither member exists.
        JsonObject delta = choice.has("delta") ? choice.getAsJsonObject("delta") : choice.getAsJsonObject("message");
        if (delta == null) return null;
        JsonElement content = delta.get("content");
        // A JSON null content counts as no piece.
        return content == null || content.isJsonNull() ? null : content.getAsString();
    }

    private void notifyReply(int id, int state, String text) {
        Listener<Reply> listener = responseListener;
        // The listener is read once, so it cannot change between the check and the call. The id
        // check drops callbacks of superseded or cancelled requests.
        if (id == generation && listener != null) {
            listener.onResult(new Reply(state, text));
        }
    }

    private void notifyError(int id, int code, String message) {
        Listener<ErrorMsg> listener = errorListener;
        if (id == generation && listener != null) {
            listener.onResult(new ErrorMsg(TAG, code, message));
        }
    }

    @Override
    public void cancel() {
        // Raised before cancelling, so any callback the dying call still produces is already out
        // of date.
        generation++;
        Call call = currentCall;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void setResponseListener(Listener<Reply> listener) {
        this.responseListener = listener;
    }

    @Override
    public void setErrorListener(Listener<ErrorMsg> listener) {
        this.errorListener = listener;
    }
}
