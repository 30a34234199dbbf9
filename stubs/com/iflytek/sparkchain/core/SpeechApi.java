/*
 * Part of the SparkChain SDK stand-in (see SparkChain): the client of the speech service's API
 * that ASR, RTASR and ITS share. Streams PCM to wss://HOST/v2/ist (first frame with common.app_id
 * and business parameters, then data.status/data.audio frames) and reads its results; posts text
 * to https://HOST/v1/its. URLs are signed with HMAC-SHA256 over "host date request-line".
 */
package com.iflytek.sparkchain.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class SpeechApi {
    public static final int ERROR_NOT_INITIALIZED = 18000;
    public static final int ERROR_NETWORK = 18301;

    private static OkHttpClient client;

    private SpeechApi() {
    }

    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        }
        return client;
    }

    /** Signed https URL for the path on the configured host. */
    static String signedUrl(String path, String method) throws Exception {
        SparkChain sc = SparkChain.getInst();
        String https = "https://" + sc.getHost() + path;
        URL url = new URL(https);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String text = "host: " + url.getHost() + "\ndate: " + date + "\n" + method + " " + url.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sc.getApiSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        String auth = String.format("api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"%s\"",
                sc.getApiKey(), signature);
        return HttpUrl.parse(https).newBuilder()
                .addQueryParameter("authorization", Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))
                .addQueryParameter("date", date)
                .addQueryParameter("host", url.getHost())
                .build().toString();
    }

    /** An error the SDK reports (ASR.ASRError, RTASR.RtAsrError and ITS.ITSError are this). */
    public static class ApiError {
        private final String sid;
        private final int code;

        /**
         * errMsg is dropped here, so an error in this stub carries only its sid and code; the
         * SDK's ASRError also gives its message through getErrMsg, which this stub does not have.
         */
        protected ApiError(String sid, int code, String errMsg) {
            this.sid = sid;
            this.code = code;
        }

        public String getSid() { return sid; }
        public int getCode() { return code; }
    }

    /** Receives the results of one recognition stream. */
    public interface StreamListener {
        /** text of the result so far, final when the sentence (or the stream) ended. */
        void onText(String sid, String text, boolean sentenceEnd, boolean last, String raw);

        void onError(String sid, int code, String message);
    }

    /** One recognition stream over /v2/ist. */
    public static final class Stream {
        private final JsonObject business;
        private final StreamListener listener;
        private WebSocket socket;
        private boolean firstSent;
        private volatile boolean closed;

        public Stream(JsonObject business, StreamListener listener) {
            this.business = business;
            this.listener = listener;
        }

        /** Opens the socket; 0 on success. */
        public synchronized int open() {
            if (!SparkChain.getInst().isInitialized()) {
                return ERROR_NOT_INITIALIZED;
            }
            String url;
            try {
                url = signedUrl("/v2/ist", "GET").replace("https://", "wss://");
            } catch (Exception e) {
                return ERROR_NOT_INITIALIZED;
            }
            socket = client().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    handle(text);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    if (!closed) {
                        closed = true;
                        listener.onError(null, ERROR_NETWORK, String.valueOf(t.getMessage()));
                    }
                }
            });
            return 0;
        }

        public synchronized void write(byte[] audio, int status) {
            if (socket == null || closed) {
                return;
            }
            JsonObject frame = new JsonObject();
            int st = status;
            if (!firstSent) {
                JsonObject common = new JsonObject();
                common.addProperty("app_id", SparkChain.getInst().getAppId());
                frame.add("common", common);
                frame.add("business", business);
                firstSent = true;
                if (st != 2) {
                    st = 0;
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("status", st);
            data.addProperty("audio", Base64.getEncoder().encodeToString(audio == null ? new byte[0] : audio));
            frame.add("data", data);
            socket.send(frame.toString());
        }

        public void finish() {
            write(new byte[0], 2);
        }

        public synchronized void cancel() {
            closed = true;
            if (socket != null) {
                socket.cancel();
            }
        }

        private void handle(String text) {
            try {
                JsonObject reply = JsonParser.parseString(text).getAsJsonObject();
                int code = reply.get("code").getAsInt();
                String sid = reply.has("sid") ? reply.get("sid").getAsString() : null;
                if (code != 0) {
                    closed = true;
                    listener.onError(sid, code, reply.has("message") ? reply.get("message").getAsString() : "");
                    return;
                }
                if (!reply.has("data")) {
                    return;
                }
                JsonObject data = reply.getAsJsonObject("data");
                JsonObject result = data.getAsJsonObject("result");
                StringBuilder sb = new StringBuilder();
                if (result.has("ws")) {
                    for (JsonElement w : result.getAsJsonArray("ws")) {
                        JsonArray cws = w.getAsJsonObject().getAsJsonArray("cw");
                        if (cws != null && cws.size() > 0) {
                            sb.append(cws.get(0).getAsJsonObject().get("w").getAsString());
                        }
                    }
                }
                boolean last = data.has("status") && data.get("status").getAsInt() == 2;
                boolean sentenceEnd = last || (result.has("sub_end") && result.get("sub_end").getAsBoolean());
                listener.onText(sid, sb.toString(), sentenceEnd, last, data.toString());
                if (last) {
                    closed = true;
                }
            } catch (RuntimeException e) {
                listener.onError(null, ERROR_NETWORK, "bad reply: " + e.getMessage());
            }
        }
    }

    public static Stream stream(JsonObject business, StreamListener listener) {
        return new Stream(business, listener);
    }

    /** Translates text with /v1/its; returns {sid, dst} or throws with the service's message. */
    public static String[] translate(String from, String to, String text) throws Exception {
        if (!SparkChain.getInst().isInitialized()) {
            throw new IllegalStateException("SparkChain not initialized");
        }
        JsonObject header = new JsonObject();
        header.addProperty("app_id", SparkChain.getInst().getAppId());
        header.addProperty("status", 3);
        JsonObject its = new JsonObject();
        its.addProperty("from", from);
        its.addProperty("to", to);
        its.addProperty("result", new JsonObject().toString());
        JsonObject parameter = new JsonObject();
        parameter.add("its", its);
        JsonObject input = new JsonObject();
        input.addProperty("encoding", "utf8");
        input.addProperty("status", 3);
        input.addProperty("text", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        JsonObject payload = new JsonObject();
        payload.add("input_data", input);
        JsonObject body = new JsonObject();
        body.add("header", header);
        body.add("parameter", parameter);
        body.add("payload", payload);
        Request request = new Request.Builder().url(signedUrl("/v1/its", "POST"))
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response response = client().newCall(request).execute()) {
            String answer = response.body() == null ? "" : response.body().string();
            JsonObject reply = JsonParser.parseString(answer).getAsJsonObject();
            if (!reply.has("header")) {
                throw new IllegalStateException(reply.has("message") ? reply.get("message").getAsString() : "HTTP " + response.code());
            }
            JsonObject h = reply.getAsJsonObject("header");
            String sid = h.has("sid") ? h.get("sid").getAsString() : null;
            if (h.get("code").getAsInt() != 0) {
                throw new IllegalStateException(h.get("code").getAsInt() + " " + h.get("message").getAsString());
            }
            String resultText = new String(Base64.getDecoder().decode(reply.getAsJsonObject("payload")
                    .getAsJsonObject("result").get("text").getAsString()), StandardCharsets.UTF_8);
            JsonObject trans = JsonParser.parseString(resultText).getAsJsonObject().getAsJsonObject("trans_result");
            return new String[]{sid, trans.get("dst").getAsString()};
        }
    }
}
