/*
 * Streams text as raw PCM audio from the cloud speech SDK to registered listeners, one request at
 * a time. enqueue queues requests and play starts one directly. playNext and startPlayback accept
 * a request only while playing is clear, and they set it before posting work to the single-thread
 * executor. That task builds a synthesizer whose events forward audio chunks. Its completed or
 * canceled event calls finishPlayback, which closes everything, clears playing and pulls the next
 * request.
 */
package unnamed;

import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.util.EventHandler;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.TTSRequest;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TtsModelImpl implements TtsModel {

    public final String TAG = "TTSModelImplMs";

    /**
     * One worker thread, so queue changes, synthesizer setup, stop and the delayed cleanup in
     * finishPlayback run one after another in submission order.
     */
    public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * Pending requests in arrival order, kept in a plain LinkedList that is filled on the worker
     * thread and drained by playNext.
     */
    public final Queue<TTSRequest> queue = new LinkedList<>();
    /**
     * Copy-on-write set: the notify loops iterate a snapshot, so a listener may be added or
     * removed during a callback without breaking the loop, and adding one listener twice keeps a
     * single entry.
     */
    public final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * The synthesizer of the request in progress, set once synthesis is built and nulled after it
     * is closed; stop uses it to detach the handlers and close it.
     */
    public SpeechSynthesizer synthesizer;
    /**
     * The config of the request in progress, published together with synthesizer so stop can
     * close it as well.
     */
    private SpeechConfig activeConfig;
    /**
     * True from the moment startPlayback accepts a request until finishPlayback, an error path or
     * stop clears it; it is volatile so isPlaying sees the latest value from any thread.
     */
    public volatile boolean playing = false;

    // 事件处理器引用，用于移除监听器
    public EventHandler<SpeechSynthesisEventArgs> startHandler;
    public EventHandler<SpeechSynthesisEventArgs> synthesizingHandler;
    public EventHandler<SpeechSynthesisEventArgs> completedHandler;
    public EventHandler<SpeechSynthesisEventArgs> canceledHandler;

    public TtsModelImpl() {

    }

    @Override
    public void stop() {
        if (executor == null || executor.isShutdown()) {
            return;  // executor 已经被释放，无需处理
        }
        // Runs on the worker thread after any task already posted there, and does nothing if no
        // synthesizer is active; the end notice it sends carries the class TAG, not the request's
        // tag.
        executor.execute(() -> {
            if (synthesizer != null) {
                Logger.i(TAG, "stopTTS");
                try {
                    // 设置播放状态为false，最后一次触发播放结束
                    playing = false;
                    queue.clear();
                    notifyPlayEnd(TAG);

                    // 移除所有事件监听器
                    synthesizer.SynthesisStarted.removeEventListener(startHandler);
                    synthesizer.Synthesizing.removeEventListener(synthesizingHandler);
                    synthesizer.SynthesisCompleted.removeEventListener(completedHandler);
                    synthesizer.SynthesisCanceled.removeEventListener(canceledHandler);

                    // 关闭并清理资源
                    synthesizer.close();
                    synthesizer = null;
                    if (activeConfig != null) {
                        activeConfig.close();
                        activeConfig = null;
                    }

                } catch (Exception e) {
                    Logger.e(TAG, "Error stopping synthesizer: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void play(TTSRequest request) {
        // Skips the queue: if something is already playing, or the text or voice is empty,
        // startPlayback logs and drops the request.
        if (request != null) {
            startPlayback(request.getTag(), request.getText(), request.getSpokenMan(), request.getSpeed());
        }
    }

    @Override
    public synchronized void enqueue(TTSRequest request) {
        if (request == null) {
            return;
        }
        // Queued on the worker thread after any earlier enqueue; playNext starts it only if
        // nothing is playing, otherwise it waits until a finish or error path calls playNext
        // again.
        executor.execute(() -> {
            queue.add(request);
            playNext();
        });
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void release() {
        // stop only posts its teardown task, and shutdown still runs tasks already submitted,
        // including that one, while refusing new ones.
        stop();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        queue.clear();
        listeners.clear();
    }


    private synchronized void playNext() {
        // Starts at most one request per call; every finish or failure path calls this again,
        // which drains the queue one item at a time.
        if (!playing && !queue.isEmpty()) {
            TTSRequest request = queue.poll();
            if (request != null) {
                startPlayback(request.getTag(), request.getText(), request.getSpokenMan(), request.getSpeed());
            }
        } else {
            Logger.d(TAG, "isTts: " + playing + ", queueEmpty: " + queue.isEmpty());
        }
    }

    private synchronized void startPlayback(String tag, String text, String spokenMan, int speed) {
        // Rejects the call while another request is active or when there is no text; playing is
        // left unchanged and no listener is told.
        if (playing || TextUtils.isEmpty(text)) {
            Logger.e(TAG, "isTts: " + playing + ", text empty: " + TextUtils.isEmpty(text));
            return;
        }
        // A missing voice name also returns before playing is set, so no start or end notice is
        // sent for this request.
        if (TextUtils.isEmpty(spokenMan)) {
            Logger.d(TAG, "spokenMan is null");
            return;
        }
        Logger.d(TAG, "playTTS text = " + text + " spokenMan = " + spokenMan);

        // Set here, before the task is posted, so a second call that arrives before the worker
        // thread runs is already turned away.
        playing = true;
        executor.execute(() -> {
            SpeechConfig speechConfig = null;
            SpeechSynthesizer localSynthesizer = null;

            try {

                String subscriptionKey = Key.getAzureRegionApiKey();
                // Without a key nothing is created; the request ends at once with an end notice,
                // and the next queued request is tried.
                if (TextUtils.isEmpty(subscriptionKey)) {
                    Logger.e(TAG, "Azure subscription key is empty");
                    playing = false;
                    notifyPlayEnd(tag);
                    playNext();
                    return;
                }
                speechConfig = SpeechConfig.fromSubscription(subscriptionKey, Key.getAzureRegion());
                speechConfig.setSpeechSynthesisVoiceName(spokenMan);

                // 设置音频格式为 PCM，便于直接使用原始数据流
                speechConfig.setSpeechSynthesisOutputFormat(
                        SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm
                );


                // 创建 SpeechSynthesizer 实例
                localSynthesizer = new SpeechSynthesizer(speechConfig, null);
                // Published so stop can detach and close it; because a null audio configuration
                // was passed above, audio reaches the app only through the Synthesizing events.
                synthesizer = localSynthesizer;
                activeConfig = speechConfig;

                // onPlayStart is sent before any handler is attached, so it precedes every onAudio
                // chunk for this request.
                notifyPlayStart(tag);

                // 供回调使用的 final 引用
                SpeechSynthesizer createdSynthesizer = localSynthesizer;
                SpeechConfig createdConfig = speechConfig;

                // 创建并保存事件处理器
                startHandler = (s, e) -> {
                    Logger.d(TAG, "Synthesis started");
                };

                synthesizingHandler = (s, e) -> {
                    // Each event carries the next chunk of raw 16 kHz, 16-bit mono PCM, which is
                    // 32,000 bytes per second of speech: 16,000 samples times 2 bytes.
                    byte[] audioData = e.getResult().getAudioData();
                    if (audioData != null && audioData.length > 0) {
                        // 将音频数据传递给回调
                        notifyAudio(tag, audioData);
                    }
                };

                // The completed and canceled handlers both log the outcome, close the result and
                // hand off to finishPlayback, so either event ends the request.
                completedHandler = (s, e) -> {
                    Logger.d(TAG, "Synthesis completed");
                    SpeechSynthesisResult result = e.getResult();

                    if (result.getReason() == ResultReason.SynthesizingAudioCompleted) {
                        Logger.d(TAG, "Speech synthesis completed successfully");
                    } else if (result.getReason() == ResultReason.Canceled) {
                        SpeechSynthesisCancellationDetails cancellation =
                                SpeechSynthesisCancellationDetails.fromResult(result);
                        Logger.e(TAG, "Speech synthesis canceled: " + cancellation.getReason() +
                                ", ErrorDetails: " + cancellation.getErrorDetails());
                    }
                    result.close();
                    // 延迟关闭合成器和回调结束
                    finishPlayback(tag, createdSynthesizer, createdConfig);
                };

                canceledHandler = (s, e) -> {
                    Logger.d(TAG, "Synthesis canceled");

                    SpeechSynthesisResult result = e.getResult();
                    if (result.getReason() == ResultReason.Canceled) {
                        SpeechSynthesisCancellationDetails cancellation =
                                SpeechSynthesisCancellationDetails.fromResult(result);
                        Logger.e(TAG, "Speech synthesis canceled: " + cancellation.getReason() +
                                ", ErrorDetails: " + cancellation.getErrorDetails());
                    }
                    result.close();
                    // 延迟关闭合成器和回调结束
                    finishPlayback(tag, createdSynthesizer, createdConfig);
                };


                // 设置事件处理器
                localSynthesizer.SynthesisStarted.addEventListener(startHandler);
                localSynthesizer.Synthesizing.addEventListener(synthesizingHandler);
                localSynthesizer.SynthesisCompleted.addEventListener(completedHandler);
                localSynthesizer.SynthesisCanceled.addEventListener(canceledHandler);

                // Starts synthesis without waiting; this task returns right away, and the handlers
                // above run later, outside it.
                localSynthesizer.SpeakTextAsync(text);

            } catch (Exception e) {
                // Any failure while building or starting synthesis closes whatever was created,
                // sends the end notice, clears playing and moves on to the next request.
                Logger.e(TAG, "Error in playTTS: " + e.getMessage());
                // 在 catch 块中需要确保资源被正确关闭
                if (localSynthesizer != null) {
                    try {
                        localSynthesizer.close();
                    } catch (Exception ex) {
                        Logger.e(TAG, "Error closing synthesizer on error: " + ex.getMessage());
                    }
                    synthesizer = null;
                }
                if (speechConfig != null) {
                    try {
                        speechConfig.close();
                    } catch (Exception ex) {
                        Logger.e(TAG, "Error closing speechConfig on error: " + ex.getMessage());
                    }
                }
                notifyPlayEnd(tag);
                playing = false;
                playNext();
            }
        });
    }

    /**
     * 最终释放资源回调
     */
    public final void finishPlayback(String tag, SpeechSynthesizer finalSynthesizer, SpeechConfig finalSpeechConfig) {
        // Cleanup waits 100 ms and runs on the worker thread, not inside the SDK event callback
        // that called this; playing is cleared and playNext runs only after the synthesizer is
        // closed.
        executor.schedule(() -> {
            boolean current = synthesizer == finalSynthesizer;
            try {
                finalSynthesizer.close();
            } catch (Exception e) {
                Logger.e(TAG, "Error closing synthesizer: " + e.getMessage());
            }
            if (current) {
                synthesizer = null;
            }
            try {
                finalSpeechConfig.close();
            } catch (Exception e) {
                Logger.e(TAG, "Error closing speechConfig: " + e.getMessage());
            }
            if (!current) {
                return;
            }
            notifyPlayEnd(tag);
            Logger.d(TAG, "TTS end normal");
            playing = false;
            playNext();
        }, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized on this object, so start, end and audio notices never reach listeners at the
     * same time, and startPlayback and playNext wait while one is running.
     */
    private synchronized void notifyPlayStart(String tag) {
        Logger.d(TAG, "notifyPlayStart tag = " + tag);

        for (Listener cb : listeners) {
            try {
                cb.onPlayStart(tag);
            } catch (Exception e) {
                // 记录异常但不影响其他回调
                Logger.e(TAG, "Error in onPlayStart callback: " + e.getMessage());
            }
        }
    }

    private synchronized void notifyPlayEnd(String tag) {
        Logger.d(TAG, "notifyPlayEnd tag = " + tag);

        for (Listener cb : listeners) {
            try {
                cb.onPlayEnd(tag);
            } catch (Exception e) {
                // 记录异常但不影响其他回调
                Logger.e(TAG, "Error in onPlayEnd callback: " + e.getMessage());
            }
        }
    }

    private synchronized void notifyAudio(String tag, byte[] audio) {
        for (Listener cb : listeners) {
            try {
                // Every listener receives the same byte array instance, so a listener that changes
                // it changes what later listeners see.
                cb.onAudio(tag, audio);
            } catch (Exception e) {
                // 记录异常但不影响其他回调
                Logger.e(TAG, "Error in onPlay callback: " + e.getMessage());
            }
        }
    }

}
