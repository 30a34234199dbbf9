/*
 * Converts a recorded 16-bit PCM file into an AAC-LC file that can be played on its own. pcmToAac
 * feeds the PCM into MediaCodec's AAC encoder in chunks and drains the encoded frames in the same
 * loop. Each frame is written with a 7-byte ADTS header from writeAdtsHeader in front of it.
 * convert is the same call under another name.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Exports a recording: 16-bit PCM file to an AAC-LC file (ADTS stream) with the platform's AAC
 * encoder (MediaCodec).
 */
public class AudioConverter {
    public static final String TAG = "AudioConverter";
    private static final int BIT_RATE = 64000;
    private static final long TIMEOUT_US = 10000;
    /**
     * A rate's position in this table is the ADTS sampling-frequency index, so 16000 is index 8.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** Converts; true when the AAC file was written. */
    public static boolean pcmToAac(String pcmPath, String aacPath, int sampleRate, int channels) {
        File pcm = new File(pcmPath);
        // A missing or empty file returns false before any encoder or output file is opened.
        if (!pcm.isFile() || pcm.length() == 0) {
            Logger.e(TAG, "no PCM at " + pcmPath);
            return false;
        }
        // Declared outside the try so the finally block can stop and release the encoder even when
        // configure or start throws.
        MediaCodec codec = null;
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(aacPath)) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[4096];
            boolean inputDone = false;
            long presentationUs = 0;
            // Two bytes per sample, so 16000 Hz mono gives 32000 bytes per second.
            int bytesPerSecond = sampleRate * channels * 2;
            while (true) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inIndex);
                        buffer.clear();
                        // Never reads more than the encoder's input buffer can hold.
                        int read = in.read(chunk, 0, Math.min(chunk.length, buffer.remaining()));
                        // At end of file an empty buffer carrying END_OF_STREAM is queued and
                        // feeding stops. Draining continues until the encoder passes the flag
                        // back.
                        if (read <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, read);
                            codec.queueInputBuffer(inIndex, 0, read, presentationUs, 0);
                            // The timestamp advances by the audio duration of the chunk: 4096
                            // bytes at 32000 bytes per second adds 128000 µs.
                            presentationUs += 1000000L * read / bytesPerSecond;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // The codec-config buffer is skipped because each ADTS header already carries
                    // the profile, rate and channels.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer encoded = codec.getOutputBuffer(outIndex);
                        byte[] frame = new byte[info.size + 7];
                        writeAdtsHeader(frame, frame.length, sampleRate, channels);
                        encoded.position(info.offset);
                        encoded.get(frame, 7, info.size);
                        out.write(frame);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop exits only here, once the end-of-stream flag comes out of the
                    // encoder.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "pcmToAac failed: " + e.getMessage());
            return false;
        } finally {
            if (codec != null) {
                try {
                    // stop can throw if the codec never started; the error is swallowed so that
                    // release still runs.
                    codec.stop();
                } catch (RuntimeException ignore) {
                }
                codec.release();
            }
        }
    }

    public static boolean convert(String pcmPath, String aacPath, int sampleRate, int channels) {
        return pcmToAac(pcmPath, aacPath, sampleRate, channels);
    }

    /** ADTS header (7 bytes, no CRC) for one AAC-LC frame of packetLength bytes including the header. */
    static void writeAdtsHeader(byte[] packet, int packetLength, int sampleRate, int channels) {
        // Index 8 (16000 Hz) is the fallback for a rate that is not in the table.
        int freqIndex = 8;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                freqIndex = i;
                break;
            }
        }
        int profile = 2; // AAC LC
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        // Packs two bits of profile minus one, four bits of frequency index and the top bit of the
        // channel count.
        packet[2] = (byte) (((profile - 1) << 6) + (freqIndex << 2) + (channels >> 2));
        packet[3] = (byte) (((channels & 3) << 6) + (packetLength >> 11));
        // Bytes 3 to 5 hold the 13-bit frame length: for 200 bytes, byte 4 is 25 and byte 5's top
        // bits are 0.
        packet[4] = (byte) ((packetLength & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLength & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }
}
