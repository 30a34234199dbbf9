package unnamed;

import android.util.Rational;

/**
 * The constructor stores values as given. Nothing here enforces minZoom <= zoomRatio <= maxZoom,
 * and the fields are public and mutable.
 */
public class ia7 {
    public float minZoom;
    public float maxZoom;
    public float zoomRatio;

    public @ov7 Rational aspectRatio;
    public ia7(float minZoom, float maxZoom, float zoomRatio, @ov7 Rational aspectRatio){
        this.minZoom=minZoom;
        this.maxZoom=maxZoom;
        this.zoomRatio=zoomRatio;
        this.aspectRatio=aspectRatio;
    }

    public float getZoomRatio(){
        return zoomRatio;
    }

    @av9(av9.a.LIBRARY_GROUP)
    public @ov7 Rational getAspectRatio(){
        return aspectRatio;
    }

    @av9(av9.a.LIBRARY_GROUP)
    public float getMinZoom(){
        return minZoom;
    }

    @av9(av9.a.LIBRARY_GROUP)
    public float getMaxZoom(){
        return maxZoom;
    }
}
