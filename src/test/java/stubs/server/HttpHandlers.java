package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stand-in's plain HTTP services (the app's envelope is {"code":..,"message":..,"data":..},
 * code 0 for success):
 * <ul>
 * <li>GET /v1/config (ConfigManager): data holds this run's service values by name.</li>
 * <li>/v1/license/check (licence/activation): always refuses, code 40301, data {"activated":
 * false,"status":"unactivated"}.</li>
 * <li>/v1/usage/check?type=N (usage/billing): unpaid, data {"type":N,"paid":false,
 * "remainingSeconds":0}; when a test has called setPaid(true), paid with 3600 s left.</li>
 * <li>POST /v1/usage/report {"type":N,"seconds":S}: adds S to the seconds used, data {"usedSeconds":..}.</li>
 * <li>POST /translate?api-version=3.0&amp;from=..&amp;to=.. (Azure Translator, TranslateModelImpl's
 * client): Ocp-Apim-Subscription-Key must be one of this run's azure keys (else 401 {"error":
 * {"code":401000,..}}); body [{"Text":..}], answer [{"translations":[{"text":"[to] text","to":to}]}].</li>
 * <li>POST /v1/its (iFlytek ITS machine translation, the SparkChain ITS that OverseaTranslateModel
 * uses): signed URL as the speech services; payload.input_data.text (Base64) from parameter.its
 * from/to, answer payload.result.text = Base64 of {"from","to","trans_result":{"src","dst":"[to] src"}}.</li>
 * </ul>
 */
final class HttpHandlers {

    private HttpHandlers() {
    }

    static void register(StandInServer server) {
        AtomicLong usedSeconds = new AtomicLong();
        server.handle("/v1/config", (request, s) -> {
            JsonObject data = new JsonObject();
            for (Map.Entry<String, String> e : s.values().entrySet()) data.addProperty(e.getKey(), e.getValue());
            return StandInServer.json(200, StandInServer.envelope(0, "success", data));
        });
        server.handle("/v1/license/check", (request, s) -> {
            JsonObject data = new JsonObject();
            data.addProperty("activated", false);
            data.addProperty("status", "unactivated");
            return StandInServer.json(200, StandInServer.envelope(40301, "device not activated", data));
        });
        server.handle("/v1/usage/check", (request, s) -> {
            JsonObject body = bodyObject(request);
            String type = request.getRequestUrl().queryParameter("type");
            JsonObject data = new JsonObject();
            data.addProperty("type", type != null ? type : SpeechSockets.stringOr(body, "type", ""));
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
