// Stand-in for com.github.jenly1314:camera-scan's CameraScan (the library needs CameraX, which is not
// served): only the result key under which a scanner screen returns the scanned text.
package com.king.camera.scan;

public interface CameraScan {
    String SCAN_RESULT = "SCAN_RESULT";
}
