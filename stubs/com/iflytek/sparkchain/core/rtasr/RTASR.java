/*
 * Part of the iFlytek SparkChain SDK stand-in (see com.iflytek.sparkchain.core.SparkChain); the
 * real SDK is not served. Called members only.
 */
package com.iflytek.sparkchain.core.rtasr;

import com.google.gson.JsonObject;
import com.iflytek.sparkchain.core.SpeechApi;
import com.iflytek.sparkchain.core.asr.RegionType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Real-time transcription (and translation): audio written between start and stop streams to the
 * speech service; results come back through RTASRCallbacks with status 1 (sentence growing) or 2
 * (sentence finished). When a target language is set, finished sentences are translated through
 * the service's translation API and carry the translation (trans status 2).
 */
public class RTASR {
    public static class TransResult {
        private final String src;
        private final String dst;
        private final int status;

        TransResult(String src, String dst, int status) {
            this.src = src;
            this.dst = dst;
            this.status = status;
        }

        public String getSrc() { return src; }
        public String getDst() { return dst; }
        public int getStatus() { return status; }
    }

    public static class RtAsrResult {
        private final String sid;
        private final String data;
        private final int status;
        private final String rawResult;
        private final TransResult transResult;

        RtAsrResult(String sid, String data, int status, String rawResult, TransResult transResult) {
            this.sid = sid;
            this.data = data;
            this.status = status;
            this.rawResult = rawResult;
            this.transResult = transResult;
        }

        public String getSid() { return sid; }
        public String getData() { return data; }
        public int getStatus() { return status; }
        public String getRawResult() { return rawResult; }
        /**
         * Begin and end are fixed at 0 in this stub, whereas the SDK reports the time span of the
         * recognised text.
         */
        public int getBegin() { return 0; }
        public int getEnd() { return 0; }
        public TransResult getTransResult() { return transResult; }
    }

    public static class RtAsrError extends SpeechApi.ApiError {
        RtAsrError(String sid, int code, String errMsg) {
            super(sid, code, errMsg);
        }
    }

    private final Map<String, String> params = new LinkedHashMap<>();
    private final ExecutorService translator = Executors.newSingleThreadExecutor();
    private RTASRCallbacks callbacks;
    private SpeechApi.Stream stream;
    private String lang = "cn";
    private String targetLang;

    public RTASR(String apiKey) {
        this(apiKey, RegionType.CN_TYPE);
    }

    /**
     * Neither the API key nor the region is used in this stub, whereas the SDK's constructor takes
     * them to authorize with the service for that region.
     */
    public RTASR(String apiKey, RegionType region) {
    }

    public void registerCallbacks(RTASRCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void lang(String lang) { this.lang = lang; params.put("lang", lang); }
    public void transType(String type) { params.put("transType", type); }
    public void transStrategy(int strategy) { params.put("transStrategy", String.valueOf(strategy)); }
    public void targetLang(String targetLang) { this.targetLang = targetLang; }
    public void vadMdn(int mdn) { params.put("vadMdn", String.valueOf(mdn)); }
    public void roleType(int roleType) { params.put("roleType", String.valueOf(roleType)); }
    public void OstAccent(String accent) { params.put("accent", accent); }
    public void OstDomain(String domain) { params.put("domain", domain); }
    public void OstDwa(String dwa) { params.put("dwa", dwa); }
    public void OstSpkdia(int spkdia) { params.put("spkdia", String.valueOf(spkdia)); }
    public void OstEncoding(String encoding) { params.put("encoding", encoding); }
    public void OstLanguageType(int type) { params.put("language_type", String.valueOf(type)); }

    public void setParams(String key, String value) {
        params.put(key, value);
        if ("lang".equals(key) || "recognized_language".equals(key)) {
            lang = value;
        }
    }

    /** Opens a session; 0 on success. */
    public int start(final Object usrTag) {
        JsonObject business = new JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) {
            business.addProperty(e.getKey(), e.getValue());
        }
        business.addProperty("language_name", lang == null || lang.isEmpty() ? "cn" : lang);
        business.addProperty("rate", "16000");
        final String to = targetLang;
        final String from = lang;
        stream = SpeechApi.stream(business, new SpeechApi.StreamListener() {
            @Override
            public void onText(String sid, String text, boolean sentenceEnd, boolean last, String raw) {
                RTASRCallbacks cb = callbacks;
                if (cb == null) return;
                int status = sentenceEnd ? 2 : 1;
                if (!sentenceEnd || to == null || to.isEmpty()) {
                    cb.onResult(new RtAsrResult(sid, text, status, raw, new TransResult(text, "", 0)), usrTag);
                    return;
                }
                translator.execute(() -> {
                    String dst = "";
                    int transStatus = 2;
                    try {
                        dst = SpeechApi.translate(from, to, text)[1];
                    } catch (Exception e) {
                        transStatus = 0;
                    }
                    cb.onResult(new RtAsrResult(sid, text, status, raw, new TransResult(text, dst, transStatus)), usrTag);
                });
            }

            @Override
            public void onError(String sid, int code, String message) {
                RTASRCallbacks cb = callbacks;
                if (cb != null) cb.onError(new RtAsrError(sid, code, message), usrTag);
            }
        });
        int ret = stream.open();
        if (ret == 0 && callbacks != null) {
            callbacks.onBeginOfSpeech();
        }
        return ret;
    }

    public int write(byte[] data) {
        SpeechApi.Stream s = stream;
        if (s == null) return -1;
        s.write(data, 1);
        return 0;
    }

    /** Ends the session; the last result still arrives. */
    public int stop() {
        SpeechApi.Stream s = stream;
        stream = null;
        if (s == null) return -1;
        s.finish();
        if (callbacks != null) {
            callbacks.onEndOfSpeech();
        }
        return 0;
    }
}
