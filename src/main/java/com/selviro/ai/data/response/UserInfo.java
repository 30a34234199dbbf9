package com.selviro.ai.data.response;

/**
 * The signed-in user's profile as the account server returns it (Gson model).
 */
public class UserInfo {

    private String userName;
    private String email;
    private String openId;
    private String uuid;
    private String iconUrl;

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
