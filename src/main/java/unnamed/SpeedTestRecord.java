/*
 * Mutable value object for one speed test entry: date, time, phase, server, download result text,
 * a feature list string, and integer download and upload bandwidth. AppState keeps a shared list
 * of these, and DeviceProfileListener.showWifiInfo receives a list of them.
 */
package unnamed;

public class SpeedTestRecord {
    String date;
    String time;
    String phase;
    /**
     * Bandwidth is kept as an int here, whereas SpeedTestReport keeps it as text.
     */
    int bandwidthDl;
    int bandwidthUl;
    String server;
    String dlResult;
    String featureList;

    /**
     * featureList starts as an empty string rather than null; the other string fields start null.
     */
    public SpeedTestRecord(){
        this.featureList = "";
    }

    public String getDlResult() {
        return dlResult;
    }

    public void setBandwidthDl(int bandwidthDl) {
        this.bandwidthDl = bandwidthDl;
    }

    public void setDlResult(String dlResult) {
        this.dlResult = dlResult;
    }

    public String getDate() {
        return date;
    }

    public void setBandwidthUl(int bandwidthUl) {
        this.bandwidthUl = bandwidthUl;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public int getBandwidthUl() {
        return bandwidthUl;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public void setFeatureList(String featureList) {
        this.featureList = featureList;
    }

    public String getFeatureList() {
        return featureList;
    }
}
