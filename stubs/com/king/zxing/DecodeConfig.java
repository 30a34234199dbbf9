// Stand-in for com.king.zxing.DecodeConfig (jenly1314 zxing-lite, which needs CameraX: not served here):
// the decode hints, and the rotate/invert retry switches that unnamed/BarcodeDecoder reads (never set: off).
package com.king.zxing;

import com.google.zxing.DecodeHintType;

import java.util.Map;

public class DecodeConfig {
    private Map<DecodeHintType, Object> hints;

    public Map<DecodeHintType, Object> getHints() {
        return hints;
    }

    public DecodeConfig setHints(Map<DecodeHintType, Object> hints) {
        this.hints = hints;
        return this;
    }

    public boolean isRotateEnabled() {
        return false;
    }

    public boolean isRotateMultiDecode() {
        return false;
    }

    public boolean isInvertEnabled() {
        return false;
    }

    public boolean isInvertMultiDecode() {
        return false;
    }
}
