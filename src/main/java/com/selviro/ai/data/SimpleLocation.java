package com.selviro.ai.data;

/**
 * Latitude and longitude set by the host (FeatureAi.setLocation) and sent along by the assistant
 * models. The no-argument form is the unset location 0,0.
 */
public class SimpleLocation {

    private final double latitude;
    private final double longitude;

    public SimpleLocation() {
        this(0, 0);
    }

    public SimpleLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
