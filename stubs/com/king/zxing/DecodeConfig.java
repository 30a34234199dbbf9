// Stand-in for com.king.zxing.DecodeConfig (jenly1314 zxing-lite, which needs CameraX: not served here):
// the decode hints plus the rotate/invert retry switches that unnamed/BarcodeDecoder reads.
package com.king.zxing;

import com.google.zxing.DecodeHintType;

import java.util.Map;

public class DecodeConfig {
    private Map<DecodeHintType, Object> hints;
    private boolean rotateEnabled;
    private boolean rotateMultiDecode;
    private boolean invertEnabled;
    private boolean invertMultiDecode;

    public Map<DecodeHintType, Object> getHints() {
        return hints;
    }

    public DecodeConfig setHints(Map<DecodeHintType, Object> hints) {
        this.hints = hints;
        return this;
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public DecodeConfig setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
        return this;
    }

    public boolean isRotateMultiDecode() {
        return rotateMultiDecode;
    }

    public DecodeConfig setRotateMultiDecode(boolean rotateMultiDecode) {
        this.rotateMultiDecode = rotateMultiDecode;
        return this;
    }

    public boolean isInvertEnabled() {
        return invertEnabled;
    }

    public DecodeConfig setInvertEnabled(boolean invertEnabled) {
        this.invertEnabled = invertEnabled;
        return this;
    }

    public boolean isInvertMultiDecode() {
        return invertMultiDecode;
    }

    public DecodeConfig setInvertMultiDecode(boolean invertMultiDecode) {
        this.invertMultiDecode = invertMultiDecode;
        return this;
    }
}
