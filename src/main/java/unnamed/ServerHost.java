package unnamed;

/**
 * Setting for the host (with an optional ":port") of the module's cloud that its clients build
 * their URLs on: ConfigManager (https://HOST/v1/config); UserManager (/v1/license/check, /activate,
 * /switch) and AuthDeviceViewModel (/v1/license/devices, through UserManager.getLicenseServer);
 * UsageChecker (/v1/usage/check) and UsageTracker (/v1/usage/report); LlmClientImpl
 * (/v1/chat/completions), AiDrawClient and ImageUnderstandingClient (through JsonPostClient:
 * /v1/images/generations, /v1/image/understanding); TranslatorApiClient (/translate);
 * ChinaMobileAiManager (/v1/chinamobile/token and /device); IntentHelper (the /sleep_music page);
 * AiEngineManager, which hands it to SparkChain (wss://HOST/v2/ist, https://HOST/v1/its);
 * wss://HOST/v2/ist (AsrClient, RtasrApiModelImpl, FreeTalkModelImpl, AiChatCallModelImpl,
 * VoiceAssistantModelImpl2), https://HOST/v2/tts (TtsWebSocketClient) and
 * wss://HOST/v1/openapi/chat (SparkChatCallModel and SparkVoiceAssistant, built when the class
 * loads). DebugInfo shows it. The host app sets it; there is no built-in address, so until it is
 * set the models fail to build their URLs and report that through their error listeners.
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
