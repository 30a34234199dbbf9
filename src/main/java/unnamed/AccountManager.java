package unnamed;

import com.selviro.ai.data.response.UserInfo;

/**
 * The signed-in user of the module. The
 * account service and its sign-in methods (WeChat, Google, phone) cannot be had here: a session is
 * only present when one was saved under "user_info" by an earlier sign-in, so by default nobody
 * is signed in.
 */
public class AccountManager {

    public static final String TAG = "AccountManager";

    public static final int LOGIN_TYPE_WYY = 1;
    public static final int LOGIN_TYPE_ALI = 2;

    private UserInfo userInfo;
    private int loginType;
    private int userType;

    public static final class InstanceHolder {
        public static final AccountManager INSTANCE = new AccountManager();
    }

    public static AccountManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Restores the saved session, if any.
     */
    public void init() {
        String saved = PrefsCache.getInstance().getString("user_info", "");
        if (!StringUtils.isEmpty(saved)) {
            userInfo = Json.fromJson(saved, UserInfo.class);
            loginType = PrefsCache.getInstance().getInt("login_type", 0);
            userType = PrefsCache.getInstance().getInt("user_type", 0);
        }
    }

    public boolean isLoggedIn() {
        return userInfo != null;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getUserType() {
        return userType;
    }
}
