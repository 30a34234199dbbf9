/*
 * Holds one shared string constant, the tag VideoUsageControl.
 */
package unnamed;

public final class VideoUsageConstants {
    @androidx.annotation.NonNull
    public static final String videoUsageTag = "VideoUsageControl";
}
