package com.selviro.ai.data;

/**
 * One entry of the authorisation-code limit list the host hands to FeatureAi.setAuthCodeLimitList;
 * AppSettings keeps the list as given.
 */
public class AuthCodeLimit {
}
