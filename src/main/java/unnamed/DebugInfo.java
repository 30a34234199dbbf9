package unnamed;

/**
 * The debug summary Settings shows on a long press (when AppSettings.isShowDebugInfo): which
 * device, server and engine the module runs with.
 */
public class DebugInfo {

    private static final DebugInfo INSTANCE = new DebugInfo();

    public static DebugInfo getInstance() {
        return INSTANCE;
    }

    public String getSummary() {
        AppSettings settings = AppSettings.getInstance();
        UserManager user = UserManager.getInstance();
        return "DeviceId：" + user.getDeviceId()
                + "\nAuthType：" + user.getAuthType()
                + "\nActivated：" + user.isActivated()
                + "\nHost：" + ServerHost.getHost()
                + "\nServerType：" + settings.getServerType() + " (" + settings.getResolvedServerType() + ")"
                + "\nMsServerNode：" + settings.getMsServerNode() + " (" + RegionManager.getInstance().getRegion() + ")"
                + "\nMicrosoft：" + settings.isUseMicrosoftTranslation()
                + "\nIflyApi：" + settings.isUseIflyApi();
    }
}
