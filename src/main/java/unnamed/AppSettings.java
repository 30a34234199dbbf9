/*
 * Holds one shared instance of the app's settings, reached through getInstance, with plain getters
 * and setters for most flags. loadSettings restores the saved values through PrefsCache, and the
 * persisting setters write the same keys back. setServerType is the one place that works out the
 * overseas flag, from the login state and user type reported by UserManager. syncLoginState and
 * loadSettings both pass through it. Voice wake-up is tied to voiceAssistantShow, and the three
 * URL maps return an empty string for unknown keys.
 */
package unnamed;

import android.text.TextUtils;

import com.selviro.ai.data.AuthCodeLimit;
import com.selviro.ai.data.SimpleLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide settings held in memory. Only TTS speed, auto broadcast, theme, server type and
 * node, assistant visibility and wake-up are written to PrefsCache; other flags return to their
 * defaults on restart unless set again.
 */
public class AppSettings {

    public static final String TAG = "SettingsManager";

    /**
     * Keyed by strings the callers choose, and read back through getServiceUrl, which turns a
     * missing key into an empty string. The map is a public field, so callers can also fill it
     * directly.
     */
    public final Map<String, String> serviceUrls = new HashMap<>();
    public final Map<String, String> policyUrls = new HashMap<>();
    public final Map<String, String> helpUrls = new HashMap<>();


    public String weChatAppId;
    public String weChatAppSecret;
    public Locale locale;
    public int ttsSpeed;
    public String deviceCid;
    public String deviceBid;
    public String deviceName;
    public String devicePid;
    public String deviceLicense;
    public int deviceType;
    public int serverType;
    public boolean overseas;
    public boolean enableOversea;
    public boolean enableUserModule;
    public boolean autoBroadcast;
    /**
     * setWakeUpKeyWord ignores null or empty input, so this default stays until a non-empty value
     * arrives; the local variant below works the same way.
     */
    public String wakeUpKeyWord = "小星小星";
    public String wakeUpKeyWordLocal = "XiaoXing XiaoXing";

    public boolean showHomeBack = true;

    public boolean convTranAutoChange = true;

    public boolean showPolicyAndAgreement = false;

    public boolean forceLogin = true;

    public boolean forceUseEarphone = true;

    public boolean enableBluetoothScoRecording = false;

    public SimpleLocation location = new SimpleLocation();

    public boolean showContactUs = true;

    public boolean autoUpdateDeviceInfo = false;

    public boolean showDeepSeek = false;

    public boolean enableMacToLicense = false;

    public boolean showVersion = false;

    public boolean showRecordSummary = false;

    public boolean voiceWakeUp;

    public String deepSeekLink = "https://ai.assistant.example/h6/#/?channel=original&userId=%s&time=%s&sign=%s&lang=%s";

    public boolean showFreeTalk = true;

    public boolean enableVoice = true;

    public boolean voiceAssistantShow = true;

    /**
     * setAuthCodeLimits ignores null, so this field never becomes null through the setter.
     * getAuthCodeLimits returns this same list object, so any change a caller makes to it is seen
     * by everyone.
     */
    public List<AuthCodeLimit> authCodeLimits = new ArrayList<>();

    public boolean showLanguageSelect = false;

    public boolean showReScan = false;

    /** Long press on the licence text in Settings also shows the MAC and DebugInfo. */
    public boolean showDebugInfo = false;

    public boolean enableCallTranslation = false;

    public boolean showFeedback = true;

    /**
     * Saved under "theme_mode" by setThemeMode; loadSettings reads it back with a default of 0.
     */
    public int themeMode = 0;

    public boolean showThemeSelect = false;

    public boolean showCallChat = true;

    public boolean showChinaMobileAi = false;

    public boolean useMicrosoftTranslation = false;

    public boolean useIflyApi = true;

    public boolean showDiscover = false;

    public boolean showAbout = false;

    /**
     * Saved under "server_node_microsoft" by setMsServerNode; loadSettings falls back to 0 when
     * the key was never written.
     */
    public int msServerNode = 0;

    public boolean hongEn = false;


    public boolean showVideoTranslation = false;

    public static final class InstanceHolder {
        /**
         * The holder class is loaded the first time getInstance runs, so the instance is built
         * lazily and exactly once under the JVM's class-initialisation rules.
         */
        public static final AppSettings INSTANCE = new AppSettings();
    }

    public static AppSettings getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The constructor is public, so extra instances can be made outside the singleton; they read
     * and write the same PrefsCache keys.
     */
    public AppSettings() {
    }

    public boolean isAutoBroadcast() {
        return autoBroadcast;
    }


    /**
     * Sets voiceWakeUp in memory only; unlike setVoiceWakeUp, it neither checks voiceAssistantShow
     * nor writes to PrefsCache.
     */
    public void setEnableVoice(boolean enableVoice) {
        this.enableVoice = enableVoice;
        this.voiceWakeUp = enableVoice;
    }

    public boolean isAutoUpdateDeviceInfo() {
        return autoUpdateDeviceInfo;
    }

    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }


    public boolean isConvTranAutoChange() {
        return convTranAutoChange;
    }

    public void setForceUseEarphone(boolean forceUseEarphone) {
        this.forceUseEarphone = forceUseEarphone;
    }


    public boolean isEnableBluetoothScoRecording() {
        return enableBluetoothScoRecording;
    }

    public void setHongEn(boolean hongEn) {
        this.hongEn = hongEn;
    }

    public boolean isEnableCallTranslation() {
        return enableCallTranslation;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        // Applied at once through LocaleUtils; the locale is not written to PrefsCache.
        LocaleUtils.applyLocale(locale);
    }

    public boolean isEnableMacToLicense() {
        return enableMacToLicense;
    }

    public void setMsServerNode(int node) {
        this.msServerNode = node;
        PrefsCache.getInstance().putInt("server_node_microsoft", node);
    }

    public boolean isEnableOversea() {
        return enableOversea;
    }

    public void setOversea(boolean oversea) {
        // Sets overseas directly; a later setServerType call, for example from syncLoginState, can
        // overwrite it.
        overseas = oversea;
    }

    public boolean isEnableUserModule() {
        return enableUserModule;
    }


    /**
     * Returns at once when enableOversea is false, leaving serverType and the saved value
     * untouched. loadSettings restores the saved server type through this method, so
     * setEnableOversea(true) must run before loadSettings, or serverType stays at its field
     * default.
     */
    public synchronized void setServerType(int serverType) {
        if (!enableOversea) {
           return;
        }

        // With no logged-in user, the requested type is stored and saved as given, and overseas is
        // left as it was.
        if (!UserManager.getInstance().isLoggedIn()) {
            this.serverType = serverType;
            PrefsCache.getInstance().putInt("server_type", this.serverType);
            return;
        }

        // A logged-in domestic or overseas user gets a fixed server type whatever was passed in.
        // Only a global user keeps the requested value. Any other user type changes nothing, but
        // the current serverType is still saved at the end.
        int userType = UserManager.getInstance().getUserType();
        if (userType == Constants.USER_TYPE_DOMESTIC) {
            this.overseas = false;
            this.serverType = Constants.SERVER_TYPE_DOMESTIC;
        } else if (userType == Constants.USER_TYPE_OVERSEAS) {
            this.overseas = true;
            this.serverType = Constants.SERVER_TYPE_OVERSEAS;
        } else if (userType == Constants.USER_TYPE_GLOBAL) {
            this.serverType = serverType;
            // Example: a global user passes SERVER_TYPE_AUTO. If RegionServerResolver reports
            // SERVER_TYPE_DOMESTIC, overseas becomes false; any other report makes it true. A
            // server type matching none of these branches leaves overseas unchanged.
            if (serverType == Constants.SERVER_TYPE_AUTO) {
                this.overseas = RegionServerResolver.getInstance().getServerType() != Constants.SERVER_TYPE_DOMESTIC;
            } else if (serverType == Constants.SERVER_TYPE_DOMESTIC) {
                this.overseas = false;
            } else if (serverType == Constants.SERVER_TYPE_OVERSEAS
                        || serverType == Constants.SERVER_TYPE_OVERSEAS_SECONDARY
                        || serverType == Constants.SERVER_TYPE_OVERSEAS_TERTIARY) {
                this.overseas = true;
            }
        }

        // The saved value is this.serverType, not the argument, so for domestic or overseas users
        // the forced type is what gets saved.
        PrefsCache.getInstance().putInt("server_type", this.serverType);
    }

    public boolean isEnableVoice() {
        return enableVoice;
    }

    public void setShowAbout(boolean showAbout) {
        this.showAbout = showAbout;
    }


    public boolean isForceLogin() {
        return forceLogin;
    }

    public void setShowCallChat(boolean showCallChat) {
        this.showCallChat = showCallChat;
    }


    public boolean isForceUseEarphone() {
        return forceUseEarphone;
    }

    public void setShowChinaMobileAi(boolean showChinaMobileAi) {
        this.showChinaMobileAi = showChinaMobileAi;
    }

    public boolean isHongEn() {
        return hongEn;
    }

    public void setShowContactUs(boolean showContactUs) {
        this.showContactUs = showContactUs;
    }

    public boolean isOversea() {
        return overseas;
    }

    public void setShowDeepSeek(boolean showDeepSeek) {
        this.showDeepSeek = showDeepSeek;
    }

    public boolean isShowAbout() {
        return showAbout;
    }

    public void setShowDiscover(boolean showDiscover) {
        this.showDiscover = showDiscover;
    }

    public boolean isShowCallChat() {
        return showCallChat;
    }

    public void setShowFeedback(boolean showFeedback) {
        this.showFeedback = showFeedback;
    }

    public boolean isShowChinaMobileAi() {
        return showChinaMobileAi;
    }

    public void setShowFreeTalk(boolean showFreeTalk) {
        this.showFreeTalk = showFreeTalk;
    }

    public boolean isShowContactUs() {
        return showContactUs;
    }

    public void setShowHomeBack(boolean showHomeBack) {
        this.showHomeBack = showHomeBack;
    }

    public boolean isShowDeepSeek() {
        return showDeepSeek;
    }

    public void setShowLanguageSelect(boolean showLanguageSelect) {
        this.showLanguageSelect = showLanguageSelect;
    }

    public boolean isShowDiscover() {
        return showDiscover;
    }

    public void setShowPolicyAndAgreement(boolean showPolicyAndAgreement) {
        this.showPolicyAndAgreement = showPolicyAndAgreement;
    }

    public boolean isShowFeedback() {
        return showFeedback;
    }

    public void setShowRecordSummary(boolean showRecordSummary) {
        this.showRecordSummary = showRecordSummary;
    }

    public boolean isShowFreeTalk() {
        return showFreeTalk;
    }

    public void setShowThemeSelect(boolean showThemeSelect) {
        this.showThemeSelect = showThemeSelect;
    }

    public boolean isShowHomeBack() {
        return showHomeBack;
    }

    public void setShowVersion(boolean showVersion) {
        this.showVersion = showVersion;
    }

    public boolean isShowLanguageSelect() {
        return showLanguageSelect;
    }

    public void setShowVideoTranslation(boolean showVideoTranslation) {
        this.showVideoTranslation = showVideoTranslation;
    }

    public boolean isShowPolicyAndAgreement() {
        return showPolicyAndAgreement;
    }

    public void setLocation(SimpleLocation location) {
        this.location = location;
    }

    public boolean isShowReScan() {
        return showReScan;
    }

    public void setThemeMode(int mode) {
        themeMode = mode;
        PrefsCache.getInstance().putInt("theme_mode", mode);
    }

    public boolean isShowRecordSummary() {
        return showRecordSummary;
    }

    public void setTtsSpeed(int speed) {
        this.ttsSpeed = speed;
        // Saved under "tts_voice_speed"; loadSettings uses 50 when the key is missing.
        PrefsCache.getInstance().putInt("tts_voice_speed", ttsSpeed);
    }

    public void setHelpUrl(String key, String helpUrl) {
        helpUrls.put(key, helpUrl);
    }

    public boolean isShowThemeSelect() {
        return showThemeSelect;
    }

    public void setUseIflyApi(boolean useIflyApi) {
        this.useIflyApi = useIflyApi;
    }

    public void setPolicyUrl(String key, String policyUrl) {
        policyUrls.put(key, policyUrl);
    }

    public boolean isShowVersion() {
        return showVersion;
    }

    public void setUseMicrosoftTranslation(boolean useMicrosoftTranslation) {
        this.useMicrosoftTranslation = useMicrosoftTranslation;
    }

    public void setServiceUrl(String key, String serviceUrl) {
        serviceUrls.put(key, serviceUrl);
    }

    public boolean isShowVideoTranslation() {
        return showVideoTranslation;
    }

    public void setVoiceAssistantShow(boolean voiceAssistantShow) {
        this.voiceAssistantShow = voiceAssistantShow;
        // Hiding the assistant forces wake-up off and saves false. Showing it again reads that
        // saved false back, so wake-up stays off after a hide/show cycle unless setVoiceWakeUp is
        // called. LocaleUtils.defaultVoiceWakeUp() only applies when "voice_wake_up" was never
        // written.
        PrefsCache.getInstance().putBoolean("voice_assistant_show", voiceAssistantShow);
        if (!voiceAssistantShow) {
            voiceWakeUp = false;
            PrefsCache.getInstance().putBoolean("voice_wake_up", voiceWakeUp);
        } else {
            this.voiceWakeUp = PrefsCache.getInstance().getBoolean("voice_wake_up", LocaleUtils.defaultVoiceWakeUp());
        }
    }

    public String getHelpUrl(String key) {
        String url = helpUrls.get(key);
        // A missing key gives "" rather than null, so callers can use the result without a null
        // check.
        return url == null ? "" : url;
    }

    public boolean isUseIflyApi() {
        return useIflyApi;
    }

    /**
     * 设置语音开关状态
     * @param voiceWakeUp 是否要开启语音开关
     */
    public void setVoiceWakeUp(boolean voiceWakeUp) {
        // The request is ANDed with voiceAssistantShow. Example: the assistant is hidden and true
        // is requested, so false is stored and saved.
        this.voiceWakeUp = voiceAssistantShow && voiceWakeUp;
        PrefsCache.getInstance().putBoolean("voice_wake_up", this.voiceWakeUp);
    }

    /**
     * Resolves SERVER_TYPE_AUTO without changing or saving anything. When overseas is true it uses
     * RegionServerResolver's type, otherwise SERVER_TYPE_DOMESTIC. Any other stored type is
     * returned unchanged.
     */
    public int getResolvedServerType() {
        int effectiveType = serverType;
        if (effectiveType == Constants.SERVER_TYPE_AUTO) {
            effectiveType = overseas ? RegionServerResolver.getInstance().getServerType() : Constants.SERVER_TYPE_DOMESTIC;
        }
        return effectiveType;
    }

    public boolean isUseMicrosoftTranslation() {
        return useMicrosoftTranslation;
    }


    public void setWakeUpKeyWord(String wakeUpKeyWord) {
        // Null or empty input is ignored, so the keyword is never blanked.
        if (TextUtils.isEmpty(wakeUpKeyWord)) return;
        this.wakeUpKeyWord = wakeUpKeyWord;
    }

    public String getPolicyUrl(String key) {
        String url = policyUrls.get(key);
        return url == null ? "" : url;
    }

    public boolean isVoiceAssistantShow() {
        return voiceAssistantShow;
    }

    public void setWakeUpKeyWordLocal(String wakeUpKeyWordLocal) {
        if (TextUtils.isEmpty(wakeUpKeyWordLocal)) return;
        this.wakeUpKeyWordLocal = wakeUpKeyWordLocal;
    }

    public List<AuthCodeLimit> getAuthCodeLimits() {
        return authCodeLimits;
    }

    public boolean isVoiceWakeUp() {
        return voiceWakeUp;
    }

    public void setWeChatAppId(String weChatAppId) {
        this.weChatAppId = weChatAppId;
    }

    public String getDeepSeekLink() {
        return deepSeekLink;
    }


    /**
     * voiceAssistantShow is read before voiceWakeUp because wake-up is gated on it. Here an
     * unwritten "voice_wake_up" counts as false, unlike the locale default used in
     * setVoiceAssistantShow. The server type goes through setServerType instead of a direct
     * assignment, so the user-type rules apply and the result is saved again.
     */
    public void loadSettings() {
        this.ttsSpeed = PrefsCache.getInstance().getInt("tts_voice_speed", 50);
        this.autoBroadcast = PrefsCache.getInstance().getBoolean("auto_broadcast", true);
        this.voiceAssistantShow = PrefsCache.getInstance().getBoolean("voice_assistant_show",false);
        this.voiceWakeUp = this.voiceAssistantShow && PrefsCache.getInstance().getBoolean("voice_wake_up", false);
        this.setServerType(PrefsCache.getInstance().getInt("server_type", Constants.SERVER_TYPE_AUTO));
        this.themeMode = PrefsCache.getInstance().getInt("theme_mode", 0);
        this.msServerNode = PrefsCache.getInstance().getInt("server_node_microsoft", 0);
    }

    public void setWeChatAppSecret(String weChatAppSecret) {
        this.weChatAppSecret = weChatAppSecret;
    }

    public String getDeviceBid() {
        return deviceBid;
    }

    /**
     * Four outcomes. With both logins, the translation flag is set true and the server type is
     * resolved again. With only the first login, the flag is set false and the type is resolved
     * again. With only the second, the flag is set true and the type is left alone. With neither,
     * nothing changes.
     */
    public void syncLoginState() {
        boolean isWyyLogin = UserManager.getInstance().isWyyLogin();
        boolean isAliLogin = UserManager.getInstance().isAliLogin();
        if (isWyyLogin && isAliLogin) {
            useMicrosoftTranslation = true;
            // Passing the current serverType back in lets setServerType work out overseas again
            // from the now logged-in user's type.
            setServerType(getServerType());

        }else if (isWyyLogin) {
            useMicrosoftTranslation = false;
            setServerType(getServerType());


        } else if (isAliLogin) {
            useMicrosoftTranslation = true;
        }

    }


    public String getDeviceCid() {
        return deviceCid;
    }

    public void setAuthCodeLimits(List<AuthCodeLimit> authCodeLimits) {
        // Null is ignored, so the previous list stays in place.
        if (authCodeLimits == null) return;
        this.authCodeLimits = authCodeLimits;
    }

    public String getDeviceLicense() {
        return deviceLicense;
    }

    public void setAutoBroadcast(boolean autoBroadcast) {
        this.autoBroadcast = autoBroadcast;
        // Saved under "auto_broadcast"; loadSettings defaults it to true.
        PrefsCache.getInstance().putBoolean("auto_broadcast", autoBroadcast);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setAutoUpdateDeviceInfo(boolean autoUpdateDeviceInfo) {
        this.autoUpdateDeviceInfo = autoUpdateDeviceInfo;
    }

    public String getDevicePid() {
        return devicePid;
    }

    public void setConvTranAutoChange(boolean convTranAutoChange) {
        this.convTranAutoChange = convTranAutoChange;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeepSeekLink(String deepSeekLink) {
        this.deepSeekLink = deepSeekLink;
    }

    public void setDeviceBid(String deviceBid) {
        this.deviceBid = deviceBid;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setDeviceCid(String deviceCid) {
        this.deviceCid = deviceCid;
    }

    public int getMsServerNode() {
        return msServerNode;
    }

    public void setDeviceLicense(String deviceLicense) {
        this.deviceLicense = deviceLicense;
    }

    public String getServiceUrl(String key) {
        String url = serviceUrls.get(key);
        return url == null ? "" : url;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getServerType() {
        return serverType;
    }

    public void setDevicePid(String devicePid) {
        this.devicePid = devicePid;
    }

    public SimpleLocation getLocation() {
        return location;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getThemeMode() {
        return themeMode;
    }

    public void setEnableBluetoothScoRecording(boolean enableBluetoothScoRecording) {
        this.enableBluetoothScoRecording = enableBluetoothScoRecording;
    }

    public int getTtsSpeed() {
        return ttsSpeed;
    }

    public void setEnableCallTranslation(boolean enableCallTranslation) {
        this.enableCallTranslation = enableCallTranslation;
    }

    public String getWakeUpKeyWord() {
        return wakeUpKeyWord;
    }

    public void setEnableMacToLicense(boolean enableMacToLicense) {
        this.enableMacToLicense = enableMacToLicense;
    }

    public String getWakeUpKeyWordLocal() {
        return wakeUpKeyWordLocal;
    }

    public void setEnableOversea(boolean enableOversea) {
        this.enableOversea = enableOversea;
    }

    public String getWeChatAppId() {
        return weChatAppId;
    }

    public void setShowReScan(boolean showReScan) {
        this.showReScan = showReScan;
    }

    public boolean isShowDebugInfo() {
        return showDebugInfo;
    }

    public void setShowDebugInfo(boolean showDebugInfo) {
        this.showDebugInfo = showDebugInfo;
    }

    public String getWeChatAppSecret() {
        return weChatAppSecret;
    }

    public void setEnableUserModule(boolean enableUserModule) {
        this.enableUserModule = enableUserModule;
    }

    /**
     * Which home screen startAIHome opens: Constants.HOME_TYPE_RECORD_CARD for the record-card
     * home, anything else for the default home.
     */
    public int homeType = 0;

    /**
     * Lite mode leaves out the AI draw and extra-feature tiles of the record-card home.
     */
    public boolean liteMode = false;

    /**
     * true while the module runs without a home screen in front.
     */
    public boolean backgroundMode = false;

    /**
     * Set once the licence check let the device in, so later starts may skip the device id check.
     */
    public boolean deviceActivated = false;

    /**
     * Read by startAIHome as described on homeType; only held in memory.
     */
    public int getHomeType() {
        return homeType;
    }

    public void setHomeType(int homeType) {
        this.homeType = homeType;
    }

    public boolean isLiteMode() {
        return liteMode;
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    /**
     * One-way: nothing here sets deviceActivated back to false. Because it is not saved, it is
     * false again after a restart.
     */
    public void markAuthorized() {
        this.deviceActivated = true;
    }

    public boolean isDeviceActivated() {
        return deviceActivated;
    }
}
