/*
 * Part of the iFlytek SparkChain SDK stand-in (see com.iflytek.sparkchain.core.SparkChain); the
 * real SDK is not served. Called members only.
 */
package com.iflytek.sparkchain.core.asr;

import com.google.gson.JsonObject;
import com.iflytek.sparkchain.core.SpeechApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Dictation: audio written between start and stop goes to the speech service; each result comes
 * back through AsrCallbacks (status 0 for the first result, 1 while the text grows, 2 for the last).
 * A result's transcriptions are the session's sentences finished so far, one each, its words the
 * segments, tagged with the language heard in the sentence.
 */
public class ASR {
    public static class ASRResult {
        private final String sid;
        private final String text;
        private final int status;
        private final List<Transcription> transcriptions;

        ASRResult(String sid, String text, int status, List<Transcription> transcriptions) {
            this.sid = sid;
            this.text = text;
            this.status = status;
            this.transcriptions = transcriptions;
        }

        public String getSid() { return sid; }
        public String getBestMatchText() { return text; }
        public int getStatus() { return status; }
        public int getBegin() { return 0; }
        public int getEnd() { return 0; }

        public List<Transcription> getTranscriptions() { return transcriptions; }
    }

    public static class ASRError extends SpeechApi.ApiError {
        ASRError(String sid, int code, String errMsg) {
            super(sid, code, errMsg);
        }
    }

    private final String language;
    private final String domain;
    private final String accent;
    private String dwa;
    private int vgap;
    private int vadEos;
    private AsrCallbacks callbacks;
    private SpeechApi.Stream stream;

    public ASR(String language, String domain, String accent) {
        this.language = language;
        this.domain = domain;
        this.accent = accent;
    }

    public void registerCallbacks(AsrCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dwa(String dwa) { this.dwa = dwa; }
    public void vgap(int vgap) { this.vgap = vgap; }
    public void vadEos(int vadEos) { this.vadEos = vadEos; }

    /** Opens a session; 0 on success. */
    public int start(AudioAttributes attributes, final Object usrTag) {
        JsonObject business = new JsonObject();
        business.addProperty("language", language);
        business.addProperty("domain", domain);
        business.addProperty("accent", accent);
        business.addProperty("language_name", language);
        business.addProperty("rate", String.valueOf(attributes == null ? 16000 : attributes.getSampleRate()));
        if (dwa != null) business.addProperty("dwa", dwa);
        if (vadEos > 0) business.addProperty("eos", vadEos);
        final List<Transcription> sentences = new ArrayList<>();
        stream = SpeechApi.stream(business, new SpeechApi.StreamListener() {
            private boolean first = true;

            @Override
            public void onText(String sid, String text, boolean sentenceEnd, boolean last, String raw) {
                AsrCallbacks cb = callbacks;
                // Status as the SDK reports it: 0 first result, 1 following ones, 2 the last.
                int status = last ? 2 : (first ? 0 : 1);
                first = false;
                if (sentenceEnd && !text.isEmpty()) {
                    List<Segment> words = new ArrayList<>();
                    for (String word : text.split("(?<= )")) {
                        words.add(new Segment(word, languageHeard(text)));
                    }
                    sentences.add(new Transcription(words));
                }
                if (cb != null) cb.onResult(new ASRResult(sid, text, status, new ArrayList<>(sentences)), usrTag);
            }

            @Override
            public void onError(String sid, int code, String message) {
                AsrCallbacks cb = callbacks;
                if (cb != null) cb.onError(new ASRError(sid, code, message), usrTag);
            }
        });
        return stream.open();
    }

    /** The language heard in the text: "en" for Latin letters (the service's transcripts), else "". */
    static String languageHeard(String text) {
        return text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN) ? "en" : "";
    }

    public int write(byte[] data) {
        SpeechApi.Stream s = stream;
        if (s == null) return -1;
        s.write(data, 1);
        return 0;
    }

    /** Ends the session: immediate drops the pending result, else the last result is awaited. */
    public int stop(boolean immediate) {
        SpeechApi.Stream s = stream;
        stream = null;
        if (s == null) return -1;
        if (immediate) s.cancel(); else s.finish();
        return 0;
    }
}
