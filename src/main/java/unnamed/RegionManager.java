package unnamed;

import java.util.Locale;

/**
 * The Azure region the module is served from, as the module's configuration names it (value
 * "region", e.g. "westus2"), and the server node (1 to 7, see Key.getAzureRegionByNode) that region
 * belongs to. An unknown or missing region gives node 0, which Key treats as its defaults.
 */
public class RegionManager {

    public static final String TAG = "RegionManager";

    private static final RegionManager INSTANCE = new RegionManager();

    /**
     * Region name prefixes per node: 1 Americas (East US 2), 2 Europe (West Europe), 3 East Asia,
     * 4 Southeast Asia, India and Oceania, 5 South America (Brazil South), 6 UK (UK South), 7 Middle
     * East and Africa (UAE North).
     */
    private static final String[][] NODE_PREFIXES = {
            {},
            {"eastus", "westus", "centralus", "northcentralus", "southcentralus", "westcentralus", "canada", "mexico"},
            {"westeurope", "northeurope", "france", "germany", "sweden", "switzerland", "norway", "italy", "poland", "spain"},
            {"eastasia", "japan", "korea", "china"},
            {"southeastasia", "australia", "newzealand", "centralindia", "southindia", "westindia", "jioindia", "indonesia", "malaysia"},
            {"brazil", "chile"},
            {"uk"},
            {"uae", "qatar", "israel", "southafrica", "saudi"},
    };

    public static RegionManager getInstance() {
        return INSTANCE;
    }

    public String getRegion() {
        String region = ConfigManager.getInstance().getString("region");
        return region == null ? "" : region;
    }

    public int getServerNode() {
        return regionToNode(getRegion());
    }

    /**
     * Answered with the server node of the configured region, read off the main thread (the
     * configuration may still be loading).
     */
    public interface ServerStatusCallback {
        void onResult(int serverNode);
    }

    public void requestServerStatus(ServerStatusCallback callback) {
        Thread thread = new Thread(() -> callback.onResult(getServerNode()), "RegionManager-status");
        thread.setDaemon(true);
        thread.start();
    }

    public static int regionToNode(String region) {
        if (region == null) {
            return 0;
        }
        String name = region.trim().toLowerCase(Locale.US);
        for (int node = 1; node < NODE_PREFIXES.length; node++) {
            for (String prefix : NODE_PREFIXES[node]) {
                if (name.startsWith(prefix)) {
                    return node;
                }
            }
        }
        return 0;
    }

    public static boolean isEastUs(String region) {
        return region != null && region.trim().toLowerCase(Locale.US).startsWith("eastus");
    }
}
