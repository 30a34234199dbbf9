/*
 * Runs a recording session on an external record device: device state and event callbacks drive
 * start, pause, resume and stop, while audio buffers pass from the device listener onto a single
 * audio executor that feeds the PCM callback, the speech recognizer and a single write thread
 * appending to a temp PCM file. Elapsed time is banked segment totals plus the open segment, kept
 * under the object's monitor and pushed once per second by a timer. Recognizer results collect in
 * two insertion-ordered maps keyed by pid. setLanguage must precede startRecording, and release
 * shuts down the write thread, which is never recreated.
 */
package unnamed;

import android.content.Context;

import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.RecordPartListItem;
import com.selviro.ai.data.StateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RecordCardModel implements RecordModel {
    public static final String TAG = "CardRecordModelImplIfRtasrJL";
    public static final String TEMP_FILE_NAME = "temp_card_record_audio.pcm";

    /**
     * Replaced with a timestamped name on each fresh start and kept across pause and resume, so
     * the same file is appended to.
     */
    public String tempFilePath;
    /**
     * Opened on the state callback thread but written and closed on writeExecutor; write tasks
     * read it when they run, so they follow whichever stream is current.
     */
    public FileOutputStream pcmStream;
    /**
     * Null when DeviceManager has no record device; then no listeners are attached, asrEngine
     * stays null and every device call below is guarded.
     */
    public final RecordDevice device;
    public RecordModel.PcmCallback dataCallback;
    public RecordModel.ResultCallback<Long> durationCallback;
    public RecordModel.RecordListener stateCallback;
    public ScheduledExecutorService timer;
    /**
     * Recreated on start and resume and nulled on stop, so buffers arriving while it is null are
     * dropped.
     */
    public ExecutorService executor;
    /**
     * Volatile because the audio, timer and device callback threads read these flags; paused stays
     * true through the device stop that follows a pause.
     */
    public volatile boolean recording = false;
    public volatile boolean paused = false;
    public AsrModel asrEngine;

    // 当前录音总时长（毫秒）
    public volatile long durationMillis = 0L;
    // 暂停前累计时长（毫秒）
    public long accumulatedMillis = 0L;
    // 本段录音开始时间（毫秒）
    public long segmentStartMillis = 0L;
    // 文件写入线程
    public final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Text per pid in first-arrival order; a later result with the same pid replaces the value but
     * keeps the original position.
     */
    public final Map<String, RecordPartListItem> partItems = new LinkedHashMap<>();
    /**
     * Raw recognizer results under the same pid keys, used for the full text.
     */
    public final Map<String, RTASRData> dataItems = new LinkedHashMap<>();
    public String language;

    public RecordCardModel() {
        tempFilePath = AppContextProvider.getContext().getCacheDir() + File.separator + TEMP_FILE_NAME;
        device = DeviceManager.getInstance().getRecordDevice();
        if (device == null) return;

        device.setStateListener(stateListener);
        device.setAudioListener(audioListener);
        device.setEventListener(deviceEventListener);

        boolean isUseMicrosoftTranslation = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean isOversea = AppSettings.getInstance().isOversea();
        boolean isUseIflyApi = AppSettings.getInstance().isUseIflyApi();
        // The translation setting is checked first and overrides isOversea; overseas setups then
        // choose by isUseIflyApi, and all others get RtasrModelImpl2.
        if (isUseMicrosoftTranslation) {
            asrEngine = new AzureRtasrModel();
        } else if (isOversea) {
            if (isUseIflyApi) {
                asrEngine = new RtasrApiModelImpl();
            } else {
                asrEngine = new OverseasRtasrModel();
            }
        } else {
            asrEngine = new RtasrModelImpl2();
        }

        asrEngine.setResultListener(data -> {
            // Accepts state 1 results, and state 2 results only when they carry a non-empty tag;
            // text that is empty after cleaning is dropped, so neither map gets an entry.
            if (data.getDataState() == 1 || (data.getDataState() == 2 && !StringUtils.isEmpty(data.getTag()))) {
                String res = data.getData();
                res = StringUtils.clean(res);
                if (!StringUtils.isEmpty(res)) {
                    // The item stamps the duration at arrival, which can trail the true position
                    // by up to the one-second timer period.
                    partItems.put(data.getPid(), new RecordPartListItem(data.getPid(), res, getElapsedTime(), data.getRole()));
                    dataItems.put(data.getPid(), data);
                }
            }
        });

        // Audio reaches the engine through writeAudio in the audio listener below.
        asrEngine.setPartialResultEnabled(true);
        asrEngine.setRoleEnabled(true);
        asrEngine.setUseExternalAudio(true);
    }

    /**
     * 设备事件回调
     */
    public final RecordDevice.EventListener deviceEventListener = event -> {
        // Event 1 toggles between start and resume; 3 pauses without telling the device to stop; 4
        // resumes; 2 clears paused before stopping the device, so a STOPPED state that follows
        // takes the full stop path instead of the pause path.
        if (event == 1) {
            if (paused) {
                resumeRecording();
            } else {
                startRecording();
            }
        } else if (event == 3) {
            stopRecording(false);
        } else if (event == 4) {
            resumeRecording();
        } else if (event == 2) {
            paused = false;
            stopDevice();
        }
    };

    /**
     * 设备状态变更回调
     */
    public final RecordDevice.DataListener<StateInfo> stateListener = stateInfo -> {
        Logger.d(TAG, "stateInfo " + stateInfo.toString());
        switch (stateInfo.getState()) {
            // 停止录制
            case STOPPED:
                // A stop after a pause only closes the file and drops the audio executor;
                // recording, banked time and recognizer results are kept for resume.
                if (paused) {
                    closePcmStreamAfterWrites();
                    shutdownExecutor();
                    break;
                }

                recording = false;
                paused = false;
                // The close is queued before the executor shuts down so it lands behind every
                // audio task already accepted; after shutdown it could no longer be queued there.
                closePcmStreamAfterWrites();
                shutdownExecutor();
                synchronized (this) {
                    long now = System.currentTimeMillis();
                    // Banks the open segment, e.g. 15,000 ms banked plus a segment from 40,000 to
                    // 46,000 gives a final 21,000 ms.
                    if (segmentStartMillis > 0) {
                        accumulatedMillis += (now - segmentStartMillis);
                        segmentStartMillis = 0;
                    }
                    durationMillis = accumulatedMillis;
                }
                stopTimer();
                notifyDuration();
                // Reset only after durationMillis took the final value, so getElapsedTime still
                // reports the finished length.
                accumulatedMillis = 0L;
                if (stateCallback != null) {
                    stateCallback.onStop();
                }
                if (asrEngine != null) {
                    asrEngine.stop();
                }
                break;
            case RUNNING:
                // Resume: paused is cleared here, not in resumeRecording, and the same file is
                // reopened for appending with a fresh audio executor.
                if (paused) {
                    paused = false;
                    initPcmStream(true);
                    ensureExecutor();
                    if (asrEngine != null && !asrEngine.isRunning()) {
                        asrEngine.start(TAG, language);
                    }
                } else if (!recording) {
                    // Fresh session: clears earlier results and opens a new timestamped file;
                    // banked time restarts at zero.
                    recording = true;
                    paused = false;
                    accumulatedMillis = 0L;
                    dataItems.clear();
                    partItems.clear();
                    initPcmStream(false);
                    ensureExecutor();
                    if (stateCallback != null) {
                        stateCallback.onStart();
                    }
                    if (asrEngine != null) {
                        asrEngine.start(TAG, language);
                    }
                } else {
                    // RUNNING while already recording and unpaused banks the open segment, because
                    // startTimer below opens a new one at the current time.
                    synchronized (this) {
                        if (segmentStartMillis > 0) {
                            accumulatedMillis += System.currentTimeMillis() - segmentStartMillis;
                            segmentStartMillis = 0;
                        }
                    }
                }
                // Every RUNNING path ends here; startTimer sets segmentStartMillis, which is what
                // starts the segment clock.
                startTimer();
                break;
            case IDLE:
            case START_FAILED:
                // A paused session keeps recording true through IDLE or a failed start, so a later
                // resume still passes its check.
                if (!paused) {
                    recording = false;
                }
                break;
            default:
                break;
        }
    };

    /**
     * 音频数据回调
     */
    public final RecordDevice.DataListener<byte[]> audioListener = audioBytes -> {
        if (audioBytes == null || audioBytes.length == 0) return;
        // Buffers arriving while paused or stopped are dropped rather than queued.
        if (!recording || paused) return;
        // Local copy, because shutdownExecutor can null the field from another thread. When it is
        // null or already shut down the buffer is dropped.
        Executor audioExecutor = executor;
        if (audioExecutor != null) {
            try {
                // The single-thread executor keeps buffers in arrival order; each task feeds the
                // PCM callback, then the recognizer, then queues the file write.
                audioExecutor.execute(() -> {
                    // Buffers shorter than 10 bytes pass the outer check but are skipped here,
                    // reaching neither callback, recognizer nor file.
                    if (audioBytes.length < 10) return;
                    if (dataCallback != null) {
                        short[] shorts = PcmUtil.toShorts(audioBytes, audioBytes.length);
                        dataCallback.onPcmData(shorts, shorts.length);
                    }
                    asrEngine.writeAudio(audioBytes);
                    writePcmData(audioBytes, 0, audioBytes.length);
                });
            } catch (RejectedExecutionException e) {
                Logger.d(TAG, "audio buffer dropped");
            }
        }
    };

    public final void stopRecording(boolean isNeedStopDeviceRecord) {
        // Acts only on a running, unpaused session, so repeated calls do nothing; setting paused
        // first makes the audio listener and timer ticks stop at once.
        if (recording && !paused) {
            paused = true;
            stopTimer();
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (segmentStartMillis > 0) {
                    accumulatedMillis += (now - segmentStartMillis);
                    segmentStartMillis = 0;
                }
                durationMillis = accumulatedMillis;
            }
            notifyDuration();
            // Event 3 passes false, so the device is not told to stop; pauseRecording passes true.
            if (device != null && isNeedStopDeviceRecord) {
                device.stopRecord();
            }
            if (asrEngine != null) {
                asrEngine.stop();
            }
            if (stateCallback != null) {
                stateCallback.onPause();
            }
        }
    }

    /**
     * Closes the current stream on the write thread once the audio tasks queued so far have handed
     * their writes to it.
     */
    private void closePcmStreamAfterWrites() {
        // Captured now so the close targets this stream even if a resume opens a new one before
        // the task runs.
        final FileOutputStream stream = pcmStream;
        if (stream == null) return;
        Runnable close = () -> {
            try {
                writeExecutor.execute(() -> {
                    try {
                        stream.close();
                        // Clears the field only if no newer stream replaced it meanwhile.
                        if (pcmStream == stream) pcmStream = null;
                        Logger.d(TAG, "closePcmOutputStream");
                    } catch (IOException e) {
                        Logger.e(TAG, "closePcmOutputStream error " + e.getMessage());
                    }
                });
            } catch (RejectedExecutionException e) {
                Logger.d(TAG, "closePcmOutputStream after release");
            }
        };
        ExecutorService audioExecutor = executor;
        try {
            // Running close on the audio executor queues it on the write thread after the writes
            // of earlier audio tasks; with no executor, or after shutdown, it is queued straight
            // away.
            if (audioExecutor != null) audioExecutor.execute(close); else close.run();
        } catch (RejectedExecutionException e) {
            close.run();
        }
    }

    /**
     * Creates a new single-thread executor when none exists or the old one was shut down; a live
     * one is reused.
     */
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * shutdown still runs tasks already queued; nulling the field makes the audio listener drop
     * new buffers.
     */
    private void shutdownExecutor() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Replaces any previous timer, marks now as the segment start and ticks at once, then one
     * second after each tick ends. Ticks use the same monitor as the pause and stop banking, e.g.
     * 15,000 ms banked and a segment opened 3,000 ms ago report 18,000.
     */
    private void startTimer() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
        timer = Executors.newScheduledThreadPool(1);
        segmentStartMillis = System.currentTimeMillis();
        timer.scheduleWithFixedDelay(() -> {
            synchronized (this) {
                // A segmentStartMillis of 0 means no open segment, so a tick racing a pause or
                // stop reports nothing.
                if (!recording || paused || segmentStartMillis == 0) return;
                long now = System.currentTimeMillis();
                durationMillis = accumulatedMillis + (now - segmentStartMillis);
                notifyDuration();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Shutdown cancels further ticks; a tick already running finishes.
     */
    private void stopTimer() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
            timer = null;
        }
    }

    /**
     * Runs on the caller's thread, such as the timer thread for ticks or the device callback
     * thread on pause and stop.
     */
    private void notifyDuration() {
        if (durationCallback != null) {
            durationCallback.onResult(durationMillis);
        }
    }

    /**
     * 写入音频数据
     */
    private void writePcmData(byte[] data, int offset, int len) {
        if (writeExecutor == null) return;
        try {
            writeExecutor.execute(() -> {
                // The stream is read when the task runs, so writes queued after a close that
                // nulled it are dropped, and others land in whatever stream is current.
                FileOutputStream stream = pcmStream;
                if (stream == null) return;
                try {
                    stream.write(data, offset, len);
                } catch (IOException e) {
                    Logger.e(TAG, "writePcmData error " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            // A buffer still on its way when release shut the write thread down.
            Logger.d(TAG, "pcm write after release");
        }
    }

    /**
     * With isContinue false a new name like temp_card_record_audio_<millis>.pcm is built and any
     * file there deleted; with true the current path is reopened for appending.
     */
    private void initPcmStream(boolean isContinue) {
        Context context = AppContextProvider.getContext();
        // Without a context nothing is opened and pcmStream keeps its previous value.
        if (context == null) return;
        if (!isContinue) {
            tempFilePath = context.getCacheDir() + File.separator +
                    TEMP_FILE_NAME.replace(".pcm", "_" + System.currentTimeMillis() + ".pcm");
        }
        final File tempFile = new File(tempFilePath);
        try {
            if (!isContinue && tempFile.exists()) {
                tempFile.delete();
            }
            pcmStream = new FileOutputStream(tempFile, isContinue);
            Logger.d(TAG, "initPcmOutputStream append: " + isContinue);
        } catch (IOException e) {
            // On failure pcmStream is left unchanged, so writes are dropped if it was null.
            Logger.e(TAG, "initPcmOutputStream error " + e.getMessage());
        }
    }

    /**
     * Closes on the calling thread; release and closeAndGetTempFile call it from the write thread
     * so pending writes come first. On IOException the field keeps the stream.
     */
    private void closePcmStream() {
        FileOutputStream stream = pcmStream;
        if (stream == null) return;
        try {
            // 关闭音频数据输出流
            stream.close();
            pcmStream = null;
            Logger.d(TAG, "closePcmOutputStream");
        } catch (IOException e) {
            Logger.e(TAG, "closePcmOutputStream error " + e.getMessage());
        }
    }

    @Override
    public void setPcmDataCallback(RecordModel.PcmCallback callback) {
        dataCallback = callback;
    }

    @Override
    public void setDurationCallback(RecordModel.ResultCallback<Long> callback) {
        durationCallback = callback;
    }

    @Override
    public void setDeviceStatusCallback(RecordModel.ResultCallback<Boolean> callback) {
        // A null callback still installs a listener, which then ignores updates.
        if (device == null) return;
        device.setStatusListener(b -> {
            if (callback != null) {
                callback.onResult(b);
            }
        });
    }

    @Override
    public void setStateCallback(RecordModel.RecordListener callback) {
        stateCallback = callback;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void startRecording() {
        // Only asks the device to start; recording state changes when the device reports RUNNING,
        // and an empty language stops it here with onLanguageMissing.
        if (StringUtils.isEmpty(language)) {
            if (stateCallback != null) {
                stateCallback.onLanguageMissing();
            }
        } else {
            if (device != null) {
                device.startRecord();
            }
        }
    }

    @Override
    public boolean isDeviceAvailable() {
        return device != null && device.isAvailable();
    }

    @Override
    public long getElapsedTime() {
        // Last value pushed by the timer or by a pause or stop, so it can trail real time by up to
        // a second.
        return durationMillis;
    }

    @Override
    public void pauseRecording() {
        stopRecording(true);
    }

    @Override
    public void resumeRecording() {
        // Needs an active paused session; onResume fires right away, while paused is cleared only
        // when the device reports RUNNING.
        if (!recording) return;
        if (!paused) return;
        if (device != null) {
            device.startRecord();
        }
        if (stateCallback != null) {
            stateCallback.onResume();
        }
    }

    @Override
    public void stopDevice() {
        if (device != null) {
            device.stopRecord();
        }
    }

    @Override
    public void disableDevice() {
        if (device != null) {
            device.disable();
        }
    }

    @Override
    public void enableDevice() {
        if (device != null) {
            device.enable();
        }
    }

    @Override
    public void cleanTempFile() {
        // Queued on the write thread after pending writes; the path is read when the task runs,
        // and after release nothing is queued.
        if (writeExecutor != null && !writeExecutor.isShutdown()) {
            writeExecutor.execute(() -> {
                Context context = AppContextProvider.getContext();
                if (context == null) return;
                final File tempFile = new File(tempFilePath);
                if (tempFile.exists()) {
                    boolean deleted = tempFile.delete();
                    Logger.d(TAG, "cleanTempFile result " + deleted);
                }
            });
        }
    }

    @Override
    public void getTempFile(RecordModel.ResultCallback<String> callback) {
        if (callback == null) return;
        // Runs after queued writes but leaves the stream open; the callback runs on the write
        // thread and gets null when there is no context or no file.
        writeExecutor.execute(() -> {
            Context context = AppContextProvider.getContext();
            if (context == null) {
                callback.onResult(null);
                return;
            }
            String tempPath = tempFilePath;
            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                callback.onResult(tempPath);
            } else {
                callback.onResult(null);
            }
        });
    }

    /**
     * 关闭音频输出流后回调临时文件路径
     *
     * @param callback 回调
     */
    @Override
    public void closeAndGetTempFile(RecordModel.ResultCallback<String> callback) {
        if (callback == null) return;
        writeExecutor.execute(() -> {
            // Closing first on the write thread makes every earlier queued write part of the file
            // the callback receives.
            closePcmStream();
            Context context = AppContextProvider.getContext();
            if (context == null) {
                callback.onResult(null);
                return;
            }
            String tempPath = tempFilePath;
            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                callback.onResult(tempPath);
            } else {
                callback.onResult(null);
            }
        });
    }

    @Override
    public void release() {
        // 关闭音频数据输出流
        // Closed on the write thread, so the writes and exports queued before it still reach the file.
        if (pcmStream != null && !writeExecutor.isShutdown()) {
            writeExecutor.execute(this::closePcmStream);
        }
        // 停止计时器
        stopTimer();
        if (device != null) {
            // 清理并关闭设备
            device.release();
            // 取消设备状态监听
            device.setStateListener(null);
            // 取消音频数据监听
            device.setAudioListener(null);
            // 取消设备事件监听
            device.setEventListener(null);
            device.setStatusListener(null);
        }
        // 关闭文件写入线程
        if (writeExecutor != null && !writeExecutor.isShutdown()) {
            // Queued tasks, including the close above, still run after shutdown; the write thread
            // is never recreated.
            writeExecutor.shutdown();
        }
        // 关闭音频数据处理线程
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }
        // The result maps and tempFilePath are kept, so getPartList and getFullText still answer
        // after release.
        recording = false;
        paused = false;
        durationMillis = 0L;
        accumulatedMillis = 0L;
        if (asrEngine != null) {
            asrEngine.release();
        }
    }

    @Override
    public List<RecordPartListItem> getPartList() {
        // A new list in first-arrival pid order; changing it leaves the map untouched.
        return new ArrayList<>(partItems.values());
    }

    @Override
    public String getFullText() {
        StringBuilder res = new StringBuilder();
        // Joins the raw, uncleaned texts in first-arrival pid order, with no separator.
        ArrayList<RTASRData> reversed = new ArrayList<>(dataItems.values());
        for (RTASRData rtasrData : reversed) {
            res.append(rtasrData.getData());
        }
        return res.toString();
    }

    @Override
    public void setLanguage(String language) {
        // Read when the recognizer starts on RUNNING and checked by startRecording.
        this.language = language;
    }

    @Override
    public String getLanguage() {
        return language;
    }
}
