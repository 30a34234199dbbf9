/*
 * Turns a picked audio file into recogniser results on a worker thread. importAudio posts onStart,
 * then run copies the content into a timestamped file under files/records and reduces it to 16 kHz
 * mono 16-bit little-endian PCM through readWav or decode and then toMono16k. That PCM is fed
 * frame by frame to an AsrModel set to external audio. Results come back through onResult, which
 * keys them by pid into parts and texts under the parts lock and stamps each new pid with the
 * volatile position the feed loop last wrote. filePath, lang and duration are set during the run
 * and, with getParts and getText, are read once it ends.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.RecordPartListItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports an audio file chosen by the user: copies it into the app's records folder, decodes it to
 * 16 kHz mono 16-bit PCM (WAV directly, other formats through MediaCodec) and runs the PCM through
 * a real-time recogniser as external audio, telling the callback how long is left. The recognised
 * parts and text stay here until the record is saved.
 */
public class AudioFileImporter {

    public static final String TAG = "AudioFileImporter";
    public static final int SAMPLE_RATE = 16000;
    /** 40 ms of 16 kHz 16-bit mono PCM, the recogniser's frame. */
    public static final int FRAME_BYTES = 1280;
    /** Pause between frames; the recognisers take audio faster than real time. */
    public static final long FRAME_DELAY_MS = 5;
    /** How long to wait for the last results after the audio has gone. */
    public static final long FINISH_WAIT_MS = 1500;

    /**
     * Every method is posted through MainThreadHandler; run posts either onSuccess or onError as
     * its last step, and an exception anywhere in run also ends in onError.
     */
    public interface Callback {
        void onStart();

        /** maxTime: milliseconds of work left (estimate). */
        void onProgress(int maxTime);

        void onError(String errorMsg);

        void onSuccess();
    }

    /**
     * Keyed by recogniser pid in first-arrival order; synchronizing on this map guards texts as
     * well.
     */
    private final Map<String, RecordPartListItem> parts = new LinkedHashMap<>();
    /**
     * The raw, uncleaned result text for each pid, in the same order as parts.
     */
    private final Map<String, String> texts = new LinkedHashMap<>();
    /**
     * Start in milliseconds of the frame being fed, written by the import thread and read in
     * onResult, which may run on another thread.
     */
    private volatile long position;

    public String filePath;
    public String lang;
    /**
     * Length of the decoded PCM at 32 bytes per millisecond; for example, 320000 bytes gives
     * 10000.
     */
    public long duration;

    /** Runs the import on a new thread; the callback is called on the main thread. */
    public void importAudio(Uri uri, String lang, Callback callback) {
        this.lang = lang;
        // Posted before the worker starts, so on the main queue it comes ahead of any progress or
        // end callback.
        MainThreadHandler.getInstance().post(callback::onStart);
        new Thread(() -> {
            try {
                run(uri, lang, callback);
            } catch (Exception e) {
                Logger.e(TAG, "import failed", e);
                // Some exceptions carry no message; toString then still gives the class name.
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                MainThreadHandler.getInstance().post(() -> callback.onError(msg));
            }
        }, TAG).start();
    }

    private void run(Uri uri, String lang, Callback callback) throws IOException, InterruptedException {
        Context context = AppContextProvider.getContext();
        File dir = new File(context.getFilesDir(), "records");
        // The folder is created only when it is missing, and a failed creation stops the import
        // before anything is copied.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The copy takes its extension from the source name, or .audio when it has none.
        File copy = new File(dir, "import_" + System.currentTimeMillis() + extension(uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            // openInputStream can return null, and try-with-resources does not close a null
            // resource, so the check turns that case into a clear IOException.
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        // Set before decoding, so a file that fails to decode still leaves filePath pointing at
        // its copy.
        filePath = copy.getAbsolutePath();
        // A WAV file is detected by its header rather than its name and parsed by hand; every
        // other format goes through MediaExtractor and MediaCodec.
        byte[] pcm = isWav(copy) ? readWav(copy) : decode(copy);
        // Less than one 1280-byte frame counts as empty.
        if (pcm.length < FRAME_BYTES) {
            throw new IOException("no audio in the file");
        }
        duration = pcm.length * 1000L / (SAMPLE_RATE * 2);

        AsrModel model = RecordViewModel.newAsrModel();
        model.setUseExternalAudio(true);
        model.setCachePath(new File(context.getCacheDir(), "import_" + System.currentTimeMillis() + ".pcm").getAbsolutePath());
        model.setResultCallback(this::onResult);
        // A one-element array lets the lambda write the error; String.valueOf turns a null message
        // into "null", so even a messageless error marks the run as failed, and a later error
        // overwrites an earlier one.
        final String[] failure = {null};
        model.setErrorCallback(e -> failure[0] = String.valueOf(e.getMessage()));
        model.startWithLanguage(TAG, lang);
        // The recogniser connects first; audio before that is dropped.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s and stops early on an error; after a timeout the audio
        // is fed anyway.
        while (!model.isRunning() && System.currentTimeMillis() < deadline && failure[0] == null) {
            Thread.sleep(20);
        }
        // A further fixed 200 ms wait follows, even when the model was running at once.
        Thread.sleep(200);
        long lastProgress = 0;
        // The loop stops at the first reported error and leaves the rest unfed; the last frame may
        // be shorter than 1280 bytes.
        for (int off = 0; off < pcm.length && failure[0] == null; off += FRAME_BYTES) {
            int len = Math.min(FRAME_BYTES, pcm.length - off);
            byte[] frame = new byte[len];
            System.arraycopy(pcm, off, frame, 0, len);
            // For example, off 64000 gives 2000 ms.
            position = off * 1000L / (SAMPLE_RATE * 2);
            model.feedExternalAudio(frame);
            long now = System.currentTimeMillis();
            // Progress is posted at most about every 500 ms; the first frame always posts because
            // lastProgress starts at 0.
            if (now - lastProgress > 500) {
                lastProgress = now;
                // Remaining whole frames times the 5 ms pause plus the final wait; for example,
                // 320000 bytes left is 250 frames, giving 1250 + 1500 = 2750 ms. The time spent in
                // feedExternalAudio is not counted.
                int left = (int) ((pcm.length - off) / FRAME_BYTES * FRAME_DELAY_MS + FINISH_WAIT_MS);
                MainThreadHandler.getInstance().post(() -> callback.onProgress(left));
            }
            Thread.sleep(FRAME_DELAY_MS);
        }
        // Results that arrive during the final wait are stamped at the end of the audio.
        position = duration;
        Thread.sleep(FINISH_WAIT_MS);
        model.stopRecognition();
        // The model is stopped and given 200 ms before release.
        Thread.sleep(200);
        model.release();
        // An error reported at any point, even during the final wait, ends in onError, while the
        // parts gathered so far stay in the maps.
        if (failure[0] != null) {
            String msg = failure[0];
            MainThreadHandler.getInstance().post(() -> callback.onError(msg));
            return;
        }
        MainThreadHandler.getInstance().post(callback::onSuccess);
    }

    private void onResult(RTASRData data) {
        // Results without a pid, or whose cleaned text is empty, are dropped.
        if (data == null || StringUtils.isEmpty(data.getPid())) {
            return;
        }
        String text = StringUtils.clean(data.getData());
        if (StringUtils.isEmpty(text)) {
            return;
        }
        synchronized (parts) {
            RecordPartListItem old = parts.get(data.getPid());
            // A pid seen before keeps its first time, so an updated sentence stays anchored where
            // it was first heard; the role comes from the result.
            parts.put(data.getPid(), new RecordPartListItem(data.getPid(), text, old != null ? old.getTime() : position, data.getRole()));
            texts.put(data.getPid(), data.getData());
        }
    }

    public List<RecordPartListItem> getParts() {
        synchronized (parts) {
            // A copy is made under the lock, so the caller can iterate while results still arrive.
            return new ArrayList<>(parts.values());
        }
    }

    public String getText() {
        StringBuilder sb = new StringBuilder();
        synchronized (parts) {
            // The texts are joined with no separator, in first-arrival order of their pids.
            for (String t : texts.values()) {
                sb.append(t);
            }
        }
        return sb.toString();
    }

    private static String extension(Uri uri) {
        String last = uri.getLastPathSegment();
        int dot = last == null ? -1 : last.lastIndexOf('.');
        // The dot must leave at most four characters after it: "song.mp3" gives ".mp3",
        // "clip.flac" gives ".flac", and a segment with no dot gives ".audio".
        return dot >= 0 && last.length() - dot <= 5 ? last.substring(dot) : ".audio";
    }

    private static boolean isWav(File file) throws IOException {
        byte[] head = new byte[12];
        try (InputStream in = new java.io.FileInputStream(file)) {
            // If a single read returns fewer than 12 bytes, the file counts as not WAV.
            if (in.read(head) < 12) return false;
        }
        // Bytes 0–3 must be "RIFF" and 8–11 "WAVE"; the size in bytes 4–7 is not checked.
        return head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'A' && head[10] == 'V' && head[11] == 'E';
    }

    /** 16-bit PCM WAV (any rate and channel count) as 16 kHz mono PCM. */
    static byte[] readWav(File file) throws IOException {
        byte[] all = java.nio.file.Files.readAllBytes(file.toPath());
        ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        // These defaults apply if the data chunk comes before any fmt chunk.
        int channels = 1, rate = SAMPLE_RATE, bits = 16;
        // Chunks start after the 12-byte RIFF header, and each has a 4-byte id and a 4-byte
        // little-endian size.
        int pos = 12;
        while (pos + 8 <= all.length) {
            String id = new String(all, pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int size = b.getInt(pos + 4);
            int body = pos + 8;
            if ("fmt ".equals(id)) {
                // Channels are read at offset 2 of the fmt body, the sample rate at 4 and bits per
                // sample at 14.
                channels = b.getShort(body + 2);
                rate = b.getInt(body + 4);
                bits = b.getShort(body + 14);
            } else if ("data".equals(id)) {
                if (bits != 16) {
                    throw new IOException("only 16-bit WAV is supported");
                }
                // The size is clamped to the bytes present, so a truncated file still yields what
                // it holds.
                int len = Math.min(size, all.length - body);
                short[] samples = new short[len / 2];
                b.position(body);
                // The short view starts at body and keeps b's little-endian order.
                b.asShortBuffer().get(samples, 0, samples.length);
                return toMono16k(samples, channels, rate);
            }
            // Chunks are padded to an even length; for example, size 5 puts the next chunk at body
            // + 6.
            pos = body + size + (size & 1);
        }
        throw new IOException("no data in the WAV file");
    }

    /** Other formats through the platform decoder. */
    private static byte[] decode(File file) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int track = -1;
            MediaFormat format = null;
            // The first track whose MIME type starts with audio/ is decoded, and any others are
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    format = f;
                    break;
                }
            }
            if (track < 0) {
                throw new IOException("no audio track");
            }
            extractor.selectTrack(track);
            MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // These are taken from the track format first and replaced when the codec reports its
            // actual output format.
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            while (!outputDone) {
                if (!inputDone) {
                    // Both dequeue calls wait at most 10 ms (10000 µs) on each pass.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means no samples are left, so an empty buffer carrying
                        // the end-of-stream flag is queued once.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // Output is drained on every pass, alternating with input, until the end-of-stream
                // flag appears on an output buffer.
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = codec.getOutputFormat();
                    channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } else if (outIndex >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                    byte[] chunk = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    out.write(chunk, 0, chunk.length);
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
            codec.stop();
            codec.release();
            byte[] bytes = out.toByteArray();
            short[] samples = new short[bytes.length / 2];
            // The decoded bytes are read as 16-bit little-endian samples, and a trailing odd byte
            // is dropped.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return toMono16k(samples, channels, rate);
        } finally {
            extractor.release();
        }
    }

    /** Mixes the channels down and resamples (linear) to 16 kHz; little-endian bytes. */
    static byte[] toMono16k(short[] interleaved, int channels, int rate) {
        // A channel count of zero or less is treated as mono.
        channels = Math.max(1, channels);
        // A trailing incomplete frame is dropped.
        int frames = interleaved.length / channels;
        double[] mono = new double[frames];
        for (int i = 0; i < frames; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += interleaved[i * channels + c];
            }
            mono[i] = sum / (double) channels;
        }
        // For example, 44100 frames at 44100 Hz become 16000 output frames.
        int outFrames = rate == SAMPLE_RATE ? frames : (int) ((long) frames * SAMPLE_RATE / rate);
        ByteBuffer out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < outFrames; i++) {
            // For example, at 44100 Hz output frame 1 maps to source 2.75625 and is interpolated
            // between frames 2 and 3 with weight 0.75625.
            double src = rate == SAMPLE_RATE ? i : i * (double) rate / SAMPLE_RATE;
            int i0 = (int) src;
            // The last source frame is reused as its own neighbour.
            int i1 = Math.min(i0 + 1, frames - 1);
            double v = mono[i0] + (mono[i1] - mono[i0]) * (src - i0);
            // The value is rounded and clamped to the 16-bit range before it is stored.
            out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v))));
        }
        return out.array();
    }
}
