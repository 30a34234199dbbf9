/*
 * Holds one shared string constant, the tag VideoUsageControl.
 */
package unnamed;

public final class VideoUsageConstants {
    @cu7
    public static final String videoUsageTag = "VideoUsageControl";
}
