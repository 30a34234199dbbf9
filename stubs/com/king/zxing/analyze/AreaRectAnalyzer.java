// Stand-in for com.king.zxing.analyze.AreaRectAnalyzer (jenly1314 zxing-lite, which needs CameraX: not
// served here): keeps the decode config and its hints for a subclass that decodes one YUV frame.
package com.king.zxing.analyze;

import androidx.annotation.Nullable;

import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.king.zxing.DecodeConfig;

import java.util.Map;

public abstract class AreaRectAnalyzer {
    @Nullable
    protected final DecodeConfig decodeConfig;
    @Nullable
    protected final Map<DecodeHintType, ?> hints;
    /** Whether the second, histogram-binarizer pass runs when the first finds nothing. */
    protected boolean multiDecode = true;

    public AreaRectAnalyzer(@Nullable DecodeConfig config) {
        this.decodeConfig = config;
        this.hints = config != null ? config.getHints() : null;
    }

    /** Decodes the given frame region; null when no barcode is found. */
    @Nullable
    public abstract Result decodeYuv(byte[] data, int width, int height, int left, int top, int pixelStride, int rowStride);
}
