/*
 * Mutable holder for the zoom limits, the current zoom ratio and an optional aspect ratio. Its
 * getters return the public fields directly.
 */
package unnamed;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import android.util.Rational;

public class ZoomState {
    public float minZoom;
    public float maxZoom;
    public float zoomRatio;

    public @Nullable Rational aspectRatio;
    /**
     * Values are stored as given, with no check that zoomRatio lies between minZoom and maxZoom.
     * aspectRatio may be null.
     */
    public ZoomState(float minZoom, float maxZoom, float zoomRatio, @Nullable Rational aspectRatio){
        this.minZoom=minZoom;
        this.maxZoom=maxZoom;
        this.zoomRatio=zoomRatio;
        this.aspectRatio=aspectRatio;
    }

    public float getZoomRatio(){
        return zoomRatio;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public @Nullable Rational getAspectRatio(){
        return aspectRatio;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public float getMinZoom(){
        return minZoom;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public float getMaxZoom(){
        return maxZoom;
    }
}
