/*
 * Records audio from the engine obtained through RecordManager. Byte chunks from the data listener
 * are cut into frames and decoded to 16-bit PCM on a single-thread decode executor. The decoded
 * PCM goes to the PCM callback and is appended to a cache file through a separate single-thread
 * write executor. The state listener drives the lifecycle: RUNNING opens or reopens the file and
 * starts a one-second timer, and STOPPED closes the file and reports the final duration. Elapsed
 * time is the accumulated milliseconds of finished segments plus the segment running since
 * segmentStart, so paused time is left out.
 */
package unnamed;

import android.content.Context;

import com.bluetrum.abaudiotool.AudioTool;
import com.selviro.ai.data.RecordPartListItem;
import com.selviro.ai.data.StateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CardRecordModelImpl2 implements RecordModel {

    public static final String TAG = "CardRecordModelImpl";

    public static final String TEMP_FILE_NAME = "temp_card_record_audio.pcm";

    /**
     * Initial path with no timestamp; initPcmStream replaces it with a timestamped name whenever a
     * fresh recording begins, so queries made before any recording look at this fixed name.
     */
    public String tempFilePath = AppContextProvider.getContext().getCacheDir()
            + File.separator
            + TEMP_FILE_NAME;

    public final RecordEngine recorder;

    public ScheduledExecutorService timer;
    /**
     * These flags and duration are volatile because the timer thread, engine listener callbacks
     * and decode tasks read them on different threads.
     */
    public volatile boolean recording = false;
    public volatile boolean paused = false;
    public volatile long duration = 0;

    /**
     * Milliseconds of completed segments only; the running segment is folded in by pauseRecording
     * or STOPPED, and the timer adds it just to the reported duration.
     */
    public long accumulated = 0;

    /**
     * Wall-clock start of the current running segment, or 0 when no segment is open; the
     * greater-than-zero checks stop a pause followed by a stop from counting the same time twice.
     */
    public long segmentStart = 0;

    /**
     * Opened by initPcmStream and closed by closePcmStream; written only from tasks on
     * writeExecutor.
     */
    public FileOutputStream pcmStream;

    /**
     * Its single thread runs file writes, the close done by queryRecordFile and temp-file deletion
     * in the order they were submitted.
     */
    public final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    public ExecutorService decodeExecutor;
    /**
     * Native decoder handle; 0 means none exists, and decode tasks skip their work while it is 0.
     */
    public long decoderId = 0;

    public ResultCallback<Long> durationCallback;

    public RecordListener listener;

    public PcmCallback dataCallback;

    /**
     * When the engine is missing the constructor returns early, so no listeners are set, decoderId
     * stays 0 and every engine-facing method does nothing.
     */
    public CardRecordModelImpl2() {
        recorder = RecordManager.getInstance().getEngine();
        if (recorder == null) {
            return;
        }
        recorder.setStateListener(stateHandler);
        recorder.setDataListener(dataHandler);
        recorder.setCommandListener(commandHandler);
        // The decoder is created once per instance and destroyed only in release.
        decoderId = AudioTool.createDecoder(16000, 1);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public void release() {
        // Closes the file and stops the timer first, then detaches the engine listeners, shuts
        // down both executors and frees the native decoder before the flags are reset.
        closePcmStream();
        stopTimer();

        if (recorder != null) {
            recorder.release();
            recorder.setStateListener(null);
            recorder.setDataListener(null);
            recorder.setCommandListener(null);
            recorder.checkReady(null);
        }

        if (writeExecutor != null && !writeExecutor.isShutdown()) {
            writeExecutor.shutdown();
        }

        if (decodeExecutor != null && !decodeExecutor.isShutdown()) {
            decodeExecutor.shutdown();
            decodeExecutor = null;
        }

        // Resetting the handle to 0 keeps a second release from destroying the same decoder again.
        // The lock keeps the decoder from being destroyed while a decode call is using it.
        synchronized (this) {
            if (decoderId != 0) {
                AudioTool.destroyDecoder(decoderId);
                decoderId = 0;
            }
        }
        recording = false;
        paused = false;
        duration = 0;
        accumulated = 0;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isAvailable() {
        if (recorder != null) {
            return recorder.isAvailable();
        }
        return false;
    }

    @Override
    public void start() {
        if (recorder != null) {
            recorder.start();
        }
    }

    @Override
    public void stop() {
        // A paused recording ends too: with the pause cleared, the STOPPED that follows takes the
        // final-stop path.
        paused = false;
        if (recorder != null) {
            recorder.stop();
        }
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void suspendEngine() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    @Override
    public void resumeIfPaused() {
        // Resumes the engine only after a user pause; the RUNNING state that follows reopens the
        // file in append mode and restarts the timer.
        if (recording && paused && recorder != null) {
            recorder.resume();
        }
    }

    @Override
    public void pauseRecording() {
        // Folds the running segment into accumulated before pausing, e.g. accumulated 4000 with
        // segmentStart 10000 ms ago gives duration 14000, reported at once; the engine is paused
        // only after the duration is frozen.
        if (recording && !paused) {
            paused = true;
            stopTimer();
            synchronized (this) {
                final long now = System.currentTimeMillis();
                if (segmentStart > 0) {
                    accumulated += (now - segmentStart);
                    segmentStart = 0;
                }
                duration = accumulated;
            }
            notifyDuration();
            if (recorder != null) {
                recorder.pause();
            }
        }
    }

    @Override
    public void resumeEngine() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    @Override
    public void queryRecordFile(final ResultCallback<String> callback) {
        if (callback == null) {
            return;
        }
        // Runs after every queued write and closes the stream first, so the file is complete; the
        // callback fires on the write thread with the path, or with null when the context or file
        // is missing.
        writeExecutor.execute(() -> {
            closePcmStream();
            final Context context = AppContextProvider.getContext();
            if (context == null) {
                callback.onResult(null);
                return;
            }
            final String path = tempFilePath;
            final File file = new File(path);
            if (file.exists()) {
                callback.onResult(path);
            } else {
                callback.onResult(null);
            }
        });
    }

    @Override
    public void fetchRecordFile(final ResultCallback<String> callback) {
        if (callback == null) {
            return;
        }
        // Works like queryRecordFile but leaves the stream open, so data may still be appended
        // after the path is returned.
        writeExecutor.execute(() -> {
            final Context context = AppContextProvider.getContext();
            if (context == null) {
                callback.onResult(null);
                return;
            }
            final String path = tempFilePath;
            final File file = new File(path);
            if (file.exists()) {
                callback.onResult(path);
            } else {
                callback.onResult(null);
            }
        });
    }

    @Override
    public void setDurationCallback(ResultCallback<Long> callback) {
        this.durationCallback = callback;
    }

    @Override
    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLanguage(String language) {
    }

    @Override
    public void cleanTempFile() {
        if (writeExecutor != null && !writeExecutor.isShutdown()) {
            // Deletion is queued behind pending writes on the same thread, so it cannot run in the
            // middle of a write.
            writeExecutor.execute(() -> {
                final Context context = AppContextProvider.getContext();
                if (context == null) {
                    return;
                }
                final File file = new File(tempFilePath);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    Logger.d(TAG, "cleanTempFile result " + deleted);
                }
            });
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setDataCallback(PcmCallback callback) {
        dataCallback = callback;
    }

    @Override
    public void queryReady(ResultCallback<Boolean> callback) {
        if (recorder != null) {
            // The result is forwarded on whatever thread the engine calls back on; nothing happens
            // when the engine is missing.
            recorder.checkReady(aBoolean -> {
                if (callback != null) {
                    callback.onResult(aBoolean);
                }
            });
        }
    }

    @Override
    public List<RecordPartListItem> getRecordParts() {
        return new ArrayList<>();
    }

    // command 1 resumes the engine, command 2 suspends it
    public final RecordEngine.CommandListener commandHandler = commandCode -> {
        if (commandCode == 1) {
            resumeEngine();
        } else if (commandCode == 2) {
            suspendEngine();
        }
    };

    public final RecordEngine.Listener<StateInfo> stateHandler = stateInfo -> {
        Logger.d(TAG, "stateInfo " + stateInfo.toString());
        switch (stateInfo.getState()) {
            case IDLE:
            case START_FAILED: {
                // A stop or failure while paused leaves recording true, so a later resume still
                // counts as the same recording.
                if (!paused) {
                    recording = false;
                }
                break;
            }

            case RUNNING: {
                // Resume after a pause: accumulated is kept and data is appended to the same file
                // instead of starting a new one.
                if (paused) {
                    paused = false;
                    initPcmStream(true);
                    ensureDecodeExecutor();
                } else if (!recording) {
                    recording = true;
                    paused = false;
                    accumulated = 0;
                    initPcmStream(false);
                    ensureDecodeExecutor();
                    if (listener != null) {
                        listener.onStart();
                    }
                } else if (segmentStart > 0) {
                    accumulated += (System.currentTimeMillis() - segmentStart);
                }
                // Restarting the timer also sets segmentStart to now, which opens a new segment.
                startTimer();
                break;
            }

            case STOPPED: {
                // An engine stop during a pause releases the file and decode thread but keeps the
                // flags and accumulated time, so resuming continues the recording.
                if (paused) {
                    closePcmStreamAfterWrites();
                    shutdownDecodeExecutor();
                    return;
                }
                recording = false;
                paused = false;
                closePcmStreamAfterWrites();
                shutdownDecodeExecutor();

                // Adds the last open segment; segmentStart is already 0 if pauseRecording counted
                // it.
                synchronized (this) {
                    final long now = System.currentTimeMillis();
                    if (segmentStart > 0) {
                        accumulated += (now - segmentStart);
                        segmentStart = 0;
                    }
                    duration = accumulated;
                }

                stopTimer();

                notifyDuration();
                // Reset after the notification, so the callback receives the total while duration
                // keeps it for getDuration.
                accumulated = 0;
                if (listener != null) {
                    listener.onStop();
                }
                break;
            }
        }
    };

    public final RecordEngine.Listener<byte[]> dataHandler = data -> {
        // Drops chunks that arrive outside an active, unpaused recording before any work is handed
        // to another thread.
        if (data == null || data.length == 0 || !recording || paused) {
            return;
        }
        // 只有在录音状态且不在暂停时才处理数据
        final Executor executor = decodeExecutor;
        if (executor != null) {
            try {
                executor.execute(() -> {
                    if (data.length < 10) {
                        return;
                    }

                    if (decoderId == 0) {
                        Logger.e(TAG, "decoderId is invalid");
                        return;
                    }

                    // 2. 将 Flash 数据按 40 字节（1帧）切片
                    int frameSize = 40;
                    int offset = 0;

                    // For example, a 100-byte chunk is cut into 40, 40 and 20 bytes, giving three
                    // 640-byte PCM writes in that order.
                    while (offset < data.length) {
                        // 计算当前要处理的数据长度，防止数组越界
                        int readLen = Math.min(frameSize, data.length - offset);
                        byte[] oneFrame = new byte[frameSize];
                        System.arraycopy(data, offset, oneFrame, 0, readLen);

                        // 3. 准备解码缓冲区 (PCM 16bit, 320 shorts = 640 bytes)
                        short[] pcmBuffer = new short[320];

                        // 4. 执行解码
                        synchronized (CardRecordModelImpl2.this) {
                            if (decoderId == 0) {
                                return;
                            }
                            AudioTool.decode(decoderId, oneFrame, frameSize, pcmBuffer, 320, false);
                        }
                        // 5. 拿到解码后的 PCM 进行业务处理
                        if (dataCallback != null) {
                            // The callback receives the PCM on the decode thread, before the bytes are
                            // queued for writing.
                            dataCallback.onPcmData(pcmBuffer, 320);
                        }

                        // 6. 解码后的 PCM 还原为 byte[] 写入流（便于保存为 pcm/wav）
                        byte[] pcmBytes = PcmUtil.toBytes(pcmBuffer);
                        // Writing is handed to writeExecutor so the decode thread never waits on file
                        // I/O.
                        writePcm(pcmBytes, 0, pcmBytes.length);

                        offset += readLen;
                    }
                });
            } catch (RejectedExecutionException e) {
                Logger.d(TAG, "audio chunk dropped");
            }
        }
    };

    /**
     * pcmStream is cleared only when close succeeds; if close throws, the field still holds the
     * stream.
     */
    public final void closePcmStream() {
        final FileOutputStream fos = pcmStream;
        if (fos == null) {
            return;
        }
        try {
            fos.close();
            pcmStream = null;
            Logger.d(TAG, "closePcmOutputStream");
        } catch (IOException e) {
            Logger.e(TAG, "closePcmOutputStream error " + e.getMessage());
        }
    }

    /**
     * Closes the open stream on the write thread once the decode tasks queued so far have handed
     * it their writes; a stream opened meanwhile stays open.
     */
    public final void closePcmStreamAfterWrites() {
        final FileOutputStream fos = pcmStream;
        if (fos == null) {
            return;
        }
        final Runnable close = () -> {
            try {
                writeExecutor.execute(() -> {
                    try {
                        fos.close();
                        if (pcmStream == fos) {
                            pcmStream = null;
                        }
                    } catch (IOException e) {
                        Logger.e(TAG, "closePcmOutputStream error " + e.getMessage());
                    }
                });
            } catch (RejectedExecutionException e) {
                Logger.d(TAG, "closePcmOutputStream after release");
            }
        };
        final ExecutorService executor = decodeExecutor;
        if (executor != null) {
            executor.execute(close);
        } else {
            close.run();
        }
    }

    /**
     * @param append 是否追加
     * @noinspection DataFlowIssue
     */
    public final void initPcmStream(boolean append) {
        final Context context = AppContextProvider.getContext();
        if (context == null) {
            return;
        }
        if (!append) {
            // Each fresh recording gets a new timestamped name, so only a file with that exact
            // name is deleted, while append mode keeps using the current name.
            tempFilePath = context.getCacheDir() + File.separator + TEMP_FILE_NAME.replace(".pcm", "") + "_" + System.currentTimeMillis() + ".pcm";
        }
        final File f = new File(tempFilePath);
        try {
            if (!append && f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
            // If opening fails the error is only logged and pcmStream is left unchanged.
            pcmStream = new FileOutputStream(f, append);
            Logger.d(TAG, "initPcmOutputStream append = " + append);
        } catch (IOException e) {
            Logger.e(TAG, "initPcmOutputStream error " + e.getMessage());
        }
    }

    public final void ensureDecodeExecutor() {
        // A new executor is created after each stop because shutdownDecodeExecutor shuts down and
        // nulls the old one.
        if (decodeExecutor == null || decodeExecutor.isShutdown()) {
            decodeExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public final void notifyDuration() {
        if (durationCallback != null) {
            durationCallback.onResult(duration);
        }
    }

    public final void shutdownDecodeExecutor() {
        // Shutdown lets already-queued decode tasks finish, and the null field makes dataHandler
        // drop new chunks.
        if (decodeExecutor != null && !decodeExecutor.isShutdown()) {
            decodeExecutor.shutdown();
            decodeExecutor = null;
        }
    }

    public final void startTimer() {
        // Any previous timer is shut down so that only one ticker updates duration.
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
        timer = Executors.newScheduledThreadPool(1);
        segmentStart = System.currentTimeMillis();
        // Ticks at once and then every second, e.g. accumulated 5000 with segmentStart 3000 ms ago
        // gives duration 8000.
        timer.scheduleWithFixedDelay(() -> {
            synchronized (this) {
                if (recording && !paused && segmentStart > 0) {
                    final long now = System.currentTimeMillis();
                    final long segment = now - segmentStart;
                    duration = accumulated + segment;
                    notifyDuration();
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public final void stopTimer() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
            timer = null;
        }
    }

    /**
     * Returns at once; the write happens later on writeExecutor against whatever stream is open
     * then, and is skipped if none is open.
     */
    public final void writePcm(final byte[] data, final int off, final int len) {
        if (writeExecutor == null) {
            return;
        }
        writeExecutor.execute(() -> {
            final FileOutputStream fos = pcmStream;
            if (fos == null) {
                return;
            }
            try {
                fos.write(data, off, len);
            } catch (IOException e) {
                Logger.e(TAG, "writePcmData error " + e.getMessage());
            }
        });
    }


}
