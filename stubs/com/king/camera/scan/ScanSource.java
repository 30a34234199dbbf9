// Stand-in for the camera that com.github.jenly1314:camera-scan decodes QR codes from (a device,
// not to be had here): a scanner screen takes the text last offered, once, as if it had been read
// from a QR code; with nothing offered there is nothing to scan.
package com.king.camera.scan;

public final class ScanSource {

    private static String pending;

    private ScanSource() {
    }

    /** Puts a text in front of the camera: the next scan reads it. */
    public static synchronized void offer(String text) {
        pending = text;
    }

    /** The text in front of the camera, or null; taking it clears it. */
    public static synchronized String take() {
        String text = pending;
        pending = null;
        return text;
    }
}
