/*
 * Runs a spoken two-way translation session: audio from a bound recording service is encoded to
 * wideband Speex in chunks of at most 1280 bytes and written to an ASR session. AsrResultCallbacks
 * turns the recognition results into RTASRData and translations. start() records the session
 * state, then creates the ASR on the single-thread executor. Only when asr.start returns 0 does it
 * start the elapsed-time timer and the recording service. The recognizing and stopping flags
 * decide whether incoming audio reaches the ASR. cancel() is queued on the same executor, so it
 * always runs after any start work already queued.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iflytek.sparkchain.core.asr.ASR;
import com.iflytek.sparkchain.core.asr.AudioAttributes;
import com.sparkchain.audio.AudioCodec;
import com.sparkchain.audio.AudioEncoder;
import com.selviro.ai.R;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.service.AudioRecordService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

//海外实时语音翻译，自由畅谈
public class OverseasFreeTalkModel implements RtasrModel {
    public static final String TAG = "FreeTalkModelImplIfOversea";

    /**
     * One worker thread, so ASR creation in start() and teardown in cancel() run one at a time, in
     * the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Translator that AsrResultCallbacks calls for every recognised sentence; released in
     * release().
     */
    public final Translator clock = new OverseaTranslateModel();
    public final Context context = AppContextProvider.getContext();
    /**
     * Set to true by start() before the ASR exists, so a second start() returns early. It is
     * cleared by cancel(), by a failed asr.start, and by the callbacks just before they restart a
     * session.
     */
    public volatile boolean recognizing;
    /**
     * Only assigned in start(), where it is reset to false; incoming audio is dropped while it is
     * true.
     */
    public volatile boolean stopping;
    public String language;
    public String tranLanguage;
    public String tag;
    public ASR asr;
    /**
     * Number of transcriptions already consumed from the ASR result list. The callbacks advance it
     * as they read, and start() resets it, so each callback handles only new entries.
     */
    public int resultIndex;
    public AudioRecordService recordService;
    public boolean bound = false;
    public Callback<ErrorMsg> errorListener;
    public Callback<RTASRData> rtasrListener;
    public Callback<Double> volumeListener;
    public Callback<Boolean> recordingListener;
    public Callback<Long> timeListener;
    /**
     * Accumulated session time in milliseconds. Each timer tick adds the real time since the
     * previous tick, and cancel() resets it to 0.
     */
    public long elapsedMillis;
    public long lastTickTime;
    public ScheduledExecutorService timerExecutor;
    /**
     * Encoding and sample rate here match the attributes start() declares to the ASR (speex-wb,
     * 16000 Hz).
     */
    public AudioEncoder encoder = new AudioEncoder(AudioCodec.SPEEX_WB, 16000, 7);

    /**
     * Splits raw audio into pieces of at most 1280 bytes, encodes each piece and writes it to asr.
     * For size 3000 the pieces are 1280, 1280 and 440 bytes. asr must be non-null; onAudioData
     * checks this before calling.
     */
    public final void writeAudio(byte[] data, int size) {
        int maxChunkSize = 1280;
        for (int offset = 0; offset < size; offset += maxChunkSize) {
            // 计算本次发送的块大小
            int chunkSize = Math.min(maxChunkSize, size - offset);
            // A fresh array per piece, because encode takes a whole buffer rather than an offset
            // and length.
            byte[] chunk = new byte[chunkSize];
            System.arraycopy(data, offset, chunk, 0, chunkSize);
            byte[] audioData = encoder.encode(chunk, false);
            // When the encoder returns null for a piece, nothing is written for that piece.
            if (audioData != null) {
                byte[] clone = audioData.clone();
                asr.write(clone);
            }
        }
    }

    private void notifyError(ErrorMsg errorMsg) {
        if (errorListener != null && errorMsg != null) {
            errorListener.onResult(errorMsg);
        }
    }

    /**
     * Package-private so AsrResultCallbacks can publish results. The same RTASRData object is
     * usually sent twice: once with only the source text, and again after its translation has been
     * filled in.
     */
    void notifyRTASRData(RTASRData rtStateData) {
        if (rtStateData != null) {
            Logger.d(TAG, "notifyRTASRData " + rtStateData);
            if (rtasrListener != null) {
                rtasrListener.onResult(rtStateData);
            }
        }
    }

    private void notifyRecording(boolean recording) {
        if (recordingListener != null) {
            recordingListener.onResult(recording);
        }
    }

    private void notifyTime() {
        if (timeListener != null) {
            timeListener.onResult(elapsedMillis);
        }
    }

    /**
     * Connects the recording service to the model once the asynchronous bind completes. Volume,
     * recording state and audio are forwarded from the service's listener.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
            recordService = binder.getService();
            bound = true;
            recordService.setNotification(context.getString(R.string.ysai_ai_free_talk), context.getString(R.string.ysai_recording_recognition), null);
            recordService.setRecordStateListener(new AudioRecordService.RecordStateListener() {
                @Override
                public void onVolume(double value) {
                    if (volumeListener != null) {
                        volumeListener.onResult(value);
                    }
                }

                @Override
                public void onRecordStateChanged(boolean recording) {
                    notifyRecording(recording);
                }

                @Override
                public void onAudioData(byte[] data, int size) {
                    // Audio reaches the ASR only while a session is active, the ASR exists and no
                    // stop is pending. All other audio is discarded.
                    if (recognizing && asr != null && !stopping) {
                        writeAudio(data, size);
                    }
                }
            });
            // bindService is asynchronous, so the first session starts recording here. If start
            // failed or cancel ran in the meantime, recognizing is false and recording does not
            // begin.
            if (recognizing) {
                recordService.startRecord();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            recordService = null;
        }
    };

    private void startRecordService() {
        Intent intent = new Intent(context, AudioRecordService.class);
        // Starting the service as well as binding keeps it running independently of the binding
        // until release() calls stopService.
        context.startService(intent);
        context.bindService(intent, serviceConnection, AudioRecordService.BIND_AUTO_CREATE);
        // Covers later sessions where the service is still bound from an earlier one. On the first
        // bind, bound is still false at this point, and recording starts in onServiceConnected
        // instead.
        if (bound && recordService != null) {
            recordService.startRecord();
        }
    }

    private void startTimer() {
        // Shuts down any earlier timer so only one tick loop updates elapsedMillis.
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }
        timerExecutor = Executors.newScheduledThreadPool(1);
        // The first tick runs immediately and, because start() has just set lastTickTime, adds
        // about 0. Later ticks add the measured gap rather than a fixed 1000, so delays do not
        // make the count drift. Ticks at 0, 1003 and 2001 ms add 0, 1003 and 998.
        timerExecutor.scheduleWithFixedDelay(() -> {
            long now = System.currentTimeMillis();
            elapsedMillis += (now - lastTickTime);
            lastTickTime = now;
            notifyTime();
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void stopTimer() {
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }
    }

    @Override
    public void release() {
        // cancel() only queues its work, and executor.shutdown() below still lets already-queued
        // tasks run, so the teardown happens after this method returns.
        cancel();
        stopTimer();
        // Queued after cancel(), so the encoder is freed only once audio no longer reaches it.
        executor.execute(() -> encoder.release());
        // Queued after any pending start task, which may still bind before onServiceConnected runs.
        executor.execute(() -> {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // The session never reached startRecordService.
            }
            bound = false;
            Intent intent = new Intent(context, AudioRecordService.class);
            context.stopService(intent);
        });
        executor.shutdown();
        clock.release();
    }

    @Override
    public boolean isRecording() {
        // False until the bind has completed, even when a session is active.
        return bound && recordService != null && recordService.isRecording();
    }

    @Override
    public void cancel() {
        // Queued behind any pending start work, so a cancel issued right after start stops the ASR
        // that start created.
        executor.execute(() -> {
            stopTimer();
            // Resetting to 0 and reporting it makes listeners see the timer cleared.
            elapsedMillis = 0;
            notifyTime();
            if (bound && recordService != null) {
                recordService.stopRecord();
            }
            if (asr != null) {
                asr.stop(true);
            }
            // Cleared only after recording and the ASR have been stopped, which allows a new
            // start().
            recognizing = false;
        });
    }

    @Override
    public synchronized void start(String tag, String language, String tranLanguage) {
        if (recognizing) {
            return;
        }
        this.language = language;
        this.tranLanguage = tranLanguage;
        this.tag = tag;
        recognizing = true;
        stopping = false;
        // The callbacks read transcriptions starting from this index, so the new session's list is
        // read from its first entry.
        resultIndex = 0;
        executor.execute(() -> {
            //语音转文字
            asr = new ASR("mq_cbm", "iat", "mandarin");
            asr.registerCallbacks(new AsrResultCallbacks(this, language, tranLanguage));
            AudioAttributes aa = new AudioAttributes();
            aa.setChannels(1);
            aa.setEncoding("speex-wb");
            aa.setSampleRate(16000);    //  强制16000
            aa.setBitdepth(16);
            asr.vgap(1000);
            asr.vadEos(60000);
            // TAG is passed as the user tag that result callbacks receive. A return value of 0 is
            // treated as success.
            int ret = asr.start(aa, TAG);    //usrTag 会在识别结果回调中返回
            Logger.d(TAG, "asr.arun ret:" + ret);
            if (ret == 0) {
                lastTickTime = System.currentTimeMillis();
                startTimer();
                startRecordService();
            } else {
                // Clearing the flag allows start() to be retried. The error is reported with code
                // -1 and the ASR return value in the message.
                recognizing = false;
                notifyError(new ErrorMsg(TAG, -1, "run error:" + ret));
            }
        });
    }

    @Override
    public void setRtasrListener(Callback<RTASRData> listener) {
        this.rtasrListener = listener;
    }

    @Override
    public void setVolumeListener(Callback<Double> listener) {
        this.volumeListener = listener;
    }

    @Override
    public void setErrorListener(Callback<ErrorMsg> listener) {
        this.errorListener = listener;
    }

    @Override
    public void setRecordingListener(Callback<Boolean> listener) {
        this.recordingListener = listener;
    }
}
