package unnamed;

/**
 * Constants of the module.
 */
public final class Constants {

    private Constants() {
    }

    // Server type (AppSettings "server_type"): auto, or one fixed region.
    public static final int SERVER_TYPE_AUTO = 0;
    public static final int SERVER_TYPE_CHINA = 1;
    public static final int SERVER_TYPE_EAST_ASIA = 2;
    public static final int SERVER_TYPE_NORTH_AMERICA = 3;
    public static final int SERVER_TYPE_EUROPE = 4;
    // The same regions under the names the domestic/overseas code uses.
    public static final int SERVER_TYPE_DOMESTIC = SERVER_TYPE_CHINA;
    public static final int SERVER_TYPE_CN = SERVER_TYPE_CHINA;
    public static final int SERVER_TYPE_OVERSEAS = SERVER_TYPE_EAST_ASIA;
    public static final int SERVER_TYPE_OVERSEAS_SECONDARY = SERVER_TYPE_NORTH_AMERICA;
    public static final int SERVER_TYPE_OVERSEAS_TERTIARY = SERVER_TYPE_EUROPE;
    public static final int SERVER_TYPE_EU = SERVER_TYPE_EUROPE;
    // The overseas iFlytek services: the open platform (East Asia node) and the ASR service
    // (North America node).
    public static final int SERVER_TYPE_OPEN_PLATFORM = SERVER_TYPE_EAST_ASIA;
    public static final int SERVER_TYPE_ASR = SERVER_TYPE_NORTH_AMERICA;

    // Account (user) type.
    public static final int USER_TYPE_DOMESTIC = 1;
    public static final int USER_TYPE_OVERSEAS = 2;
    public static final int USER_TYPE_GLOBAL = 3;

    // Auth type: licence auth (the pay-per-device types are 2, 3 and 4).
    public static final int AUTH_TYPE_LICENSE = 1;

    // Home screen type.
    public static final int HOME_TYPE_RECORD_CARD = 1;

    // Device type of the M model.
    public static final int M = 1;

    // Playback of AI chat answers: automatic or on demand.
    public static final int PLAY_TYPE_AUTO = 0;
    public static final int PLAY_TYPE_MANUAL = 1;
    // Playback route of voice translation: Bluetooth earphone or speaker.
    public static final int PLAY_TYPE_BT = 0;
    public static final int PLAY_TYPE_SPEAKER = 1;

    // Audio files, below the app's files dir.
    public static final String AUDIO_DIR = "/audio/";
    public static final String RECORD_DIR = AUDIO_DIR;
    public static final String SEPARATOR = "/";
    public static final String FILE_SEPARATOR = SEPARATOR;
}
