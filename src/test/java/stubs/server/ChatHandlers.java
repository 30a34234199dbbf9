package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The stand-in's AI services for the chat screens, added to a running StandInServer with
 * register(server) through its handle(path, handler) hook. Answers are computed from the request:
 * <ul>
 * <li>POST /v1/chat/completions (LlmClientImpl): {"messages":[..],"stream":true}; the answer quotes
 * the last user message ("You asked: \"..\". ..."), streamed as "data: {choices:[{delta:{content}}]}"
 * lines in three pieces, then "data: [DONE]".</li>
 * <li>POST /v1/images/generations (AiDrawClient): {"prompt":..}; a 64x64 PNG of one colour taken
 * from the prompt's hash, answered as {"data":[{"b64_json":..}]}.</li>
 * <li>POST /v1/image/understanding (ImageUnderstandingClient): {"image": Base64, "messages":[..]};
 * the answer names the picture's size and a checksum of its bytes and quotes the last question,
 * in the app's envelope {"code":0,"data":{"answer":..}}; no image gives code 400.</li>
 * </ul>
 */
public final class ChatHandlers {

    private ChatHandlers() {
    }

    public static void register(StandInServer server) {
        server.handle("/v1/chat/completions", (request, s) -> chat(request));
        server.handle("/v1/images/generations", (request, s) -> draw(request));
        server.handle("/v1/image/understanding", (request, s) -> understand(request));
    }

    private static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
    }

    static String lastUserMessage(JsonObject body) {
        JsonArray messages = body.getAsJsonArray("messages");
        String last = "";
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            if ("user".equals(m.get("role").getAsString())) last = m.get("content").getAsString();
        }
        return last;
    }

    /** The chat stand-in's answer to a question. */
    public static String chatAnswer(String question) {
        return "You asked: \"" + question + "\". This is the stand-in's answer.";
    }

    private static MockResponse chat(RecordedRequest request) {
        String answer = chatAnswer(lastUserMessage(body(request)));
        int third = Math.max(1, answer.length() / 3);
        StringBuilder sse = new StringBuilder();
        for (int start = 0; start < answer.length(); start += third) {
            JsonObject delta = new JsonObject();
            delta.addProperty("content", answer.substring(start, Math.min(answer.length(), start + third)));
            JsonObject choice = new JsonObject();
            choice.add("delta", delta);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject chunk = new JsonObject();
            chunk.add("choices", choices);
            sse.append("data: ").append(chunk).append("\n\n");
        }
        sse.append("data: [DONE]\n\n");
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", "text/event-stream; charset=utf-8").setBody(sse.toString());
    }

    /** The colour (0xRRGGBB) the drawing stand-in paints a prompt with. */
    public static int colourOf(String prompt) {
        return prompt.hashCode() & 0xFFFFFF;
    }

    private static MockResponse draw(RecordedRequest request) {
        String prompt = body(request).get("prompt").getAsString();
        JsonObject image = new JsonObject();
        image.addProperty("b64_json", Base64.getEncoder().encodeToString(png(64, 64, colourOf(prompt))));
        JsonArray data = new JsonArray();
        data.add(image);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return StandInServer.json(200, answer);
    }

    /** The image stand-in's answer: the PNG's size, a checksum of its bytes, and the question. */
    public static String imageAnswer(byte[] image, String question) {
        CRC32 crc = new CRC32();
        crc.update(image);
        String size = "unknown size";
        if (image.length >= 24 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
            ByteBuffer b = ByteBuffer.wrap(image);
            size = b.getInt(16) + "x" + b.getInt(20);
        }
        return String.format(Locale.US, "Picture %s (%08x): about \"%s\"", size, crc.getValue(), question);
    }

    private static MockResponse understand(RecordedRequest request) {
        JsonObject body = body(request);
        if (!body.has("image") || body.get("image").getAsString().isEmpty()) {
            return StandInServer.json(200, StandInServer.envelope(400, "image is required", null));
        }
        byte[] image = Base64.getDecoder().decode(body.get("image").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("answer", imageAnswer(image, lastUserMessage(body)));
        return StandInServer.json(200, StandInServer.envelope(0, "success", data));
    }

    /** A PNG of width x height pixels, all of colour 0xRRGGBB. */
    public static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write((rgb >> 16) & 0xFF);
                raw.write((rgb >> 8) & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            idat.write(buf, 0, n);
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
