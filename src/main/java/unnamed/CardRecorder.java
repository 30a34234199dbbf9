package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.selviro.ai.data.RecordPartListItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Records from the connected card recorder through a RecordModel and turns the model's events into
 * the recorder's Callback. CardRecordService and CardRecordViewModel use it; the subclass is picked
 * by the device's type (TypeOneCardRecorder for type 1, else DefaultCardRecorder). Audio is 16 kHz
 * mono 16-bit PCM; exportToFile makes a WAV file of it in the app's records folder.
 */
public abstract class CardRecorder {

    public static final int SAMPLE_RATE = 16000;

    public interface Callback {
        void onRecordStart();

        void onRecordResume();

        void onRecordPause();

        void onRecordEnd();

        void onNeedSelectLang();
    }

    public interface OnProgressListener {
        /** length: samples of PCM that just arrived. */
        void onProgress(int length);
    }

    public interface OnInterruptListener {
        /** True when a phone call began, false when it ended. */
        void onInterrupt(Boolean interrupted);
    }

    public interface PathCallback {
        void onResult(String path);
    }

    protected String lang;
    protected Callback callback;
    protected OnProgressListener progressListener;
    protected OnInterruptListener interruptListener;
    protected RecordModel.PcmCallback pcmListener;
    protected RecordModel.ResultCallback<Long> durationListener;
    private Object modeListener;

    /** The model's events, passed on as the recorder's Callback. */
    protected final RecordModel.RecordListener modelListener = new RecordModel.RecordListener() {
        @Override
        public void onStart() {
            if (callback != null) callback.onRecordStart();
        }

        @Override
        public void onPause() {
            if (callback != null) callback.onRecordPause();
        }

        @Override
        public void onResume() {
            if (callback != null) callback.onRecordResume();
        }

        @Override
        public void onStop() {
            if (callback != null) callback.onRecordEnd();
        }

        @Override
        public void onLanguageMissing() {
            if (callback != null) callback.onNeedSelectLang();
        }
    };

    protected final RecordModel.PcmCallback modelPcm = (data, length) -> {
        if (pcmListener != null) pcmListener.onPcmData(data, length);
        if (progressListener != null) progressListener.onProgress(length);
    };

    protected final RecordModel.ResultCallback<Long> modelDuration = duration -> {
        if (durationListener != null) durationListener.onResult(duration);
    };

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return lang;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.progressListener = listener;
    }

    public void setPcmListener(RecordModel.PcmCallback listener) {
        this.pcmListener = listener;
    }

    public void setDurationListener(RecordModel.ResultCallback<Long> listener) {
        this.durationListener = listener;
    }

    /** Phone calls (audio mode in call / in communication) are reported to the listener. */
    public void setOnInterruptListener(OnInterruptListener listener) {
        this.interruptListener = listener;
        if (modeListener == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioManager am = audioManager();
            if (am != null) {
                AudioManager.OnModeChangedListener l = mode -> {
                    if (interruptListener != null) {
                        interruptListener.onInterrupt(isCallMode(mode));
                    }
                };
                try {
                    am.addOnModeChangedListener(AppContextProvider.getContext().getMainExecutor(), l);
                    modeListener = l;
                } catch (RuntimeException e) {
                    Logger.w("CardRecorder", "no audio mode updates: " + e.getMessage());
                }
            }
        }
    }

    /** The recorder for the connected device (by its type), or null when none is connected. */
    public static CardRecorder forCurrentDevice() {
        TransDevice device = TransDeviceManager.getInstance().getCurrentDevice();
        if (device == null) {
            return null;
        }
        if (device.getConfig() != null && device.getConfig().getDeviceType() == 1) {
            return new TypeOneCardRecorder();
        }
        return new DefaultCardRecorder();
    }

    /** Whether a phone call is going on now. */
    public static boolean isInCall() {
        AudioManager am = audioManager();
        return am != null && isCallMode(am.getMode());
    }

    private static boolean isCallMode(int mode) {
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    private static AudioManager audioManager() {
        Context context = AppContextProvider.getContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract boolean isAvailable();

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract boolean isRecording();

    public abstract boolean isPaused();

    /** Recorded time in milliseconds, pauses left out. */
    public abstract long getDuration();

    public abstract List<RecordPartListItem> getListData();

    public abstract String getTextData();

    /** Answers the path of the PCM recorded so far; recording goes on into the same file. */
    public abstract void saveToFile(PathCallback callback);

    /** Closes the PCM file and answers the path of a WAV copy of it, or null. */
    public abstract void exportToFile(PathCallback callback);

    /** Deletes the temporary PCM file. */
    public abstract void discard();

    public void release() {
        if (modeListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioManager am = audioManager();
            if (am != null) {
                am.removeOnModeChangedListener((AudioManager.OnModeChangedListener) modeListener);
            }
            modeListener = null;
        }
    }

    /** Writes a WAV copy of a 16 kHz mono PCM file into files/records; null on failure. */
    public static String pcmToWav(String pcmPath) {
        Context context = AppContextProvider.getContext();
        if (pcmPath == null || context == null) {
            return null;
        }
        File pcm = new File(pcmPath);
        if (!pcm.exists()) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "records");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File wav = new File(dir, "record_" + System.currentTimeMillis() + ".wav");
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wav)) {
            out.write(wavHeader(pcm.length(), SAMPLE_RATE, 1));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.e("CardRecorder", "pcmToWav error " + e.getMessage());
            return null;
        }
        return wav.getAbsolutePath();
    }

    /** The 44-byte header of a 16-bit PCM WAV file. */
    public static byte[] wavHeader(long pcmLength, int sampleRate, int channels) {
        long byteRate = (long) sampleRate * channels * 2;
        long riffLength = pcmLength + 36;
        return new byte[]{
                'R', 'I', 'F', 'F',
                (byte) riffLength, (byte) (riffLength >> 8), (byte) (riffLength >> 16), (byte) (riffLength >> 24),
                'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
                16, 0, 0, 0, 1, 0, (byte) channels, 0,
                (byte) sampleRate, (byte) (sampleRate >> 8), (byte) (sampleRate >> 16), (byte) (sampleRate >> 24),
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), (byte) (byteRate >> 24),
                (byte) (channels * 2), 0, 16, 0,
                'd', 'a', 't', 'a',
                (byte) pcmLength, (byte) (pcmLength >> 8), (byte) (pcmLength >> 16), (byte) (pcmLength >> 24)
        };
    }
}
