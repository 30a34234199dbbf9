/*
 * Part of the iFlytek SparkChain SDK stand-in (see com.iflytek.sparkchain.core.SparkChain); the
 * real SDK is not served. Called members only.
 */
package com.iflytek.sparkchain.core.its;

import com.iflytek.sparkchain.core.SpeechApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Text translation: arun sends the text to the service's translation API on a worker thread. */
public class ITS {
    public static class TransResult {
        private final String src;
        private final String dst;

        TransResult(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }

        public String getSrc() { return src; }
        public String getDst() { return dst; }
    }

    public static class ITSResult {
        private final String sid;
        private final TransResult transResult;

        ITSResult(String sid, TransResult transResult) {
            this.sid = sid;
            this.transResult = transResult;
        }

        public String getSid() { return sid; }
        public int getStatus() { return 2; }
        public TransResult getTransResult() { return transResult; }
    }

    public static class ITSError extends SpeechApi.ApiError {
        ITSError(String sid, int code, String errMsg) {
            super(sid, code, errMsg);
        }
    }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final String from;
    private final String to;
    private volatile ITSCallbacks callbacks;

    /**
     * The TransType argument is ignored in this stub, so every engine goes through the one
     * SpeechApi.translate call, whereas the SDK uses the type to pick the translation engine.
     */
    public ITS(String from, String to, TransType type) {
        this.from = from;
        this.to = to;
    }

    public void registerCallbacks(ITSCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Starts an asynchronous translation; 0 when it was queued. */
    public int arun(final String text, final Object usrTag) {
        if (text == null) {
            return -1;
        }
        final ITSCallbacks cb = callbacks;
        WORKER.execute(() -> {
            try {
                String[] answer = SpeechApi.translate(from, to, text);
                if (cb != null) cb.onResult(new ITSResult(answer[0], new TransResult(text, answer[1])), usrTag);
            } catch (Exception e) {
                if (cb != null) cb.onError(new ITSError(null, SpeechApi.ERROR_NETWORK, String.valueOf(e.getMessage())), usrTag);
            }
        });
        return 0;
    }
}
