/*
 * Mutable value object for one row of the reports table, filled field by field in
 * SpeedTestResultFragment.loadReports and handed to SpeedTestReportAdapter for display. Every
 * field except reportId is a String holding the column text as stored, so numeric bandwidth and
 * throughput values must be parsed by whoever uses them. All fields start null until set.
 */
package unnamed;

public class SpeedTestReport {
    /**
     * Holds the row's _id column.
     */
    private int reportId;
    private String date;
    private String time;
    /**
     * Each upload and download field below maps one to one onto a column of the same lowercase
     * name in the reports table, such as c2iupload.
     */
    private String c2iUpload;
    private String c2iDownload;
    private String c2gUpload;
    private String c2gDownload;
    private String g2iUpload;
    private String g2iDownload;
    private String phase;
    /**
     * Text here, whereas SpeedTestRecord stores bandwidth as an int, so moving a value between the
     * two types needs a conversion.
     */
    private String bandwidthDl;
    private String bandwidthUl;
    private String server;
    private String dlResult;
    private String ulResult;
    private String featureList;

    public String getDlResult() {
        return dlResult;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    /**
     * Setter for dlResult despite the trailing 2 in its name; loadReports calls it, and the
     * bandwidth setters with the same suffix, by these names.
     */
    public void setDlResult2(String dlResult) {
        this.dlResult = dlResult;
    }

    public String getUlResult() {
        return ulResult;
    }

    public void setUlResult(String ulResult) {
        this.ulResult = ulResult;
    }

    public String getC2iUpload() {
        return c2iUpload;
    }

    public void setC2iUpload(String c2iUpload) {
        this.c2iUpload = c2iUpload;
    }

    public String getC2iDownload() {
        return c2iDownload;
    }

    public void setC2iDownload(String c2iDownload) {
        this.c2iDownload = c2iDownload;
    }

    public String getC2gUpload() {
        return c2gUpload;
    }

    public void setC2gUpload(String c2gUpload) {
        this.c2gUpload = c2gUpload;
    }

    public String getC2gDownload() {
        return c2gDownload;
    }

    public void setC2gDownload(String c2gDownload) {
        this.c2gDownload = c2gDownload;
    }

    public String getG2iUpload() {
        return g2iUpload;
    }

    public void setG2iUpload(String g2iUpload) {
        this.g2iUpload = g2iUpload;
    }

    public String getG2iDownload() {
        return g2iDownload;
    }

    public void setG2iDownload(String g2iDownload) {
        this.g2iDownload = g2iDownload;
    }

    public String getBandwidthDl() {
        return bandwidthDl;
    }

    public void setBandwidthDl2(String bandwidthDl) {
        this.bandwidthDl = bandwidthDl;
    }

    public String getBandwidthUl() {
        return bandwidthUl;
    }

    public void setBandwidthUl2(String bandwidthUl) {
        this.bandwidthUl = bandwidthUl;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getDate() {
        return date;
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

    public String getFeatureList() {
        return featureList;
    }

    public void setFeatureList(String featureList) {
        this.featureList = featureList;
    }
}
