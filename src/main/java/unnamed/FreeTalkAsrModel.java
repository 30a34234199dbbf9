/*
 * Runs live speech recognition for a two-language conversation and sends final results to a
 * translator. startRecognition resolves both languages, then on a single-thread executor creates
 * and starts the recognizer with RecognitionCallbacks attached. If the start succeeds, it begins a
 * one-second elapsed-time ticker and starts and binds the recording service. The service
 * connection forwards volume, recording state and audio, writing the audio into the recognizer
 * while running. stopRecognition queues its teardown on the same executor, so it runs after any
 * start still in progress.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iflytek.sparkchain.core.asr.RegionType;
import com.iflytek.sparkchain.core.rtasr.RTASR;
import com.selviro.ai.R;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.service.AudioRecordService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自由对话模式的实时语音识别，识别结果交由翻译器翻译
 */
public class FreeTalkAsrModel implements RtasrModel {
    public static final String TAG = "FreeTalkModelImplIfReal";
    public final Context context;
    public final Translator pipeline;
    public final ExecutorService executor;
    /**
     * Replaced on every startTimer call; the previous timer is shut down first so that two tickers
     * never add to elapsedMillis together.
     */
    public ScheduledExecutorService timer;
    public RTASR rtasr;
    /**
     * Read on the audio callback thread, and written from the caller, the executor and the
     * recognizer callbacks, hence volatile.
     */
    public volatile boolean running;
    public volatile boolean paused;
    /**
     * Wall-clock time of the last tick. It is set just before startTimer, so the first tick adds
     * close to zero.
     */
    public long lastTimeMillis;
    public long elapsedMillis;
    public Callback<RTASRData> rtasrListener;
    public AudioRecordService audioRecordService;
    public boolean serviceBound = false;
    public Callback<Double> volumeListener;
    public Callback<Long> durationListener;
    public Callback<ErrorMsg> errorListener;
    public Callback<Boolean> recordingListener;

    public FreeTalkAsrModel() {
        context = AppContextProvider.getContext();
        pipeline = new TranslateModelImpl();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Package-visible so that RecognitionCallbacks can push results; null data is dropped.
     */
    void notifyRtasrData(RTASRData rtasrData) {
        if (rtasrData != null) {
            Logger.d(TAG, "notifyRTASRData " + rtasrData);
            if (rtasrListener != null) {
                rtasrListener.onResult(rtasrData);
            }
        }
    }

    private void notifyRecordingState(boolean isRecording) {
        if (recordingListener != null) {
            recordingListener.onResult(isRecording);
        }
    }

    private void notifyElapsed() {
        if (durationListener != null) {
            durationListener.onResult(elapsedMillis);
        }
    }

    private void startRecordService() {
        Intent intent = new Intent(context, AudioRecordService.class);
        context.startService(intent);
        // Binding completes asynchronously, so recording normally starts in onServiceConnected;
        // this check only fires when a service is already bound.
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceBound = true;
        }
        if (serviceBound && audioRecordService != null) {
            audioRecordService.startRecording();
        }
    }

    private void startTimer() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
        // Runs with an initial delay of 0 and then a fixed 1-second delay. Each tick adds the real
        // time since the previous tick, so ticks at 1000 and 2030 ms add 1030 rather than 1000.
        timer = Executors.newScheduledThreadPool(1);
        // 每秒钟更新一次
        timer.scheduleWithFixedDelay(() -> {
            long currentTimeMillis = System.currentTimeMillis();
            elapsedMillis += (currentTimeMillis - lastTimeMillis);
            lastTimeMillis = currentTimeMillis;
            notifyElapsed();
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Stops the timer.
     */
    private void stopTimer() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
    }

    /**
     * The same instance has to be passed to bindService and unbindService.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
            audioRecordService = binder.getService();
            serviceBound = true;
            // Foreground mode is entered on every connection, before any recording starts.
            audioRecordService.startForegroundRecording(context.getString(R.string.ysai_ai_free_talk),
                    context.getString(R.string.ysai_recording_recognition), null);
            audioRecordService.setRecordStateListener(new AudioRecordService.RecordStateListener() {
                @Override
                public void onVolume(double volume) {
                    if (volumeListener != null) {
                        volumeListener.onResult(volume);
                    }
                }

                @Override
                public void onRecordingChanged(boolean isRecording) {
                    notifyRecordingState(isRecording);
                }

                @Override
                public void onAudioData(byte[] audioData, int bytesRead) {
                    // Audio is discarded until the recognizer exists and once running turns false.
                    if (running && null != rtasr && !paused) {
                        rtasr.write(audioData);
                    }
                }
            });
            // If a stop arrived before the service connected, running is already false and
            // recording is not started.
            if (running) {
                audioRecordService.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioRecordService = null;
        }
    };

    /**
     * Full teardown. stopRecognition only queues its work, and executor.shutdown still lets that
     * queued task run. Any later startRecognition task is rejected by the shut-down executor.
     */
    @Override
    public void stop() {
        stopRecognition();
        stopTimer();
        // Queued so that it runs after any start task that binds the service.
        executor.execute(() -> {
            // Unbind from the service
            if (serviceBound) {
                context.unbindService(serviceConnection);
                serviceBound = false;
            }
            // The service was also started with startService, so unbinding alone does not end it.
            Intent intent = new Intent(context, AudioRecordService.class);
            context.stopService(intent);
        });
        executor.shutdown();
        pipeline.release();
    }

    @Override
    public boolean isRecognizing() {
        // Reports the service's own recording state, not the running flag.
        return serviceBound && audioRecordService != null && audioRecordService.isRecording();
    }

    @Override
    public void stopRecognition() {
        // Queued behind any pending start task, so a stop issued right after a start tears down
        // the recognizer that start created. Elapsed time is reset to 0 and reported once.
        executor.execute(() -> {
            stopTimer();
            elapsedMillis = 0;
            notifyElapsed();
            if (serviceBound && audioRecordService != null) {
                audioRecordService.stopRecording();
            }
            if (null != rtasr) {
                rtasr.stop();
            }
            running = false;
        });
    }

    @Override
    public synchronized void startRecognition(String tag, String language, String tranLanguage) {
        // synchronized together with this check stops a second call from creating a second
        // recognizer. running is set before the task runs, so a quick repeat call returns here.
        if (running) {
            return;
        }
        LanguageEntry inLgItem = DefaultLanguageTable.findLanguage(language, DefaultLanguageTable.getAllLanguages());
        LanguageEntry outLgItem = DefaultLanguageTable.findLanguage(tranLanguage, DefaultLanguageTable.getAllLanguages());
        // Both languages must be found in the registry; otherwise nothing starts and the error
        // listener is not told.
        if (inLgItem == null || outLgItem == null) {
            Logger.e(TAG, "language not support. language:" + language + " tranLanguage:" + tranLanguage);
            return;
        }
        Logger.d(TAG, "inLgItem: " + inLgItem.getLanguageTag() + " " + inLgItem.getShortCode() +
                " outLgItem: " + outLgItem.getLanguageTag() + " " + outLgItem.getShortCode());
        running = true;
        paused = false;
        executor.execute(() -> {
            rtasr = new RTASR("", RegionType.CN_LLM_TYPE);
            rtasr.setParams("lang", "autominor");  //多语种参数 固定值
            rtasr.setParams("audio_encode", "pcm_s16le");  //音频编码
            rtasr.setParams("samplerate", "16000");  //音频采样率
            rtasr.setParams("eng_vad_mdn", "2");  //抗噪强度
            // The two short codes are sent joined by a comma, input first; codes zh and en give
            // "zh,en".
            rtasr.setParams("recognized_language", inLgItem.getShortCode() + "," + outLgItem.getShortCode());  //多语种语言设置
            rtasr.registerCallbacks(new RecognitionCallbacks(this,
                    inLgItem, language,
                    tranLanguage, outLgItem));
            // 开启转写
            int ret = rtasr.start(TAG);
            Logger.d(TAG, "asr.arun ret:" + ret);
            // On failure running is reset so a later call can try again, and the error listener
            // receives the return code.
            if (ret == 0) {
                lastTimeMillis = System.currentTimeMillis();
                startTimer();
                startRecordService();
            } else {
                running = false;
                notifyError(new ErrorMsg(TAG, -1, "run error:" + ret));
            }
        });
    }

    private void notifyError(ErrorMsg error) {
        if (errorListener != null && error != null) {
            errorListener.onResult(error);
        }
    }

    @Override
    public void setRtasrListener(Callback<RTASRData> rtasrListener) {
        this.rtasrListener = rtasrListener;
    }

    @Override
    public void setVolumeListener(Callback<Double> volumeListener) {
        this.volumeListener = volumeListener;
    }

    @Override
    public void setErrorListener(Callback<ErrorMsg> errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setRecordingListener(Callback<Boolean> recordingListener) {
        this.recordingListener = recordingListener;
    }

    /**
     * 从 ASR 原始结果日志中统计词级 lg 字段，按出现次数最多的语言标签作为主语言。
     *
     * 典型 rawResult 结构:
     * {"data":{"cn":{"st":{"rt":[{"ws":[{"cw":[{"lg":"zh","w":"早"}]}]}]}}}}
     *
     * 统计对象: data.cn.st.rt[].ws[].cw[].lg
     *
     * @param rawResult ASR 返回的原始 JSON 字符串，可为 null
     * @return 出现次数最多的语言标签，无法解析或无 lg 字段时返回 null
     */
    public final String extractMainLanguage(String rawResult) {
        Logger.d(TAG, "extractMainLanguage rawResult: " + rawResult);
        if (rawResult == null || rawResult.isEmpty()) {
            return null;
        }
        try {
            JSONObject result = new JSONObject(rawResult);

            JSONObject data = result.optJSONObject("data");
            if (data == null) return null;

            // cn -> st -> rt
            JSONObject cn = data.optJSONObject("cn");
            if (cn == null) return null;

            JSONObject st = cn.optJSONObject("st");
            if (st == null) return null;

            JSONArray rt = st.optJSONArray("rt");
            if (rt == null) return null;

            // 统计每个 lg 出现次数
            Map<String, Integer> lgCount = new HashMap<>();

            for (int i = 0; i < rt.length(); i++) {
                JSONObject rtItem = rt.optJSONObject(i);
                if (rtItem == null) continue;

                JSONArray ws = rtItem.optJSONArray("ws");
                if (ws == null) continue;

                for (int j = 0; j < ws.length(); j++) {
                    JSONObject wsItem = ws.optJSONObject(j);
                    if (wsItem == null) continue;

                    JSONArray cw = wsItem.optJSONArray("cw");
                    if (cw == null) continue;

                    for (int k = 0; k < cw.length(); k++) {
                        JSONObject cwItem = cw.optJSONObject(k);
                        if (cwItem == null) continue;

                        String lg = cwItem.optString("lg", "");
                        if (!lg.isEmpty()) {
                            lgCount.put(lg, lgCount.getOrDefault(lg, 0) + 1);
                        }
                    }
                }
            }
            // 找出出现次数最多的 lg
            String mainLanguage = null;
            int maxCount = 0;
            for (Map.Entry<String, Integer> entry : lgCount.entrySet()) {
                // The strict comparison keeps the first key that reaches the highest count, so on
                // a tie the winner depends on HashMap iteration order.
                if (entry.getValue() > maxCount) {
                    maxCount = entry.getValue();
                    mainLanguage = entry.getKey();
                }
            }
            return mainLanguage;
        } catch (Exception e) {
            Logger.e(TAG, "extractMainLanguage error" + e.getMessage());
        }
        return null;
    }

}
