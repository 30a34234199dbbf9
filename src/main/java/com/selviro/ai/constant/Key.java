/*
 * Resolves credentials and service settings for speech and translation back ends. The three native
 * getters come from the key_jni library loaded in the static block; every other getter reads a
 * named string from ConfigManager. Azure lookups take the node stored in AppSettings, derive one
 * from RegionManager when it is 0, then map that node to a region name or a region-specific key
 * name. The iFly getters choose a domestic or overseas key name from AppSettings' oversea flag.
 */
package com.selviro.ai.constant;

import unnamed.AppSettings;
import unnamed.ConfigManager;
import unnamed.Logger;
import unnamed.RegionManager;

public class Key {

	public static final String TAG = "Key";

	/**
	 * Implemented natively and resolved from key_jni, which the static block loads when the class
	 * is first initialised.
	 */
	public static native String getKeyAppId();

	public static native String getKeyAppSecret();

	public static native String getServiceKey();

	/**
	 * Node 0 in AppSettings means no fixed choice, so RegionManager's server node is used instead;
	 * the chosen region is logged on every call.
	 */
	public static String getAzureRegion() {
		int serverNode = AppSettings.getInstance().getMsServerNode();
		if (serverNode == 0) {
			serverNode = RegionManager.getInstance().getServerNode();
		}
		String region = getAzureRegionByNode(serverNode);
		Logger.i(TAG, "Azure region: " + region);
		return region;
	}

	/**
	 * Nodes 2 to 7 each name one region; every other value, including 0, 1 and unknown nodes,
	 * falls through to eastus2. Example: node 5 gives brazilsouth, node 9 gives eastus2.
	 */
	public static String getAzureRegionByNode(int serverNode) {
		if (serverNode == 2) {
			return "westeurope";
		} else if (serverNode == 3) {
			return "eastasia";
		} else if (serverNode == 4) {
			return "southeastasia";
		} else if (serverNode == 5) {
			return "brazilsouth";
		} else if (serverNode == 6) {
			return "uksouth";
		} else if (serverNode == 7) {
			return "uaenorth";
		}
		return "eastus2";
	}

	public static String getAzureApiKey() {
		return ConfigManager.getInstance().getString("azure_api_key");
	}

	public static String getAzureRegionApiKey() {
		int serverNode = AppSettings.getInstance().getMsServerNode();
		// Node 0: derive the node from the current region
		boolean useAutomaticAzureKey = serverNode == 0;
		String region = RegionManager.getInstance().getRegion();
		// Unlike getAzureRegion, the automatic node here comes from RegionManager.regionToNode on
		// the region string rather than from getServerNode.
		if (useAutomaticAzureKey) {
			serverNode = RegionManager.regionToNode(region);
		}

		// Default key name kept for any node not matched below, such as 0 or values above 7.
		String keyName = "azure_api_key2";
		if (serverNode == 1) {
			// Node 1 chosen automatically from a region outside East US keeps the default key;
			// node 1 set explicitly, or derived from an East US region, uses the East US key.
			if (useAutomaticAzureKey && !RegionManager.isEastUs(region)) {
				keyName = "azure_api_key2";
			} else {
				keyName = "azure_api_key_east_us";
			}
		} else if (serverNode == 2) {
			keyName = "azure_api_key_west_eu";
		} else if (serverNode == 3) {
			keyName = "azure_api_key_east_asia";
		} else if (serverNode == 4) {
			keyName = "azure_api_key_southeast_asia";
		} else if (serverNode == 5) {
			keyName = "azure_api_key_brazil_south";
		} else if (serverNode == 6) {
			keyName = "azure_api_key_uk_south";
		} else if (serverNode == 7) {
			keyName = "azure_api_key_uae_north";
		}
		return ConfigManager.getInstance().getString(keyName);
	}

	public static String getIflyApiKey() {
		return getIflyApiKeyCurrent(AppSettings.getInstance().isOversea());
	}

	/**
	 * Current and Compat share the domestic key name and differ only in the overseas one, which
	 * ends in _oversea_new here and _oversea in the Compat variant.
	 */
	public static String getIflyApiKeyCurrent(boolean oversea) {
		return ConfigManager.getInstance().getString(oversea ? "ifly_api_key_oversea_new" : "ifly_api_key");
	}

	public static String getIflyApiKeyCompat(boolean oversea) {
		return ConfigManager.getInstance().getString(oversea ? "ifly_api_key_oversea" : "ifly_api_key");
	}

	public static String getIflyApiSecret() {
		return getIflyApiSecretCurrent(AppSettings.getInstance().isOversea());
	}

	public static String getIflyApiSecretCurrent(boolean oversea) {
		return ConfigManager.getInstance().getString(oversea ? "ifly_api_secret_oversea_new" : "ifly_api_secret");
	}

	public static String getIflyApiSecretCompat(boolean oversea) {
		return ConfigManager.getInstance().getString(oversea ? "ifly_api_secret_oversea" : "ifly_api_secret");
	}

	public static String getIflyAppId() {
		return getIflyAppIdCurrent(AppSettings.getInstance().isOversea());
	}

	public static String getIflyAppIdCurrent(boolean oversea) {
		return ConfigManager.getInstance().getString(oversea ? "ifly_app_id_oversea_new" : "ifly_app_id");
	}

	public static String getIflyAppIdCompat(boolean oversea) {
		return ConfigManager.getInstance().getString(oversea ? "ifly_app_id_oversea" : "ifly_app_id");
	}

	/**
	 * Passes AppSettings' oversea flag as read at call time, so the result follows that setting
	 * whenever it changes.
	 */
	public static String getIflyRaasrKeyDefault() {
		return getIflyRaasrKey(AppSettings.getInstance().isOversea());
	}

	public static String getIflyRaasrKey(boolean oversea) {
		return ConfigManager.getInstance().getString(oversea ? "ifly_raasr_key_oversea" : "ifly_raasr_key");
	}

	public static String getIflyRtasrKeyDefault() {
		return getIflyRtasrKey(AppSettings.getInstance().isOversea());
	}

	public static String getIflyRtasrKey(boolean oversea) {
		return ConfigManager.getInstance().getString(oversea ? "ifly_rtasr_key_oversea" : "ifly_rtasr_key");
	}

	public static String getIflyAstAppId() {
		return getIflyAstAppIdOversea(AppSettings.getInstance().isOversea());
	}

	public static String getIflyAstAppIdOversea(boolean oversea) {
		return ConfigManager.getInstance().getString("ifly_ast_app_id_oversea");
	}

	public static String getIflyAstAccessKey() {
		return getIflyAstAccessKeyOversea(AppSettings.getInstance().isOversea());
	}

	public static String getIflyAstAccessKeyOversea(boolean oversea) {
		return ConfigManager.getInstance().getString("ifly_ast_access_key_oversea");
	}

	public static String getIflyAstAccessSecret() {
		return getIflyAstAccessSecretOversea(AppSettings.getInstance().isOversea());
	}

	public static String getIflyAstAccessSecretOversea(boolean oversea) {
		return ConfigManager.getInstance().getString("ifly_ast_access_secret_oversea");
	}

	public static String getIflySolApiKey() {
		return ConfigManager.getInstance().getString("ifly_sol_api_key");
	}

	public static String getIflySolTenantId() {
		return ConfigManager.getInstance().getString("ifly_sol_tenant_id");
	}

	public static String getYsLicenseApiSecret() {
		return ConfigManager.getInstance().getString("ys_license_api_secret");
	}

	public static String getUsagePayApiKey() {
		return ConfigManager.getInstance().getString("usage_pay_api_key");
	}

	static {
		// Runs once during class initialisation; if the library cannot be loaded, loadLibrary
		// throws and the class cannot be used.
		System.loadLibrary("key_jni");
	}
}
