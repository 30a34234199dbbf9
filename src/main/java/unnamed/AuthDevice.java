package unnamed;

/**
 * One device authorised for the module, as the licence server lists it: its name, MAC, bid and
 * pid (the keys AuthPayActivity is started with) and whether its authorisation is permanent.
 */
public class AuthDevice {

    private String name;
    private String mac;
    private String bid;
    private String pid;
    private boolean permanent;

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getBid() {
        return bid;
    }

    public String getPid() {
        return pid;
    }

    public boolean isPermanent() {
        return permanent;
    }
}
