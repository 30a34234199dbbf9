/*
 * Acts as the single entry point a host app uses to configure and launch the AI features. init
 * must run first: it stores the context and brings up the preference cache, locale, settings,
 * theme and the managers in a fixed order. Most chainable setters just forward a value to
 * AppSettings, UserManager or another manager singleton and return this. Most launchers build an
 * explicit intent and hand it to startWithProxy. That method needs a device id, or else
 * Mac-to-license enabled on an activated device, and it sends the user to LoginActivity first when
 * login is forced. getDeepSeekUrl fills the template stored by setDeepSeekParam with a user id, a
 * time, a sign and a language.
 */
package com.selviro.ai;

import android.content.Context;
import android.content.Intent;

import com.selviro.ai.data.AuthCodeLimit;
import com.selviro.ai.data.ChinaMobileAiConfig;
import com.selviro.ai.data.SimpleLocation;
import com.selviro.ai.data.response.UserInfo;
import com.selviro.ai.ui.AIChatActivity;
import com.selviro.ai.ui.AIDrawActivity;
import com.selviro.ai.ui.AIHomeActivity;
import com.selviro.ai.ui.AIHomeRecordCardActivity;
import com.selviro.ai.ui.AIImageUnderstandingActivity;
import com.selviro.ai.ui.AiAuthProxyActivity;
import com.selviro.ai.ui.CallTranslationActivity;
import com.selviro.ai.ui.ConvTranslationActivity;
import com.selviro.ai.ui.FreeTalkActivity;
import com.selviro.ai.ui.HongEnWebActivity;
import com.selviro.ai.ui.LoginActivity;
import com.selviro.ai.ui.MachineTranslationActivity;
import com.selviro.ai.ui.RecordListActivity;
import com.selviro.ai.ui.SimulInterpActivity;
import com.selviro.ai.ui.VoiceTranslationActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import unnamed.AccountManager;
import unnamed.ActivityStackManager;
import unnamed.AiEngineManager;
import unnamed.AiH5Launcher;
import unnamed.AppContextProvider;
import unnamed.AppServiceManager;
import unnamed.AppSettings;
import unnamed.ChinaMobileAiManager;
import unnamed.CommandParser;
import unnamed.ConfigManager;
import unnamed.Constants;
import unnamed.DataReportManager;
import unnamed.DeviceManager;
import unnamed.LanguageUtils;
import unnamed.LocalDataManager;
import unnamed.LocaleUtils;
import unnamed.Logger;
import unnamed.PrefsCache;
import unnamed.SignUtils;
import unnamed.StringUtils;
import unnamed.ThemeUtils;
import unnamed.UserManager;

public class FeatureAi {

    public static final String TAG = "FeatureAi";



    /**
     * Null until init gets a non-null context; the launch paths that check it log "Not init" and
     * return.
     */
    private Context mContext;



    /**
     * Kept here as well as in UserManager so that setDeviceId can skip an unchanged value; an
     * empty value here blocks launching unless the Mac-to-license route applies.
     */
    private String deviceId;


    /**
     * Private, so the only instance is the one held by InstanceHolder.
     */
    private FeatureAi() {

    }


    /**
     * INSTANCE is created when this holder class is first initialized, which happens on the first
     * getInstance call, and the JVM runs that initialization once.
     */
    public static final class InstanceHolder {
        public final static FeatureAi INSTANCE = new FeatureAi();
        public static FeatureAi getInstance() {
            return INSTANCE;
        }
    }

    public static FeatureAi getInstance() {
        return InstanceHolder.getInstance();
    }


    /**
     * 初始化
     * @param context 上下文对象
     */
    public void init(Context context) {
        // A null context leaves the object uninitialized, so later launches that check mContext
        // log "Not init" and do nothing.
        if(context == null) {
            Logger.e(TAG, "Context is null");
            return;
        }
        this.mContext = context;
        // The context is published before anything else; getDeepSeekUrl reads it back from
        // AppContextProvider rather than from mContext.
        AppContextProvider.setContext(context);
        // The preference cache must be ready before the saved language is read on the next line.
        PrefsCache.getInstance().init(context, "shared_preferences_ai");
        // The app language chosen in Settings (stored by LocaleUtils.setLocale; empty follows the system)
        String language = PrefsCache.getInstance().getString("app_language", "");
        // A saved country is applied only together with a non-empty language; an empty language
        // leaves the system locale in place.
        if (!language.isEmpty()) LocaleUtils.setLocale(context, language, PrefsCache.getInstance().getString("app_country", ""));
        LocalDataManager.getInstance().init();
        // 读取设置数据
        AppSettings.getInstance().loadSettings();
        // 初始化主题
        if(AppSettings.getInstance().isShowThemeSelect()) {
            // applyThemeMode reads the stored mode, so it relies on loadSettings having already
            // run, and it is applied only when theme selection is shown.
            applyThemeMode();
        }
        // These managers start after loadSettings, so any setting they read is already loaded at
        // that point.
        ConfigManager.getInstance().init();
        DeviceManager.getInstance().init(mContext);
        AppServiceManager.getInstance().init(context);

        CommandParser.getInstance().init(context);

        if(AppSettings.getInstance().isEnableUserModule()) {
            // With the user module off, AccountManager is not set up here, although the launchers
            // still query isLoggedIn before they check the user-module flag.
            AccountManager.getInstance().init();
        }

        // 初始化中国移动的ai
        ChinaMobileAiManager.getInstance().init(context);
        AiEngineManager.getInstance().init();
    }


    /**
     * 初始化数据埋点sdk
     * @param context 上下文对象
     */
    public void initDataReportManager(Context context) {
        // init does not call this, so data reporting starts only when the host calls it
        // separately.
        DataReportManager.getInstance().init(context);
    }


    /**
     * 方法说明: 设置DeepSeek参数
     * @param H5Link DeepSeek H5地址
     * @param channel 渠道号
     */
    public FeatureAi setDeepSeekParam(String H5Link, String channel) {
        // Builds a String.format template with four %s slots, which getDeepSeekUrl fills in the
        // order userId, time, sign, lang. For example, H5Link "H" and channel "7" give
        // "H/h6/#/?channel=7&userId=%s&time=%s&sign=%s&lang=%s". Because the result is a format
        // string, a % in H5Link or channel is later read by String.format as a specifier.
        String deepSeekLink = H5Link + "/h6/#/?channel=" + channel + "&userId=%s&time=%s&sign=%s&lang=%s";
        AppSettings.getInstance().setDeepSeekLink(deepSeekLink);
        return this;
    }


    /**
     * 获取DeepSeek的链接
     * @param userId 用户唯一id
     * @return 返回链接地址
     */
    public String getDeepSeekUrl (String userId) {
        // Returns "" when no context has been registered, which is the case before init.
        Context context = AppContextProvider.getContext();
        if(context == null) {
            Logger.e(TAG, "getDeepSeekUrl context is null");
            return "";
        }
        // The theme parameter follows whatever dark mode the current context reports.
        boolean darkMode = ThemeUtils.isDarkMode(context);
        return getDeepSeekUrl(userId, darkMode);
    }

    /**
     * 获取DeepSeek的链接
     * @param userId 用户唯一id
     * @param darkMode 是否显示暗黑模式
     * @return 返回链接地址
     */
    public String getDeepSeekUrl (String userId, boolean darkMode) {

        // The passed id is used only when no logged-in account supplies one; see getParsedUserId.
        String parsedUserId = getParsedUserId(userId);
        String lang = LanguageUtils.getLanguage();
        // The time is in whole seconds since the epoch, and the same value goes into both the sign
        // and the link.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // The sign is computed by SignUtils over a fixed key string joined with the time, using
        // that same key string.
        String sign = SignUtils.sign("YOUR_DEEPSEEK_SIGN_KEY" + time, "YOUR_DEEPSEEK_SIGN_KEY");
        String link = String.format(AppSettings.getInstance().getDeepSeekLink(), parsedUserId, time, sign, lang);
        // The theme is appended after lang, so a link ends like "&lang=<lang>&theme=dark".
        link += ("&" + (darkMode ? "theme=dark" : "theme=light"));
        return link;

    }


    /**
     * When an account is logged in and its user info is present, the argument is replaced by the
     * first non-empty value of userName, email, openId and uuid, or by "" if all are empty.
     * Otherwise the argument is returned unchanged, even if null. For example, a logged-in user
     * with an empty userName and a set email gets the email.
     */
    private static String getParsedUserId(String userId) {

        UserInfo userInfo = AccountManager.getInstance().getUserInfo();

        if(AccountManager.getInstance().isLoggedIn() && userInfo != null) {
            String userName = userInfo.getUserName();
            String email = userInfo.getEmail();
            String openId = userInfo.getOpenId();
            String uuid = userInfo.getUuid();

            if(!StringUtils.isEmpty(userName)) {
                userId = userName;
            } else if(!StringUtils.isEmpty(email)) {
                userId = email;
            } else if(!StringUtils.isEmpty(openId)) {
                userId = openId;
            } else if(!StringUtils.isEmpty(uuid)) {
                userId = uuid;
            } else {
                userId = "";
            }
        }

        return userId;
    }



    /**
     * 方法说明: 设置 DeviceId
     * @param deviceId deviceId
     */
    public FeatureAi setDeviceId(String deviceId) {

        // Null or empty ids and the id already held are ignored, so UserManager hears only of real
        // changes, and an empty id never clears the previous one.
        if(StringUtils.isEmpty(deviceId)
                || deviceId.equals(this.deviceId)) {
            return this;
        }
        this.deviceId = deviceId;
        UserManager.getInstance().setDeviceId(deviceId);
        return this;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * 方法说明: 是否启用蓝牙sco服务录音
     * @param enable true:开启 false:关闭
     */
    public FeatureAi setEnableBluetoothScoRecording(boolean enable) {
        AppSettings.getInstance().setEnableBluetoothScoRecording(enable);
        return this;
    }


    /**
     * 方法说明: 会话翻译是否自动切换输出
     * @param enable true:自动切换说话人输出 false:手动切换
     */
    public FeatureAi setConvTranAutoChangeOutput(boolean enable) {
        AppSettings.getInstance().setConvTranAutoChange(enable);

        return this;
    }


    /**
     * 方法说明: 设置是否强制使用耳机麦克风录音和播放
     * @param forceUseEarphone true:强制使用耳机，false不强制使用
     */
    public FeatureAi setForceUseEarphone(boolean forceUseEarphone) {
        AppSettings.getInstance().setForceUseEarphone(forceUseEarphone);

        return this;
    }

    /**
     * 强制登录。必须用登录后才能使用AI
     * @param forceLogin true 强制登录，false 不强制登录
     */
    public FeatureAi setForceLogin(boolean forceLogin) {
        AppSettings.getInstance().setForceLogin(forceLogin);
        return this;
    }


    /**
     * 是否使用科大讯飞识别
     * @param useIflyApi true 使用科大讯飞识别，false 使用默认
     */
    public FeatureAi setUseIflyApi(boolean useIflyApi) {
        AppSettings.getInstance().setUseIflyApi(useIflyApi);
        return this;
    }


    /**
     * 设置授权类型
     * @param type 授权类型
     */
    public FeatureAi setAuthType(int type) {
        // setDevicePayInfo, setDeviceAuthInfo and setDeviceLicense read the auth type when they
        // are called, so it must be set before them or their values are dropped.
        UserManager.getInstance().setAuthType(type);
        return this;
    }


    /**
     * 设置 cid pid bid 设备名称, 授权类型为2、3、4时生效
     * @param deviceCid cid
     * @param deviceBid bid
     * @param devicePid pid
     * @param deviceName 设备名称
     */
    public FeatureAi setDevicePayInfo(String deviceCid, String deviceBid, String devicePid, String deviceName) {

        // Values are stored only for auth types 2, 3 and 4; for type 1 or an unset type the call
        // does nothing. Setting the type afterwards does not recover them.
        int type = UserManager.getInstance().getAuthType();
        switch (type) {
            case 2:
            case 3:
            case 4: {

                AppSettings.getInstance().setDeviceCid(deviceCid);
                AppSettings.getInstance().setDeviceBid(deviceBid);
                AppSettings.getInstance().setDevicePid(devicePid);
                AppSettings.getInstance().setDeviceName(deviceName);
                break;

            }
        }
        return this;
    }

    /**
     * 设置 设备授权信息, 授权类型为1、3时生效
     * @param authBid bid
     * @param authPid pid
     * @param authLicense license
     */
    public FeatureAi setDeviceAuthInfo(String authBid, String authPid, String authLicense) {

        // Only types 1 and 3 keep these values, and they go to UserManager, unlike the pay info,
        // which goes to AppSettings.
        int type = UserManager.getInstance().getAuthType();

        switch (type) {
            case 1:
            case 3: {

                UserManager.getInstance().setAuthBid(authBid);
                UserManager.getInstance().setAuthPid(authPid);
                UserManager.getInstance().setAuthLicense(authLicense);
                break;
            }
        }
        return this;
    }


    /**
     * 设置授权码限制列表
     * @param limitList 限制列表
     */
    public FeatureAi setAuthCodeLimitList(List<AuthCodeLimit> limitList) {
        AppSettings.getInstance().setAuthCodeLimits(limitList);
        return this;
    }

    /**
     * 是否显示记录摘要
     * @param showRecordSummary true:显示 false:关闭
     */
    public FeatureAi setShowRecordSummary(boolean showRecordSummary) {
        AppSettings.getInstance().setShowRecordSummary(showRecordSummary);

        return this;
    }


    /**
     * 方法说明: 是否显示返回按钮
     * @param showHomeBack true:显示 false:关闭
     */
    public FeatureAi setShowHomeBack(boolean showHomeBack) {
        AppSettings.getInstance().setShowHomeBack(showHomeBack);

        return this;
    }


    /**
     * 方法说明: 是否显示主题选择
     * @param showThemeSelect true:显示 false:不显示
     */
    public FeatureAi isShowThemeSelect(boolean showThemeSelect) {
        AppSettings.getInstance().setShowThemeSelect(showThemeSelect);

        return this;
    }


    /**
     * 方法说明: 是否显示通话聊天
     * @param isShowCallChat true:显示 false:不显示
     */
    public FeatureAi isShowCallChat(boolean isShowCallChat) {
        AppSettings.getInstance().setShowCallChat(isShowCallChat);
        return this;
    }


    /**
     * 方法说明: 是否显示隐私政策和用户协议
     * @param isShow true:显示 false:不显示
     */
    public FeatureAi setShowPolicyAndAgreement(boolean isShow) {
        AppSettings.getInstance().setShowPolicyAndAgreement(isShow);
        return this;
    }


    /**
     * 方法说明: 添加激活协议地址
     * @param code 语言编码
     * @param url 地址
     */
    public FeatureAi addActiveAgreementUrl(String code, String url) {
        // The URL is stored through setHelpUrl, keyed by the language code.
        AppSettings.getInstance().setHelpUrl(code, url);
        return this;
    }


    /**
     * 方法说明: 关闭所有界面
     */
    public void finishAll() {
        ActivityStackManager.getInstance().finishAll();
    }


    /**
     * 方法说明: 启动AI助理
     */
    public void startAIHome() {
        // Same as startAIHome(false): no auto-wake-up extra is added.
        startAIHome(false);
    }


    public void startAIHome(boolean autoWakeUp) {

        if(mContext == null) {
            Logger.e(TAG, "Not init");
            return;
        }

        // Launching needs a device id, or else Mac-to-license enabled and the device already
        // activated; when neither holds, the call only logs.
        if(StringUtils.isEmpty(deviceId)
            && !(AppSettings.getInstance().isEnableMacToLicense()
                && AppSettings.getInstance().isDeviceActivated())) {
            Logger.e(TAG, "deviceId is null");
            return;
        }

        // 需要引导登陆
        if(!AccountManager.getInstance().isLoggedIn()
            && AppSettings.getInstance().isEnableUserModule()
            && AppSettings.getInstance().isForceLogin()) {
            // Unlike startWithProxy, no TARGET_INTENT is attached to the login intent here.
            Intent intent = new Intent(mContext, LoginActivity.class);
            // mContext may be a non-activity context such as the application, and starting an
            // activity from one requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return;
        }

        Intent intent;
        // The record-card home screen is used only for that home type; every other value opens
        // AIHomeActivity.
        if(AppSettings.getInstance().getHomeType() == Constants.HOME_TYPE_RECORD_CARD) {
            intent = new Intent(mContext, AIHomeRecordCardActivity.class);
        } else {
            intent = new Intent(mContext, AIHomeActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(autoWakeUp) {
            // The extra is added only when true, so a receiver reading it with a default of false
            // sees the same result either way.
            intent.putExtra("is_auto_wake_up", autoWakeUp);
        }
        mContext.startActivity(intent);
    }



    /**
     * 设置是否是海外版
     * @param isOversea 是否是海外版
     */
    public FeatureAi setOversea(boolean isOversea) {
        AppSettings.getInstance().setOversea(isOversea);

        return this;
    }


    /**
     * 设置开关 是否启用语音助手
     * @param enable 是否启用
     */
    public FeatureAi setEnableVoiceAssistant(boolean enable) {
        AppSettings.getInstance().setEnableVoice(enable);
        return this;
    }


    /**
     * 方法说明: 是否显示联系我们
     * @param isShow true:显示 false:不显示
     */
    public FeatureAi setShowContactUs(boolean isShow) {
        AppSettings.getInstance().setShowContactUs(isShow);
        return this;
    }


    /**
     * 方法说明: 设置cid、bid、pid信息
     * @param deviceCid cid
     * @param deviceBid bid
     * @param devicePid pid
     */
    public FeatureAi setDeviceModel(String deviceCid, String deviceBid, String devicePid) {
        // Unlike setDevicePayInfo, these three values are stored whatever the auth type, and the
        // device name is left untouched.
        AppSettings.getInstance().setDeviceCid(deviceCid);
        AppSettings.getInstance().setDeviceBid(deviceBid);
        AppSettings.getInstance().setDevicePid(devicePid);

        return this;
    }


    /**
     * 方法说明: 设置设备类型
     * @param deviceType 设备类型
     */
    public FeatureAi setDeviceType(int deviceType) {
        AppSettings.getInstance().setDeviceType(deviceType);
        return this;
    }


    /**
     * 方法说明: 是否自动更新设备信息
     * @param isAutoUpdateDeviceInfo true:自动更新 false:不更新
     */
    public FeatureAi setAutoUpdateDeviceInfo(boolean isAutoUpdateDeviceInfo) {
        AppSettings.getInstance().setAutoUpdateDeviceInfo(isAutoUpdateDeviceInfo);
        return this;
    }


    /**
     * 方法说明: 是否显示中国移动AI
     * @param isShow true:显示 false:不显示
     */
    public FeatureAi setShowChinaMobileAi(boolean isShow) {
        AppSettings.getInstance().setShowChinaMobileAi(isShow);
        return this;
    }


    /**
     * 方法说明: 设置唤醒词
     * @param keyword 唤醒单词
     */
    public FeatureAi setWakeUpKeyWord(String keyword) {

        AppSettings.getInstance().setWakeUpKeyWord(keyword);
        return this;
    }


    /**
     * 方法说明: 设置本地唤醒词
     * @param keyWords 唤醒单词
     */
    public FeatureAi setWakeUpKeyWordLocal(String keyWords) {

        AppSettings.getInstance().setWakeUpKeyWordLocal(keyWords);
        return this;
    }


    /**
     * 方法说明: 是否显示语言选择
     * @param showLanguageSelect true:显示 false:不显示
     */
    public FeatureAi setShowLanguageSelect(boolean showLanguageSelect) {

        AppSettings.getInstance().setShowLanguageSelect(showLanguageSelect);
        return this;
    }


    public FeatureAi setUmAppKey(String key) {
        DataReportManager.getInstance().setUmAppKey(key);
        return this;
    }


    public FeatureAi setShowDeepSeek(boolean isShow) {
        AppSettings.getInstance().setShowDeepSeek(isShow);
        return this;
    }


    /**
     * 方法说明: 设置设备License, 授权类型为2、3时生效
     * @param deviceLicense 设备License
     */
    public FeatureAi setDeviceLicense(String deviceLicense) {

        // The license is kept only for auth types 2 and 3; other types drop it.
        int type = UserManager.getInstance().getAuthType();

        switch (type) {
            case 2:
            case 3: {

                AppSettings.getInstance().setDeviceLicense(deviceLicense);
                break;
            }
        }
        return this;
    }


    /**
     * 方法说明: 启动AI H5页面
     */
    public void startAiH5Page() {
        // Hands mContext straight to AiH5Launcher, without the init and device checks used by the
        // other launchers.
        AiH5Launcher.start(mContext);
    }


    /**
     * 方法说明: 启动AI聊天
     */
    public void startAIChat() {
        // The explicit intent is not started here; startWithProxy applies the init, device and
        // login checks and passes it on as an extra.
        Intent intent = new Intent(mContext, AIChatActivity.class);
        startWithProxy(intent);
    }


    /**
     * 方法说明: 启动AI绘画
     */
    public void startAIDraw() {

        Intent intent = new Intent(mContext, AIDrawActivity.class);
        startWithProxy(intent);
    }


    /**
     * 方法说明: 启动自由对话
     */
    public void startFreeTalk() {
        // Launched the same way as the other features, through startWithProxy.
        Intent intent = new Intent(mContext, FreeTalkActivity.class);
        startWithProxy(intent);
    }


    /**
     * 方法说明: 直接启动会话翻译
     */
    public void startConvTranslation() {
        Intent intent = new Intent(mContext, ConvTranslationActivity.class);
        startWithProxy(intent);
    }


    /**
     * 方法说明: 直接启动同声传译
     */
    public void startSimulInterp() {
        Intent intent = new Intent(mContext, SimulInterpActivity.class);
        startWithProxy(intent);
    }


    /**
     * 方法说明: 直接启动机器翻译
     */
    public void startMachineTranslation() {
        Intent intent = new Intent(mContext, MachineTranslationActivity.class);
        startWithProxy(intent);
    }


    /**
     * 方法说明: 直接启动AI记录摘要
     */
    public void startRecordSummary() {
        Intent intent = new Intent(mContext, RecordListActivity.class);
        startWithProxy(intent);
    }


    /**
     * 方法说明: 启动通话翻译
     */
    public void startCallTranslation() {
        Intent intent = new Intent(mContext, CallTranslationActivity.class);
        startWithProxy(intent);

    }


    /**
     * 方法说明: 启动语音翻译
     */
    public void startVoiceTranslation() {
        Intent intent = new Intent(mContext, VoiceTranslationActivity.class);
        startWithProxy(intent);
    }


    /**
     * 方法说明: 启动泓恩AI页面
     */
    public void startHongEnPage() {

        // Does nothing unless the HongEn flag has been set through setShowHongEn.
        if(!AppSettings.getInstance().isHongEn()) {
            return;
        }

        // If a HongEn page is already the top activity, no second copy is stacked on it.
        if(ActivityStackManager.getInstance().getTopActivity() instanceof HongEnWebActivity) {
            Logger.d(TAG, "startHongEnPage already");
            return;
        }
        Logger.d(TAG, "startHongEnPage");
        Intent intent = new Intent(mContext, HongEnWebActivity.class);
        startWithProxy(intent);
    }


    /**
     * 方法说明: 设置位置信息
     * @param latitude 纬度
     * @param longitude 经度
     */
    public FeatureAi setLocation(double latitude, double longitude) {
        // Wrapped in a SimpleLocation before storing; the coordinates are passed as given, without
        // range checks.
        SimpleLocation location = new SimpleLocation(latitude, longitude);
        AppSettings.getInstance().setLocation(location);
        return this;
    }



    /**
     * 方法说明: 设置是否显示关于信息
     * @param isShow 是否显示
     */
    public FeatureAi setShowAbout(boolean isShow) {
        AppSettings.getInstance().setShowAbout(isShow);
        return this;
    }



    /**
     * 方法说明: 设置是否显示意见反馈
     * @param isShow 是否显示
     */
    public FeatureAi setShowFeedback(boolean isShow) {
        AppSettings.getInstance().setShowFeedback(isShow);
        return this;
    }



    /**
     * 方法说明: 设置是否显示版本号
     * @param isShow 是否显示
     */
    public FeatureAi setShowVersion(boolean isShow) {
        AppSettings.getInstance().setShowVersion(isShow);
        return this;
    }


    /**
     * 方法说明: 设置是否显示自由对话
     * @param isShow 是否显示
     */
    public FeatureAi setShowFreeTalk(boolean isShow) {
        AppSettings.getInstance().setShowFreeTalk(isShow);
        return this;
    }



    /**
     * 方法说明: 设置是否显示视频翻译
     * @param isShow 是否显示
     */
    public FeatureAi setShowVideoTranslation(boolean isShow) {
        AppSettings.getInstance().setShowVideoTranslation(isShow);
        return this;
    }



    /**
     * 方法说明: 设置是否显示发现
     * @param isShow 是否显示
     */
    public FeatureAi setShowDiscovery(boolean isShow) {
        AppSettings.getInstance().setShowDiscover(isShow);
        return this;
    }



    /**
     * 方法说明: 设置是否启用重新扫描
     * @param isEnable 是否启用
     */
    public FeatureAi setEnableReScan(boolean isEnable) {
        // The re-scan switch is stored through setShowReScan.
        AppSettings.getInstance().setShowReScan(isEnable);
        return this;
    }



    /**
     * 方法说明: 设置是否启用Mac转License
     * @param isEnable 是否启用
     */
    public FeatureAi setEnableMacToLicense(boolean isEnable) {
        // Enabling this lets the launchers run without a device id once the device is activated.
        AppSettings.getInstance().setEnableMacToLicense(isEnable);
        return this;
    }



    /**
     * 方法说明: 设置是否启用通话翻译
     * @param isEnable 是否启用
     */
    public FeatureAi setEnableCallTranslation(boolean isEnable) {
        AppSettings.getInstance().setEnableCallTranslation(isEnable);
        return this;
    }



    /**
     * 方法说明: 设置是否启用海外版
     * @param isEnable 是否启用
     */
    public FeatureAi setEnableOversea(boolean isEnable) {
        AppSettings.getInstance().setEnableOversea(isEnable);
        return this;
    }




    /**
     * 方法说明: 是否显示泓恩AI
     * @param isShow true:显示 false:不显示
     */
    public FeatureAi setShowHongEn(boolean isShow) {
        // The same flag also gates startHongEnPage.
        AppSettings.getInstance().setHongEn(isShow);
        return this;
    }




    /**
     * 方法说明: 添加隐私政策地址
     * @param code 语言编码
     * @param url 地址
     */
    public FeatureAi addPolicyUrl(String code, String url) {
        AppSettings.getInstance().setPolicyUrl(code, url);
        return this;
    }



    /**
     * 方法说明: 添加用户协议地址
     * @param code 语言编码
     * @param url 地址
     */
    public FeatureAi addAgreementUrl(String code, String url) {
        AppSettings.getInstance().setServiceUrl(code, url);
        return this;
    }




    /**
     * 设置中国移动AI配置
     * @param config 配置
     */
    public FeatureAi setChinaMobileAiConfig(ChinaMobileAiConfig config) {
        ChinaMobileAiManager.getInstance().setConfig(config);
        return this;
    }




    /**
     * 设置微信的appId
     * @param appId 微信的appId
     * @param appSecret 微信的appSecret
     */
    public FeatureAi setWeChatParam(String appId, String appSecret) {
        // Both values are stored as given, with no empty check.
        AppSettings.getInstance().setWeChatAppId(appId);
        AppSettings.getInstance().setWeChatAppSecret(appSecret);
        return this;
    }


    /**
     * 启动AI图片理解界面
     * @param imgBytes 图片内容
     */
    public void startAIImageUnderstanding(byte[] imgBytes) {

        // Both a null array and an empty array are rejected before any launch check.
        if(imgBytes == null || imgBytes.length == 0) {
            Logger.e(TAG, "imgBytes is null");
            return;
        }
        launchAIImageUnderstanding(imgBytes);
    }

    /**
     * 启动AI图片理解界面
     * @param file 图片文件
     */
    public void startAIImageUnderstanding(File file) {

        // Reads the whole file into memory and then goes through the byte-array overload, so the
        // empty check is repeated there.
        byte[] imgBytes = readImageBytes(file);
        if(imgBytes == null || imgBytes.length == 0) {
            Logger.e(TAG, "file bytes is null");
            return;
        }
        startAIImageUnderstanding(imgBytes);
    }



    private void launchAIImageUnderstanding(byte[] imgBytes) {


        if(mContext == null) {
            Logger.e(TAG, "Not init");
            return;
        }

        // Same device gate as in startAIHome, written as the positive case.
        if(!StringUtils.isEmpty(deviceId)
                || (AppSettings.getInstance().isEnableMacToLicense()
                && AppSettings.getInstance().isDeviceActivated())) {

            // 需要引导登陆
            if(!AccountManager.getInstance().isLoggedIn()
                    && AppSettings.getInstance().isEnableUserModule()
                    && AppSettings.getInstance().isForceLogin()) {
                // The image bytes are not carried to the login screen, so the image-understanding
                // screen is not opened from this call.
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return;
            }

            AIImageUnderstandingActivity.startWithImage(mContext, imgBytes);


        } else {
            Logger.e(TAG, "deviceId is null");
        }
    }

    private byte[] readImageBytes(File file) {

        // A null file, a missing path, a directory and a read error all return null, which the
        // caller treats like empty content.
        if(file == null) {
            Logger.e(TAG, "file is null");
            return null;
        }
        if(!file.exists() || !file.isFile()) {
            Logger.e(TAG, "file not exist:" + file.getAbsolutePath());
            return null;
        }

        try (
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream()
        ) {
            // Copies in 4096-byte chunks until read returns -1; try-with-resources closes both
            // streams, even when an IOException is thrown.
            byte[] buffer = new byte[4096];
            int bytesRead;

            // 逐块读取文件并写入到 ByteArrayOutputStream
            while ((bytesRead = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            // 返回图片的字节数组
            return baos.toByteArray();
        } catch (IOException e) {
            Logger.e(TAG, "readImageBytes error:" + e);
            return null;
        }
    }


    /**
     * Wraps the target intent in a TARGET_INTENT extra, either for LoginActivity when login is
     * forced and no account is logged in, or for AiAuthProxyActivity otherwise; the target itself
     * is never started here.
     */
    private void startWithProxy(Intent intent) {

        if(mContext == null) {
            Logger.e(TAG, "Not init");
            return;
        }

        if(!StringUtils.isEmpty(deviceId)
        || (AppSettings.getInstance().isEnableMacToLicense()
            && AppSettings.getInstance().isDeviceActivated())) {

            // 需要引导登陆
            if(!AccountManager.getInstance().isLoggedIn()
                    && AppSettings.getInstance().isEnableUserModule()
                    && AppSettings.getInstance().isForceLogin()) {
                Intent intentLogin = new Intent(mContext, LoginActivity.class);
                intentLogin.putExtra("TARGET_INTENT", intent);
                intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intentLogin);
                return;
            }

            Intent intent2;
            // The proxy activity receives the target, so authorization runs before the feature
            // screen is shown.
            intent2 = new Intent(mContext, AiAuthProxyActivity.class);
            intent2.putExtra("TARGET_INTENT", intent);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent2);


        } else {
            Logger.e(TAG, "deviceId is null");
        }




    }


    public void clearAuthInfo(String deviceId) {
        // Passes the given id on as it is; the id held in this object is left unchanged.
        UserManager.getInstance().clearAuthInfo(deviceId);
    }



    /**
     * 设置用户模块
     * @param enable 是否启用
     */
    public FeatureAi enableUserModule(boolean enable) {
        AppSettings.getInstance().setEnableUserModule(enable);
        return this;
    }




    /**
     * 方法说明: 根据设置应用主题模式 0:跟随系统 1:亮色模式 2:暗黑模式
     */
    private void applyThemeMode() {

        // Maps the stored mode to ThemeUtils.setNightMode: 0 and any unknown value give -1, 1
        // gives 1, and 2 gives 2.
        int theme = AppSettings.getInstance().getThemeMode();
        if(theme == 0) {
            ThemeUtils.setNightMode(-1);
        } else if (theme == 1) {
            ThemeUtils.setNightMode(1);
        } else if (theme == 2) {
            ThemeUtils.setNightMode(2);
        } else {
            ThemeUtils.setNightMode(-1);
        }

    }

    public FeatureAi setUseUmReport(boolean isUseUmReport){
        // Forwarded to DataReportManager and not stored in AppSettings.
        DataReportManager.getInstance().setUseUmReport(isUseUmReport);

        return this;
    }

}
