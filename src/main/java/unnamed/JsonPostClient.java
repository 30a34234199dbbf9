package unnamed;

import com.google.gson.JsonObject;
import com.selviro.ai.data.ErrorMsg;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shared by the chat area's JSON clients (AiDrawClient, ImageUnderstandingClient): POSTs a JSON
 * body to https://HOST + path (HOST from ServerHost). One request runs at a time; cancel drops it,
 * and a dropped request reports nothing. A failed call is error -1, an answer without a body is
 * its HTTP code, and an answer the handler cannot read is -2, each under the client's tag.
 */
public abstract class JsonPostClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Reads an answer that has a body; reports through the request's callback itself. */
    protected interface AnswerHandler {
        void handle(Response response) throws IOException;
    }

    private final String tag;
    private final OkHttpClient httpClient;
    private Call call;

    protected JsonPostClient(String tag, int readTimeoutSeconds) {
        this.tag = tag;
        httpClient = new OkHttpClient.Builder()
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    protected synchronized void post(String path, JsonObject body, Consumer<ErrorMsg> onError, AnswerHandler handler) {
        cancel();
        Request request = new Request.Builder()
                .url("https://" + ServerHost.getHost() + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        Call current = httpClient.newCall(request);
        call = current;
        current.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (c.isCanceled()) return;
                onError.accept(new ErrorMsg(tag, -1, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (Response r = response) {
                    if (c.isCanceled()) return;
                    if (r.body() == null) {
                        onError.accept(httpError(r));
                        return;
                    }
                    handler.handle(r);
                } catch (IOException | RuntimeException e) {
                    onError.accept(new ErrorMsg(tag, -2, String.valueOf(e.getMessage())));
                }
            }
        });
    }

    protected ErrorMsg httpError(Response r) {
        return new ErrorMsg(tag, r.code(), "HTTP " + r.code());
    }

    public synchronized void cancel() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
}
