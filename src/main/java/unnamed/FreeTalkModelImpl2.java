/*
 * Runs a continuous speech recognition session. start creates and starts the recognizer on a
 * single background executor; on success it starts a one-second duration timer and starts and
 * binds an audio recording service, whose audio chunks are written to the recognizer. Recognition
 * results arrive through AsrResultCallback, which reads and updates this object's state through
 * the static accessors and sends results out through notifyResult. cancel and stop tear the
 * session down, and their work is queued on the same executor so it runs after any pending start
 * work. Listeners are plain fields, called on whichever thread raises the event.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iflytek.sparkchain.core.asr.ASR;
import com.iflytek.sparkchain.core.asr.AudioAttributes;
import com.selviro.ai.R;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.service.AudioRecordService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FreeTalkModelImpl2 implements RtasrModel {

    public static final String TAG = "FreeTalkModelImplIf";

    /**
     * Set only by the service connection callbacks and by stop; it stays false until
     * onServiceConnected runs, which happens after bindService has returned.
     */
    public boolean bound = false;
    /**
     * Count of transcriptions from the current recognizer that have already been turned into
     * results; start resets it to 0, and AsrResultCallback advances it by one for each
     * transcription it reads.
     */
    public int transcriptionIndex;
    public String language;
    public String tranLanguage;

    public Callback<RTASRData> resultListener;
    public Callback<Double> volumeListener;
    public Callback<ErrorMsg> errorListener;
    public Callback<Boolean> recordingListener;
    public Callback<Long> durationListener;

    public boolean resultCached;
    /**
     * Wall-clock time of the previous timer tick; durationMillis grows by the gap between ticks.
     */
    public long lastTickMillis;
    public long durationMillis;
    public ScheduledExecutorService timer;

    /**
     * volatile because these are read on the audio callback thread and written on the caller's and
     * executor's threads.
     */
    public volatile boolean running;
    public volatile boolean paused;

    public ASR asr;
    public AudioRecordService audioRecordService;
    public final Context context;
    public final ExecutorService executor;
    public final Translator translator;

    public String tag;

    /**
     * Binding completes asynchronously, so the recorder is wired up and started here rather than
     * in bindRecordService.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
            audioRecordService = binder.getService();
            bound = true;

            audioRecordService.updateNotification(
                    context.getString(R.string.ysai_ai_free_talk),
                    context.getString(R.string.ysai_recording_recognition), null
            );

            audioRecordService.setRecordStateListener(new AudioRecordService.RecordStateListener() {
                @Override
                public void onVolumeChanged(double value) {
                    if (volumeListener != null) {
                        volumeListener.onResult(value);
                    }
                }

                @Override
                public void onRecordingStateChanged(boolean recording) {
                    notifyRecording(recording);
                }

                @Override
                public void onAudioData(byte[] data, int size) {
                    // Chunks are dropped once running has been cleared by cancel, an error or a
                    // failed start, and while paused is set.
                    if (running && asr != null && !paused) {
                        asr.write(data);
                    }
                }
            });

            // Recording starts only if the session wasn't cancelled between bindService and this
            // callback.
            if (running) {
                audioRecordService.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            audioRecordService = null;
        }
    };


    /**
     * The single-thread executor serialises recognizer setup and teardown, so a cancel issued
     * right after start runs after start's setup task.
     */
    public FreeTalkModelImpl2() {
        context = AppContextProvider.getContext();
        translator = new TranslateModelImpl();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * These static accessors let AsrResultCallback read and change this model's state from inside
     * recognizer callbacks.
     */
    public static void dispatchResult(FreeTalkModelImpl2 model, RTASRData data) {
        model.notifyResult(data);
    }

    public static int getTranscriptionIndex(FreeTalkModelImpl2 model) {
        return model.transcriptionIndex;
    }

    public static void setTranscriptionIndex(FreeTalkModelImpl2 model, int transcriptionIndex) {
        model.transcriptionIndex = transcriptionIndex;
    }

    public static Translator getTranslator(FreeTalkModelImpl2 model) {
        return model.translator;
    }

    public static String getLanguage(FreeTalkModelImpl2 model) {
        return model.language;
    }

    public static String getTag(FreeTalkModelImpl2 model) {
        return model.tag;
    }

    public static String getTranLanguage(FreeTalkModelImpl2 model) {
        return model.tranLanguage;
    }

    /**
     * Clearing running lets a following start call pass its guard and begin a fresh session.
     */
    public static void setRunning(FreeTalkModelImpl2 model, boolean running) {
        model.running = running;
    }

    public final void notifyError(ErrorMsg errorMsg) {
        if (errorListener != null && errorMsg != null) {
            errorListener.onResult(errorMsg);
        }
    }

    public final void notifyResult(RTASRData data) {
        if (data != null) {
            Logger.d(TAG, "notifyRTASRData " + data);
            if (resultListener != null) {
                resultListener.onResult(data);
            }
        }
    }

    public final void notifyRecording(boolean isRecording) {
        if (this.recordingListener != null) {
            this.recordingListener.onResult(isRecording);
        }
    }

    public final void notifyDuration() {
        if (this.durationListener != null) {
            this.durationListener.onResult(durationMillis);
        }
    }

    /**
     * The service is started as well as bound, so it lives on until stopService in stop. On the
     * first call bound is still false at this point, so recording is started by onServiceConnected
     * instead.
     */
    public final void bindRecordService() {
        Intent serviceIntent = new Intent(context, AudioRecordService.class);
        context.startService(serviceIntent);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bound && audioRecordService != null) {
            audioRecordService.startRecording();
        }
    }

    /**
     * Any earlier timer is shut down so only one tick task runs at a time. Each tick adds the real
     * elapsed time rather than a fixed second: ticks at 1000 and 2003 ms add 1003 ms to
     * durationMillis, and the total is then reported.
     */
    public final void startTimer() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
        timer = Executors.newScheduledThreadPool(1);
        timer.scheduleWithFixedDelay(() -> {
            long currentTimeMillis = System.currentTimeMillis();
            this.durationMillis += currentTimeMillis - this.lastTickMillis;
            this.lastTickMillis = currentTimeMillis;
            notifyDuration();
        }, 0, 1, TimeUnit.SECONDS);
    }

    public final void stopTimer() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
    }

    @Override
    public void setResultListener(Callback<RTASRData> resultListener) {
        this.resultListener = resultListener;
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
     * cancel only queues its work, and shutdown still lets that queued task run. After this the
     * executor accepts no new tasks, so start can't be used again on this instance.
     */
    @Override
    public void stop() {
        cancel();
        stopTimer();
        // Queued after any pending setup task, which may still bind before onServiceConnected runs.
        executor.execute(() -> {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // The session never reached bindRecordService.
            }
            bound = false;
            Intent serviceIntent = new Intent(context, AudioRecordService.class);
            context.stopService(serviceIntent);
        });
        executor.shutdown();
        translator.release();
    }

    @Override
    public boolean isRecording() {
        return bound && audioRecordService != null && audioRecordService.isRecording();
    }

    /**
     * Clears running at once, so a start that follows passes its guard. The rest runs on the
     * executor: it resets the reported duration to 0, then stops recording and the recognizer.
     */
    @Override
    public void cancel() {
        running = false;
        executor.execute(() -> {
            stopTimer();
            durationMillis = 0;
            notifyDuration();

            if (bound && audioRecordService != null) {
                audioRecordService.stopRecording();
            }
            if (asr != null) {
                asr.stop(true);
            }
            running = false;
        });
    }

    @Override
    public synchronized void start(String tag, String language, String tranLanguage) {
        if (running) {
            return;
        }
        this.language = language;
        this.tranLanguage = tranLanguage;
        this.tag = tag;
        running = true;
        paused = false;
        transcriptionIndex = 0;
        // Setup runs on the executor. On success, lastTickMillis is set before startTimer so the
        // first tick adds almost nothing. On a nonzero return code, running is cleared and an
        // error is reported instead.
        executor.execute(() -> {
            asr = new ASR("mul_cn", "slm", "mandarin");
            // The callback receives the languages captured for this session.
            asr.registerCallbacks(new AsrResultCallback(this, language, tranLanguage));
            AudioAttributes audioAttributes = new AudioAttributes();
            // 设置最小音频流片段间隔时间为1s
            asr.vgap(1000);
            asr.vadEos(60000);
            int ret = asr.start(audioAttributes, TAG);
            Logger.d(TAG, "asr.arun ret:" + ret);
            if (ret == 0) {
                // Set again, since a cancel queued before this start clears it when it runs.
                running = true;
                lastTickMillis = System.currentTimeMillis();
                startTimer();
                bindRecordService();
            } else {
                running = false;
                notifyError(new ErrorMsg(TAG, -1, "run error:" + ret));
            }
        });
    }

}
