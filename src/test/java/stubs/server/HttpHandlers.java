package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stand-in's plain HTTP services (the app's envelope is {"code":..,"message":..,"data":..},
 * code 0 for success):
 * <ul>
 * <li>GET /v1/config (ConfigManager): data holds this run's service values by name.</li>
 * <li>POST /v1/license/check, /v1/license/activate and /v1/license/switch (UserManager): the header "sign" must be
 * the hex HMAC-SHA256 of deviceId + time (from the JSON body, time within 5 minutes) keyed with
 * this run's ys_license_api_secret, else code 401. The licence always refuses: check answers
 * data {"state":"unactivated","call":false}, activate and switch answer code 40301.</li>
 * <li>GET /v1/license/devices?deviceId=.. (AuthDeviceViewModel): headers "time" and "sign" (hex
 * HMAC-SHA256 of deviceId + time keyed with ys_license_api_secret, else code 401); data {"devices":
 * [..]} lists each device that called the licence endpoints with a good sign: name (its deviceId),
 * mac, bid and pid from its last request, permanent false (no licence is ever granted).</li>
 * <li>GET /v1/usage/check?type=N (UsageChecker): headers "time" and "sign" (hex HMAC-SHA256 of
 * N + time keyed with this run's usage_pay_api_key, else code 401); unpaid, data {"type":N,
 * "paid":false,"remainingSeconds":0}; when a test has called setPaid(true), paid with 3600 s
 * less the seconds reported.</li>
 * <li>POST /v1/usage/report {"type":N,"seconds":S}: adds S to the seconds used, data {"usedSeconds":..}.</li>
 * <li>POST /translate?api-version=3.0&amp;from=..&amp;to=.. (Azure Translator, TranslateModelImpl's
 * client): Ocp-Apim-Subscription-Key must be one of this run's azure keys (else 401 {"error":
 * {"code":401000,..}}); body [{"Text":..}], answer [{"translations":[{"text":"[to] text","to":to}]}].</li>
 * <li>POST /v1/its (iFlytek ITS machine translation, the SparkChain ITS that OverseaTranslateModel
 * uses): signed URL as the speech services; payload.input_data.text (Base64) from parameter.its
 * from/to, answer payload.result.text = Base64 of {"from","to","trans_result":{"src","dst":"[to] src"}}.</li>
 * <li>GET /v1/chinamobile/token?productId=&amp;productKey=&amp;deviceNo= (ChinaMobileAiManager): data
 * {"accessToken": hex HMAC-SHA256 of productId + ":" + deviceNo keyed with productKey}; a missing
 * parameter gives code 400.</li>
 * <li>GET /v1/chinamobile/device?accessToken=&amp;deviceNo=: for a token it handed out to that device,
 * data {"productId","deviceNo","url": its device page on this server}, else code 401.</li>
 * <li>GET /sleep_music (IntentHelper), /h6/ (the DeepSeek H5 page when its link is on this server)
 * and /chinamobile/page (the device page): a plain HTML page naming the path and query asked for.</li>
 * </ul>
 */
final class HttpHandlers {

    private HttpHandlers() {
    }

    static void register(StandInServer server) {
        AtomicLong usedSeconds = new AtomicLong();
        Map<String, JsonObject> asked = Collections.synchronizedMap(new LinkedHashMap<>());
        Map<String, String[]> tokens = new ConcurrentHashMap<>();
        server.handle("/v1/config", (request, s) -> {
            JsonObject data = new JsonObject();
            for (Map.Entry<String, String> e : s.values().entrySet()) data.addProperty(e.getKey(), e.getValue());
            return StandInServer.json(200, StandInServer.envelope(0, "success", data));
        });
        server.handle("/v1/license/check", (request, s) -> {
            String refused = licenceSign(request, s, asked);
            if (refused != null) return StandInServer.json(200, StandInServer.envelope(401, refused, null));
            JsonObject data = new JsonObject();
            data.addProperty("state", "unactivated");
            data.addProperty("call", false);
            return StandInServer.json(200, StandInServer.envelope(0, "success", data));
        });
        for (String path : new String[]{"/v1/license/activate", "/v1/license/switch"}) {
            server.handle(path, (request, s) -> {
                String refused = licenceSign(request, s, asked);
                if (refused != null) return StandInServer.json(200, StandInServer.envelope(401, refused, null));
                return StandInServer.json(200, StandInServer.envelope(40301, "licence code refused", null));
            });
        }
        server.handle("/v1/license/devices", (request, s) -> {
            String deviceId = request.getRequestUrl().queryParameter("deviceId");
            String time = request.getHeader("time");
            if (deviceId == null || !freshAndSigned(deviceId + time, time, request.getHeader("sign"), s.values().get("ys_license_api_secret"))) {
                return StandInServer.json(200, StandInServer.envelope(401, "sign does not match", null));
            }
            JsonArray devices = new JsonArray();
            synchronized (asked) {
                asked.values().forEach(devices::add);
            }
            JsonObject data = new JsonObject();
            data.add("devices", devices);
            return StandInServer.json(200, StandInServer.envelope(0, "success", data));
        });
        server.handle("/v1/usage/check", (request, s) -> {
            String type = request.getRequestUrl().queryParameter("type");
            String time = request.getHeader("time");
            if (type == null || !freshAndSigned(type + time, time, request.getHeader("sign"), s.values().get("usage_pay_api_key"))) {
                return StandInServer.json(200, StandInServer.envelope(401, "sign does not match", null));
            }
            JsonObject data = new JsonObject();
            data.addProperty("type", type);
            data.addProperty("paid", s.isPaid());
            data.addProperty("remainingSeconds", s.isPaid() ? Math.max(0, 3600 - usedSeconds.get()) : 0);
            return StandInServer.json(200, StandInServer.envelope(0, "success", data));
        });
        server.handle("/v1/usage/report", (request, s) -> {
            JsonObject body = bodyObject(request);
            if (body == null || !body.has("seconds")) {
                return StandInServer.json(400, StandInServer.envelope(400, "seconds is required", null));
            }
            JsonObject data = new JsonObject();
            data.addProperty("usedSeconds", usedSeconds.addAndGet(body.get("seconds").getAsLong()));
            return StandInServer.json(200, StandInServer.envelope(0, "success", data));
        });
        server.handle("/translate", HttpHandlers::azureTranslate);
        server.handle("/v1/its", HttpHandlers::its);
        server.handle("/v1/chinamobile/token", (request, s) -> {
            HttpUrl url = request.getRequestUrl();
            String productId = url.queryParameter("productId");
            String productKey = url.queryParameter("productKey");
            String deviceNo = url.queryParameter("deviceNo");
            if (productId == null || productId.isEmpty() || productKey == null || productKey.isEmpty()
                    || deviceNo == null || deviceNo.isEmpty()) {
                return StandInServer.json(200, StandInServer.envelope(400, "productId, productKey and deviceNo are required", null));
            }
            String token = Signatures.hmacHex(productKey, productId + ":" + deviceNo);
            tokens.put(token, new String[]{productId, deviceNo});
            JsonObject data = new JsonObject();
            data.addProperty("accessToken", token);
            return StandInServer.json(200, StandInServer.envelope(0, "success", data));
        });
        server.handle("/v1/chinamobile/device", (request, s) -> {
            HttpUrl url = request.getRequestUrl();
            String[] device = tokens.get(String.valueOf(url.queryParameter("accessToken")));
            if (device == null || !device[1].equals(url.queryParameter("deviceNo"))) {
                return StandInServer.json(200, StandInServer.envelope(401, "access token not valid for this device", null));
            }
            JsonObject data = new JsonObject();
            data.addProperty("productId", device[0]);
            data.addProperty("deviceNo", device[1]);
            data.addProperty("url", HttpUrl.get(s.baseUrl()).newBuilder().addPathSegments("chinamobile/page")
                    .addQueryParameter("productId", device[0]).addQueryParameter("deviceNo", device[1]).build().toString());
            return StandInServer.json(200, StandInServer.envelope(0, "success", data));
        });
        for (String page : new String[]{"/sleep_music", "/h6/", "/chinamobile/page"}) {
            server.handle(page, (request, s) -> {
                HttpUrl url = request.getRequestUrl();
                String named = (url.encodedPath() + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery())).replace("&", "&amp;");
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<!DOCTYPE html>"
                        + "<html><head><title>" + named + "</title></head><body><p>Page " + named + "</p></body></html>");
            });
        }
    }

    /** Checks the licence request's sign; a signed request's device is kept for the device list. */
    private static String licenceSign(RecordedRequest request, StandInServer server, Map<String, JsonObject> asked) {
        JsonObject body = bodyObject(request);
        String deviceId = SpeechSockets.stringOr(body, "deviceId", null);
        String time = SpeechSockets.stringOr(body, "time", null);
        if (deviceId == null || !freshAndSigned(deviceId + time, time, request.getHeader("sign"),
                server.values().get("ys_license_api_secret"))) {
            return "sign does not match";
        }
        JsonObject device = new JsonObject();
        device.addProperty("name", deviceId);
        device.addProperty("mac", SpeechSockets.stringOr(body, "mac", ""));
        device.addProperty("bid", SpeechSockets.stringOr(body, "bid", ""));
        device.addProperty("pid", SpeechSockets.stringOr(body, "pid", ""));
        device.addProperty("permanent", false);
        asked.put(deviceId, device);
        return null;
    }

    /** time is epoch seconds within 5 minutes of now and sign the hex HMAC-SHA256 of data. */
    private static boolean freshAndSigned(String data, String time, String sign, String key) {
        try {
            if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) > Signatures.MAX_SKEW_MS / 1000) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        return sign != null && sign.equals(Signatures.hmacHex(key, data));
    }

    private static JsonObject bodyObject(RecordedRequest request) {
        try {
            JsonElement e = JsonParser.parseString(request.getBody().clone().readUtf8());
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static MockResponse azureError(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return StandInServer.json(status, body);
    }

    private static MockResponse azureTranslate(RecordedRequest request, StandInServer server) {
        if (!server.isValue("azure_api_key", request.getHeader("Ocp-Apim-Subscription-Key"))) {
            return azureError(401, 401000, "The request is not authorized because credentials are missing or invalid.");
        }
        List<String> targets = request.getRequestUrl().queryParameterValues("to");
        if (targets.isEmpty() || targets.get(0) == null || targets.get(0).isEmpty()) {
            return azureError(400, 400036, "The target language is not valid.");
        }
        JsonArray items;
        try {
            items = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonArray();
        } catch (RuntimeException e) {
            return azureError(400, 400074, "The body of the request is not valid JSON.");
        }
        JsonArray answer = new JsonArray();
        for (JsonElement item : items) {
            JsonObject o = item.getAsJsonObject();
            String text = o.has("Text") ? o.get("Text").getAsString() : SpeechSockets.stringOr(o, "text", "");
            JsonArray translations = new JsonArray();
            for (String to : targets) {
                JsonObject t = new JsonObject();
                t.addProperty("text", "[" + to + "] " + text);
                t.addProperty("to", to);
                translations.add(t);
            }
            JsonObject entry = new JsonObject();
            entry.add("translations", translations);
            answer.add(entry);
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer.toString());
    }

    private static MockResponse its(RecordedRequest request, StandInServer server) {
        String refused = Signatures.check(request, server);
        if (refused != null) {
            JsonObject body = new JsonObject();
            body.addProperty("message", refused);
            return StandInServer.json(401, body);
        }
        String sid = server.newId("its");
        JsonObject body = bodyObject(request);
        JsonObject header = body != null && body.has("header") ? body.getAsJsonObject("header") : null;
        if (!server.isValue("ifly_app_id", SpeechSockets.stringOr(header, "app_id", null))) {
            return itsReply(sid, 10313, "invalid app_id", null);
        }
        try {
            JsonObject its = body.getAsJsonObject("parameter").getAsJsonObject("its");
            String from = its.get("from").getAsString();
            String to = its.get("to").getAsString();
            String src = new String(Base64.getDecoder().decode(body.getAsJsonObject("payload")
                    .getAsJsonObject("input_data").get("text").getAsString()), StandardCharsets.UTF_8);
            JsonObject trans = new JsonObject();
            trans.addProperty("src", src);
            trans.addProperty("dst", "[" + to + "] " + src);
            JsonObject text = new JsonObject();
            text.addProperty("from", from);
            text.addProperty("to", to);
            text.add("trans_result", trans);
            JsonObject result = new JsonObject();
            result.addProperty("seq", "0");
            result.addProperty("status", "3");
            result.addProperty("text", SpeechSockets.b64(text.toString().getBytes(StandardCharsets.UTF_8)));
            JsonObject payload = new JsonObject();
            payload.add("result", result);
            return itsReply(sid, 0, "success", payload);
        } catch (RuntimeException e) {
            return itsReply(sid, 10163, "param validate error: parameter.its.from/to and payload.input_data.text are required", null);
        }
    }

    private static MockResponse itsReply(String sid, int code, String message, JsonObject payload) {
        JsonObject header = new JsonObject();
        header.addProperty("code", code);
        header.addProperty("message", message);
        header.addProperty("sid", sid);
        JsonObject reply = new JsonObject();
        reply.add("header", header);
        if (payload != null) reply.add("payload", payload);
        return StandInServer.json(200, reply);
    }
}
