package unnamed;

/**
 * Setting for the host (with an optional ":port") of the speech cloud that the models build their
 * URLs on: wss://HOST/v2/ist (AsrClient, RtasrApiModelImpl, FreeTalkModelImpl, AiChatCallModelImpl,
 * VoiceAssistantModelImpl2) and https://HOST/v2/tts (TtsWebSocketClient). ConfigManager loads the
 * module's configuration from the same host. The host app sets it; there is no built-in address,
 * so until it is set the models fail to build their URLs and report that through their error
 * listeners.
 */
public final class ServerHost {

    private static volatile String host = "";

    private ServerHost() {
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String value) {
        host = value == null ? "" : value.trim();
    }
}
