package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Bluetooth MAC address helpers.
 */
public final class MacUtils {

    private static final Pattern MAC = Pattern.compile("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");

    private MacUtils() {
    }

    /**
     * True for a MAC of the form "AA:BB:CC:DD:EE:FF" that is not a placeholder (all zeros or
     * Android's "02:00:00:00:00:00").
     */
    public static boolean isValid(String mac) {
        if (mac == null || !MAC.matcher(mac).matches()) return false;
        return !"00:00:00:00:00:00".equals(mac) && !"02:00:00:00:00:00".equals(mac);
    }

    /** A device name derived from the MAC: "Device-" and its last two bytes, e.g. "Device-EEFF". */
    public static String toDeviceName(String mac) {
        if (!isValid(mac)) return "";
        String hex = mac.replace(":", "").toUpperCase(Locale.US);
        return "Device-" + hex.substring(hex.length() - 4);
    }
}
