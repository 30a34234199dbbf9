package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

/**
 * The stand-in's WebSocket services, written from the frames the module sends and the replies it
 * parses. Each upgrade first has its signed URL checked (401 with {"message":..} when it fails).
 * <ul>
 * <li>/v2/ist (AsrClient, RtasrApiModelImpl, FreeTalkModelImpl, AiChatCallModelImpl,
 * VoiceAssistantModelImpl2): the first frame carries common.app_id and business (language_name,
 * rate), every frame data.status and Base64 PCM in data.audio. The transcript is the length of the
 * audio received ("2.4 seconds of audio"): a partial result (sub_end false) for each further second,
 * a sentence end (sub_end true, ls false) at a pause (an all-zero frame) after speech, after which
 * the next sentence counts anew, and the final one (sub_end true, ls true) on status 2, then the socket closes. All-zero
 * frames count as no audio, and a result without audio has no text ("w" empty). A malformed frame gets
 * {"code":10160|10163|10313,"message":..,"sid":..} and the socket closes.</li>
 * <li>/v2/tts (TtsWebSocketClient): data.text (Base64 UTF-8) becomes 16-bit mono PCM at the rate in
 * business.auf, a tone whose length follows the text length and whose pitch its hash, sent as
 * data.audio chunks with status 1 and the last with status 2.</li>
 * <li>/v1/openapi/chat (SparkChatCallModel, SparkVoiceAssistant): binary JSON frames both ways.
 * Every 3 s of audio received (or on status 2, if audio came after the last answer) one utterance
 * is answered: payload.iat (the transcript), payload.nlp in three parts (status 0, 1, 2) quoting
 * it, then payload.tts audio made from that answer.</li>
 * </ul>
 */
final class SpeechSockets {

    /**
     * 6400 bytes is 3200 16-bit samples, which is 0.2 s at 16000 Hz.
     */
    private static final int TTS_CHUNK_BYTES = 6400;
    /**
     * Finds the digits after "rate=" anywhere in business.auf, so "audio/L16;rate=8000" gives
     * 8000.
     */
    private static final Pattern RATE = Pattern.compile("rate=(\\d+)");

    private SpeechSockets() {
    }

    static void register(StandInServer server) {
        // Each handler builds a new listener per upgrade request, so no counters or flags are
        // shared between connections.
        server.handle("/v2/ist", (request, s) -> upgrade(request, s, new IstSocket(s)));
        server.handle("/v2/tts", (request, s) -> upgrade(request, s, new TtsSocket(s)));
        server.handle("/v1/openapi/chat", (request, s) -> upgrade(request, s, new SparkSocket(s)));
    }

    private static MockResponse upgrade(okhttp3.mockwebserver.RecordedRequest request, StandInServer server,
                                        WebSocketListener listener) {
        // On refusal the JSON 401 replaces the upgrade, so the client never gets a socket.
        String refused = Signatures.check(request, server);
        if (refused != null) {
            JsonObject body = new JsonObject();
            body.addProperty("message", refused);
            return StandInServer.json(401, body);
        }
        return new MockResponse().withWebSocketUpgrade(listener);
    }

    static String transcript(long pcmBytes, int rate) {
        // Mono 16-bit audio takes 2 bytes per sample; a rate of zero or below is treated as 1 so
        // the division stays finite. For example, 76800 bytes at 16000 Hz gives 76800 / 32000 =
        // 2.4, which is "2.4 seconds of audio"; Locale.US keeps the decimal point a dot.
        double seconds = pcmBytes / (2.0 * Math.max(rate, 1));
        return String.format(Locale.US, "%.1f seconds of audio", seconds);
    }

    /** 16-bit little-endian mono PCM: 0.12 s per character (at least 0.3 s), tone pitch from the hash. */
    static byte[] speech(String text, int rate) {
        // Counting code points makes a surrogate pair one character. Ten characters at 16000 Hz
        // give 1.2 s, which is 19200 samples or 38400 bytes; one character gets the 0.3 s floor of
        // 4800 samples.
        int samples = (int) (rate * Math.max(0.3, 0.12 * text.codePointCount(0, text.length())));
        // floorMod keeps the offset in 0..439 even for a negative hash, so the pitch is 220 to 659
        // Hz and the same text always gets the same tone.
        double freq = 220 + Math.floorMod(text.hashCode(), 440);
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // The amplitude ramps linearly from 0 to full over the first 10 ms (160 samples at
            // 16000 Hz) and back down over the last 10 ms; sample 0 is silent.
            double fade = Math.min(1.0, Math.min(i, samples - i) / (rate * 0.01));
            short v = (short) (8000 * fade * Math.sin(2 * Math.PI * freq * i / rate));
            // The low byte comes first (little-endian); v >> 8 gives the high byte.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Gives the fallback when the object is null, the field is absent, or Gson cannot read the
     * value as an int and throws.
     */
    static int intOr(JsonObject o, String name, int fallback) {
        try {
            return o != null && o.has(name) ? o.get(name).getAsInt() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Only JSON primitives are read, so an object, an array or JSON null gives the fallback;
     * numbers and booleans come back as their text.
     */
    static String stringOr(JsonObject o, String name, String fallback) {
        return o != null && o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : fallback;
    }

    /** The iFlytek envelope {"code":..,"message":..,"sid":..} of a reply or an error. */
    static JsonObject envelope(int code, String message, String sid) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        reply.addProperty("sid", sid);
        return reply;
    }

    /** Speech recognition, /v2/ist. */
    static final class IstSocket extends WebSocketListener {
        private final StandInServer server;
        private final String sid;
        /**
         * Set once the first frame's app_id and business checks pass; rate and language are read
         * only from that frame.
         */
        private boolean started;
        private boolean done;
        private int rate = 16000;
        private String language = "";
        /**
         * Bytes of non-silent PCM in the current sentence; reset at each pause that ends a
         * sentence.
         */
        private long bytes;
        /**
         * Byte count at which the next partial result is due, always a whole number of seconds of
         * audio.
         */
        private long nextPartial;
        /**
         * Numbers every result sent on this socket, across sentences.
         */
        private int sn;

        IstSocket(StandInServer server) {
            this.server = server;
            this.sid = server.newId("ist");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // After a failure or the final result, further frames are ignored.
            if (done) return;
            JsonObject frame;
            try {
                frame = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                fail(ws, 10160, "msg must be a JSON object");
                return;
            }
            if (!started) {
                JsonObject common = frame.has("common") ? frame.getAsJsonObject("common") : null;
                JsonObject business = frame.has("business") ? frame.getAsJsonObject("business") : null;
                // The app_id must be the run's "ifly_app_id" value; an absent app_id is passed as
                // null.
                if (!server.isValue("ifly_app_id", stringOr(common, "app_id", null))) {
                    fail(ws, 10313, "invalid app_id");
                    return;
                }
                if (business == null || stringOr(business, "language_name", null) == null) {
                    fail(ws, 10163, "param validate error: business.language_name is required");
                    return;
                }
                rate = intOr(business, "rate", 16000);
                // Only the first comma-separated entry is used, so "en_us, zh_cn" gives "en_us".
                language = stringOr(business, "language_name", "").split(",")[0].trim();
                // 2 × rate bytes is one second of 16-bit audio (32000 bytes at 16000 Hz), so the
                // first partial comes after a second of speech.
                nextPartial = 2L * rate;
                started = true;
            }
            JsonObject data = frame.has("data") && frame.get("data").isJsonObject() ? frame.getAsJsonObject("data") : null;
            int status = intOr(data, "status", -1);
            String audio = stringOr(data, "audio", null);
            // Status must be 0, 1 or 2 and audio must be present; an empty audio string is allowed
            // and decodes to zero bytes.
            if (status < 0 || status > 2 || audio == null) {
                fail(ws, 10163, "param validate error: data.status and data.audio are required");
                return;
            }
            byte[] pcm;
            try {
                pcm = Base64.getDecoder().decode(audio);
            } catch (IllegalArgumentException e) {
                fail(ws, 10163, "param validate error: data.audio is not Base64");
                return;
            }
            // An empty frame is not a pause, so it neither ends a sentence nor adds bytes.
            boolean pause = pcm.length > 0 && silent(pcm);
            // A silent frame with status 2 falls through, so the final result is still sent; the
            // silence itself adds no bytes.
            if (status != 2 && pause) {
                // A pause (an all-zero frame) after speech ends the sentence (sub_end true, ls
                // false); the next speech starts a new one.
                if (bytes > 0) {
                    ws.send(result(true, false).toString());
                    bytes = 0;
                    // The new sentence's partials again start one second in.
                    nextPartial = 2L * rate;
                }
                return;
            }
            if (!pause) bytes += pcm.length;
            // Status 2 always sends the final result whatever the byte count; its text is empty if
            // nothing was spoken since the last pause.
            if (status == 2) {
                ws.send(result(true).toString());
                done = true;
                ws.close(1000, "finished");
            } else if (bytes >= nextPartial) {
                ws.send(result(false).toString());
                // Moves to the next whole second beyond the current count. At 16000 Hz, 40000
                // bytes give 40000 / 32000 = 1, plus 1, so 64000; a frame that jumps past several
                // seconds yields a single partial.
                nextPartial = (bytes / (2L * rate) + 1) * 2L * rate;
            }
        }

        /**
         * The caller never passes an empty array, which would count as silent here.
         */
        private static boolean silent(byte[] pcm) {
            for (byte x : pcm) {
                if (x != 0) return false;
            }
            return true;
        }

        /**
         * A final result has both sub_end and ls true; a partial has both false.
         */
        private JsonObject result(boolean last) {
            return result(last, last);
        }

        private JsonObject result(boolean subEnd, boolean last) {
            JsonObject cw = new JsonObject();
            cw.addProperty("w", bytes > 0 ? transcript(bytes, rate) : "");
            cw.addProperty("sc", 0);
            cw.addProperty("rl", "0");
            cw.addProperty("language", language);
            JsonArray cws = new JsonArray();
            cws.add(cw);
            JsonObject word = new JsonObject();
            word.addProperty("bg", 0);
            word.add("cw", cws);
            JsonArray ws = new JsonArray();
            ws.add(word);
            JsonObject result = new JsonObject();
            // Pre-incremented, so the first result is numbered 1.
            result.addProperty("sn", ++sn);
            result.addProperty("ls", last);
            result.addProperty("sub_end", subEnd);
            result.add("ws", ws);
            JsonObject data = new JsonObject();
            // Only the last result carries data.status 2; all others carry 1.
            data.addProperty("status", last ? 2 : 1);
            data.add("result", result);
            JsonObject reply = envelope(0, "success", sid);
            reply.add("data", data);
            return reply;
        }

        /**
         * Setting done makes any frame that arrives after the close request be dropped.
         */
        private void fail(WebSocket ws, int code, String message) {
            ws.send(envelope(code, message, sid).toString());
            done = true;
            ws.close(1000, message);
        }
    }

    /** Text to speech, /v2/tts. */
    static final class TtsSocket extends WebSocketListener {
        private final StandInServer server;
        private final String sid;

        TtsSocket(StandInServer server) {
            this.server = server;
            this.sid = server.newId("tts");
        }

        /**
         * No state is kept between frames: every valid frame produces a complete chunked stream,
         * and the socket stays open after a success.
         */
        @Override
        public void onMessage(WebSocket ws, String message) {
            JsonObject frame;
            try {
                frame = JsonParser.parseString(message).getAsJsonObject();
            } catch (RuntimeException e) {
                fail(ws, 10160, "msg must be a JSON object");
                return;
            }
            JsonObject common = frame.has("common") ? frame.getAsJsonObject("common") : null;
            JsonObject business = frame.has("business") ? frame.getAsJsonObject("business") : null;
            JsonObject data = frame.has("data") ? frame.getAsJsonObject("data") : null;
            if (!server.isValue("ifly_app_id", stringOr(common, "app_id", null))) {
                fail(ws, 10313, "invalid app_id");
                return;
            }
            // Only aue "raw" is accepted, which matches the unencoded PCM that speech produces.
            if (business == null || !"raw".equals(stringOr(business, "aue", null))) {
                fail(ws, 10163, "param validate error: business.aue must be raw");
                return;
            }
            String text;
            try {
                // A missing text field defaults to "", which decodes to nothing and fails the
                // empty check below.
                text = new String(Base64.getDecoder().decode(stringOr(data, "text", "")), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                fail(ws, 10163, "param validate error: data.text is not Base64");
                return;
            }
            if (text.isEmpty()) {
                fail(ws, 10163, "param validate error: data.text is empty");
                return;
            }
            Matcher m = RATE.matcher(stringOr(business, "auf", "rate=16000"));
            int rate = m.find() ? Integer.parseInt(m.group(1)) : 16000;
            byte[] pcm = speech(text, rate);
            // 38400 bytes give six chunks of 6400; one character at 16000 Hz gives 9600 bytes,
            // sent as 6400 then 3200. The chunk that reaches the end of the array gets status 2.
            for (int off = 0; off < pcm.length; off += TTS_CHUNK_BYTES) {
                int len = Math.min(TTS_CHUNK_BYTES, pcm.length - off);
                byte[] chunk = new byte[len];
                System.arraycopy(pcm, off, chunk, 0, len);
                JsonObject out = new JsonObject();
                out.addProperty("audio", b64(chunk));
                out.addProperty("status", off + len >= pcm.length ? 2 : 1);
                // Characters covered so far, in proportion to the bytes sent: ten characters and
                // 38400 bytes give 10 × 6400 / 38400 = 1 after the first chunk. Multiplying as
                // long keeps the product from overflowing, and length counts UTF-16 units, unlike
                // speech, which counts code points.
                out.addProperty("ced", String.valueOf((long) text.length() * (off + len) / pcm.length));
                JsonObject reply = envelope(0, "success", sid);
                reply.add("data", out);
                ws.send(reply.toString());
            }
        }

        /**
         * Unlike the other listeners, no done flag is set, so frames that arrive before the close
         * completes are still handled.
         */
        private void fail(WebSocket ws, int code, String message) {
            ws.send(envelope(code, message, sid).toString());
            ws.close(1000, message);
        }
    }

    /** Voice chat, /v1/openapi/chat. */
    static final class SparkSocket extends WebSocketListener {
        private final StandInServer server;
        private final String sid;
        /**
         * Updated from each frame's sample_rate, keeping the previous value when a frame has none.
         */
        private int rate = 16000;
        /**
         * Decoded bytes received since the last answer; silent frames count too, unlike in
         * recognition.
         */
        private long utteranceBytes;
        private boolean done;

        SparkSocket(StandInServer server) {
            this.server = server;
            this.sid = server.newId("sos");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            handle(ws, text);
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            // Binary frames are decoded as UTF-8 and treated exactly like text frames.
            handle(ws, bytes.utf8());
        }

        private void handle(WebSocket ws, String text) {
            if (done) return;
            JsonObject frame;
            try {
                frame = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                fail(ws, 10160, "msg must be a JSON object");
                return;
            }
            JsonObject header = frame.has("header") ? frame.getAsJsonObject("header") : null;
            // The app_id is checked on every frame, not only the first.
            if (!server.isValue("ifly_app_id", stringOr(header, "app_id", null))) {
                fail(ws, 10313, "invalid app_id");
                return;
            }
            JsonObject payload = frame.has("payload") ? frame.getAsJsonObject("payload") : null;
            JsonObject audio = payload != null && payload.has("audio") ? payload.getAsJsonObject("audio") : null;
            int status = intOr(header, "status", -1);
            if (audio == null || status < 0 || status > 2) {
                fail(ws, 10163, "param validate error: header.status and payload.audio are required");
                return;
            }
            rate = intOr(audio, "sample_rate", rate);
            try {
                // A missing audio string decodes as empty and adds nothing.
                utteranceBytes += Base64.getDecoder().decode(stringOr(audio, "audio", "")).length;
            } catch (IllegalArgumentException e) {
                fail(ws, 10163, "param validate error: payload.audio.audio is not Base64");
                return;
            }
            // 3 × 2 × rate bytes is three seconds, 96000 bytes at 16000 Hz; with 32000-byte frames
            // the third one triggers "3.0 seconds of audio". On status 2 any remainder is answered
            // before the socket closes.
            if (utteranceBytes > 0 && (status == 2 || utteranceBytes >= 3L * 2 * rate)) {
                answer(ws, transcript(utteranceBytes, rate));
                utteranceBytes = 0;
            }
            if (status == 2) {
                done = true;
                ws.close(1000, "finished");
            }
        }

        /**
         * Sends one iat frame, then three nlp frames, then the tts chunks, in that order; every
         * header carries status 1.
         */
        private void answer(WebSocket ws, String heard) {
            JsonObject iatText = new JsonObject();
            JsonObject cw = new JsonObject();
            cw.addProperty("w", heard);
            JsonArray cws = new JsonArray();
            cws.add(cw);
            JsonObject word = new JsonObject();
            word.add("cw", cws);
            JsonArray wsArr = new JsonArray();
            wsArr.add(word);
            JsonObject inner = new JsonObject();
            inner.add("ws", wsArr);
            inner.addProperty("ls", true);
            iatText.add("text", inner);
            send(ws, "iat", 2, iatText.toString().getBytes(StandardCharsets.UTF_8));

            String reply = "You said: \"" + heard + "\"";
            // The split uses UTF-16 indices at thirds: hearing "3.0 seconds of audio" gives a
            // 32-character reply, split at 10 and 21 into parts of 10, 11 and 11 characters.
            int a = reply.length() / 3;
            int b = 2 * reply.length() / 3;
            send(ws, "nlp", 0, reply.substring(0, a).getBytes(StandardCharsets.UTF_8));
            send(ws, "nlp", 1, reply.substring(a, b).getBytes(StandardCharsets.UTF_8));
            send(ws, "nlp", 2, reply.substring(b).getBytes(StandardCharsets.UTF_8));

            // The answer's audio uses the same tone rules and the same 6400-byte chunks as the
            // speech service, at the rate last reported by the client.
            byte[] pcm = speech(reply, rate);
            for (int off = 0; off < pcm.length; off += TTS_CHUNK_BYTES) {
                int len = Math.min(TTS_CHUNK_BYTES, pcm.length - off);
                byte[] chunk = new byte[len];
                System.arraycopy(pcm, off, chunk, 0, len);
                JsonObject tts = new JsonObject();
                tts.addProperty("encoding", "raw");
                tts.addProperty("sample_rate", rate);
                tts.addProperty("channels", 1);
                tts.addProperty("bit_depth", 16);
                tts.addProperty("status", off + len >= pcm.length ? 2 : 1);
                tts.addProperty("audio", b64(chunk));
                JsonObject p = new JsonObject();
                p.add("tts", tts);
                ws.send(ByteString.encodeUtf8(frame(0, "success", 1, p).toString()));
            }
        }

        /**
         * Wraps the Base64 of the text under payload.<kind> with its own status, separate from the
         * header status.
         */
        private void send(WebSocket ws, String kind, int status, byte[] text) {
            JsonObject part = new JsonObject();
            part.addProperty("status", status);
            part.addProperty("text", b64(text));
            JsonObject p = new JsonObject();
            p.add(kind, part);
            ws.send(ByteString.encodeUtf8(frame(0, "success", 1, p).toString()));
        }

        /**
         * A null payload leaves the key out entirely, which fail relies on.
         */
        private JsonObject frame(int code, String message, int status, JsonObject payload) {
            JsonObject header = new JsonObject();
            header.addProperty("code", code);
            header.addProperty("message", message);
            header.addProperty("sid", sid);
            header.addProperty("status", status);
            JsonObject o = new JsonObject();
            o.add("header", header);
            if (payload != null) o.add("payload", payload);
            return o;
        }

        private void fail(WebSocket ws, int code, String message) {
            // An error frame carries the code in its header, status 2 and no payload.
            ws.send(ByteString.encodeUtf8(frame(code, message, 2, null).toString()));
            done = true;
            ws.close(1000, message);
        }
    }
}
