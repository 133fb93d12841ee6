package unnamed;

/**
 * One speed-test server from the server list. url is its upload address
 * (".../speedtest/upload.php"); city is the name the screens show, and the list's first entry
 * holds the auto-select label there instead. distance is in km from the client.
 */
public class ServerInfo {
    public int id;
    public String cc, country, name, url, sponsor, city;
    public double lat, lon;
    public int distance;

    public ServerInfo(int id, String cc, String country, String name, String url, String sponsor, double lat, double lon) {
        this.id = id;
        this.cc = cc;
        this.country = country;
        this.name = name;
        this.url = url;
        this.sponsor = sponsor;
        this.lat = lat;
        this.lon = lon;
        this.city = name;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getHost() {
        return url;
    }
}
