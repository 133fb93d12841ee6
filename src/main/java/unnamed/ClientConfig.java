package unnamed;

/**
 * The speed-test client as the config service sees it: its address, location and provider.
 */
public class ClientConfig {
    public String ip, lat, lon, isp;

    public ClientConfig(String ip, String lat, String lon, String isp) {
        this.ip = ip;
        this.lat = lat;
        this.lon = lon;
        this.isp = isp;
    }
}
