package unnamed;

import com.iflytek.sparkchain.core.SparkChain;

import com.selviro.ai.constant.Key;

/**
 * Chooses the speech engine family the models use, by the rule the view models apply: Microsoft
 * when Microsoft translation is on, else the iFlytek web API overseas (when enabled) or the
 * iFlytek SDK. init starts the SDK with the configured credentials in every case (Key waits for
 * the configuration load): the settings can change after init, and machine translation uses the
 * SDK's ITS whenever Microsoft translation is off.
 */
public class AiEngineManager {

    public static final String TAG = "AiEngineManager";

    public static final int ENGINE_MICROSOFT = 1;
    public static final int ENGINE_IFLY_API = 2;
    public static final int ENGINE_IFLY_SDK = 3;

    private static final AiEngineManager INSTANCE = new AiEngineManager();

    private int engine;

    public static AiEngineManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        AppSettings settings = AppSettings.getInstance();
        if (settings.isUseMicrosoftTranslation()) {
            engine = ENGINE_MICROSOFT;
        } else if (settings.isOversea() && settings.isUseIflyApi()) {
            engine = ENGINE_IFLY_API;
        } else {
            engine = ENGINE_IFLY_SDK;
        }
        SparkChain.getInst().init(Key.getIflyAppId(), Key.getIflyApiKey(), Key.getIflyApiSecret(), ServerHost.getHost());
        Logger.i(TAG, "engine " + engine);
    }
}
