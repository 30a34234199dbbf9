/*
 * Decodes barcodes from camera YUV frames with ZXing's MultiFormatReader, using the hints,
 * multiDecode flag and decodeConfig inherited from AreaRectAnalyzer. decodeYuv wraps the frame as
 * a luminance source and passes it to decodeSource, which tries a local binarizer and, when its
 * flag is set, a global one. If nothing is found, a rotated copy and then an inverted view are
 * tried when the config enables them. One reader serves every pass and is reset after each frame.
 */
package unnamed;

import androidx.annotation.Nullable;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.DecodeConfig;
import com.king.zxing.analyze.AreaRectAnalyzer;

import com.king.logx.LogX;

import java.util.Map;

public class BarcodeDecoder extends AreaRectAnalyzer {
    public MultiFormatReader reader;

    public BarcodeDecoder() {
        // The cast picks the DecodeConfig overload; a bare null would match both the Map and
        // DecodeConfig constructors and not compile.
        this((DecodeConfig) null);
    }

    public BarcodeDecoder(@Nullable Map<DecodeHintType, Object> hints) {
        this(new DecodeConfig().setHints(hints));
    }

    public BarcodeDecoder(@Nullable DecodeConfig options) {
        super(options);

        initReader();
    }

    private void initReader() {
        this.reader = new MultiFormatReader();
    }

    @Override
    @Nullable
    public Result decodeYuv(byte[] data, int width, int height, int left, int top, int pixelStride, int rowStride) {
        long startTs = 0;

        Result result = null;
        try {
            startTs = System.currentTimeMillis();
            // Hints must be set before decodeWithState, which reuses the readers built from the
            // last setHints call.
            reader.setHints(hints);

            LuminanceSource rawSrc = new PlanarYUVLuminanceSource(data, width, height, left, top, pixelStride, rowStride, false);
            result = decodeSource(rawSrc, multiDecode);

            if (null == result) {
                if (null != decodeConfig) {
                    if (decodeConfig.isRotateEnabled()) {
                        // rotate the image by 90 degrees to find vertical barcodes
                        var rawData = new byte[data.length];
                        for (var row = 0; row < height; row++) {
                            for (var col = 0; col < width; col++) {
                                // Clockwise rotation: pixel (row, col) lands at new row col, new
                                // column height-row-1, in a buffer whose row length is height.
                                // With width 3 and height 2, pixel (0,0) goes to index 0*2+2-0-1 =
                                // 1.
                                rawData[col * height + height - row - 1] = data[row * width + col];
                            }
                        }

                        // Each argument pair is passed swapped for the rotated buffer.
                        LuminanceSource src = new PlanarYUVLuminanceSource(rawData, height, width, top, left, rowStride,
                            pixelStride, false);
                        result = decodeSource(src, decodeConfig.isRotateMultiDecode());
                    }

                    if (null == result && decodeConfig.isInvertEnabled()) {
                        // Inversion uses the original, unrotated source.
                        result = decodeSource(rawSrc.invert(), decodeConfig.isInvertMultiDecode());
                    }

                }
            }

            if (null != result) {
                LogX.d("Found barcode in " + (System.currentTimeMillis() - startTs) + " ms");
            }
        } catch (Exception e) {
        } finally {
            // Runs even after a failure, so the reader starts clean on the next frame.
            reader.reset();
        }

        return result;
    }

    /**
     * When the flag is true and the local binarizer finds nothing, a second pass uses
     * GlobalHistogramBinarizer.
     */
    private Result decodeSource(LuminanceSource src, boolean inverted) {
        Result result = null;
        try {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(src));
            // Not-found and other decode exceptions are swallowed, leaving result null.
            result = reader.decodeWithState(binaryBitmap);
        } catch (Exception e) {
        }

        if (inverted && null == result) {
            try {
                BinaryBitmap binaryBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(src));
                result = reader.decodeWithState(binaryBitmap);
            } catch (Exception e) {
            }
        }

        return result;
    }
}
