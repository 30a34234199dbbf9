package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks the server for the automatic server type from the device's region: China goes to the
 * domestic server, Europe to the European one, the Americas to the North American one and every
 * other region to the East Asian one.
 */
public class RegionServerResolver {

    private static final List<String> EUROPE = Arrays.asList("AT", "BE", "BG", "CH", "CY", "CZ", "DE", "DK", "EE",
            "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LT", "LU", "LV", "MT", "NL", "NO", "PL",
            "PT", "RO", "SE", "SI", "SK", "UA");
    private static final List<String> AMERICAS = Arrays.asList("US", "CA", "MX", "BR", "AR", "CL", "CO", "PE",
            "VE", "EC", "UY", "PY", "BO");

    private static final RegionServerResolver INSTANCE = new RegionServerResolver();

    public static RegionServerResolver getInstance() {
        return INSTANCE;
    }

    public int getServerType() {
        String country = Locale.getDefault().getCountry().toUpperCase(Locale.US);
        if ("CN".equals(country)) {
            return Constants.SERVER_TYPE_DOMESTIC;
        }
        if (EUROPE.contains(country)) {
            return Constants.SERVER_TYPE_EUROPE;
        }
        if (AMERICAS.contains(country)) {
            return Constants.SERVER_TYPE_NORTH_AMERICA;
        }
        return Constants.SERVER_TYPE_EAST_ASIA;
    }
}
