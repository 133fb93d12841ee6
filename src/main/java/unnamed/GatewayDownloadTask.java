/*
 * Measures client-to-gateway download speed on an Android background thread. onPreExecute builds
 * the gateway URL from the host and the port read from settings, measureDownloadSpeed streams the
 * response into SpeedTestConfig.imageFilePath and turns the device-wide received-byte delta into
 * Mbit/s, and onPostExecute hands that value to the listener. setSettings and setGatewayHost must
 * be called before execute(). cancelDownload can run while the transfer is in progress; it shares
 * readStatus, request and client with the worker and raises the global downloadCancelled flag.
 */
package unnamed;

import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class GatewayDownloadTask extends AsyncTask<Object, Void, Double> {
    private static final String TAG = GatewayDownloadTask.class.getSimpleName();
    String name;
    private String url;
    private String gatewayHost;
    private ControllerRegistry settings;
    private int port;
    private ServerSelectCallback listener;
    private HttpClient client;
    private HttpResponse response;
    /**
     * readStatus holds the last byte count from read(). Starting at 0 makes the first write in the
     * loop write nothing, and -1 comes either from end of stream or from cancelDownload().
     */
    private HttpGet request;    int readStatus = 0;

    public String getGatewayHost() {
        return gatewayHost;
    }

    public void setSettings(ControllerRegistry settings) {
        this.settings = settings;
    }

    public void setListener(ServerSelectCallback listener) {
        this.listener = listener;
    }

    protected Double measureDownloadSpeed(String... strings) {
        Log.e("xxx", "Download execute = " + name);
        double speed = 0;
        // TrafficStats counts bytes received by the whole device, so any other traffic during the
        // test is included in the result.
        Long bytesBeforeDownload = TrafficStats.getTotalRxBytes();
        Long startTimerCount = System.currentTimeMillis();

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        client = new DefaultHttpClient(httpParams);
        response = null;
        try {
            request = new HttpGet(url);
            request.addHeader("Cache-Control", "no-cache");
            response = client.execute(request);
            InputStream inputStream = response.getEntity().getContent();
            BufferedInputStream bis = new BufferedInputStream(inputStream, 505544);
            OutputStream output = new FileOutputStream(SpeedTestConfig.imageFilePath);
            try {
            byte[] buffer = new byte[505544];
            // cancelDownload() sets readStatus to -1 to stop the transfer
            while (readStatus != -1) {
                output.write(buffer, 0, readStatus);
                readStatus = bis.read(buffer, 0, buffer.length);
            }
            } finally {
                output.close();
            }
            // Example: 5,242,880 bytes in 4,000 ms gives 41,943,040 bits / 4.0 s / 1,048,576 =
            // 10.0 Mbit/s.
            Long bytesAfterDownload = TrafficStats.getTotalRxBytes();
            Long endTimerCount = System.currentTimeMillis();
            // received bits per second, in Mbit/s
            speed = (((bytesAfterDownload - bytesBeforeDownload) * 8) / ((endTimerCount - startTimerCount) / 1000.0) / 1024.0 / 1024.0);
        } catch (Exception e) {
            // On any failure, including an abort caused by cancelDownload(), speed stays 0 and 0
            // is returned.
            Log.d(TAG, "connect failed");
            e.printStackTrace();
        }
        finally {
            // The field is read once into a local because cancelDownload() may set it to null
            // while this block runs.
            HttpClient currentClient = client;
            if (currentClient != null) {
                currentClient.getConnectionManager().shutdown();
            }
        }

        return speed;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground. settings must already be set or this
        // throws, and an unset gatewayHost ends up as the text "null" in the URL.
        port = settings.getDeviceManager().getClient2GatewaySpeedTestPort2();
        Log.d(TAG, "client to gateway speed test port = " + port);
        url = "http://" + getGatewayHost() + ":" + String.valueOf(port) + "/speedtest/download.php";
        Log.d(TAG, "client to gateway speed test url = " + url);
    }

    protected void handleProgress(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Called from onPostExecute on the UI thread. The listener is optional and receives 0 when the
     * transfer failed.
     */
    protected void deliverResult(Double speed) {
        super.onPostExecute(speed);
        if (listener != null) {
            listener.onDownloadResult(speed);
        }
    }

    /**
     * The string arguments are not read, because the URL comes from onPreExecute. Copying into
     * String[] throws ArrayStoreException if any argument is not a String.
     */
    @Override
    protected Double doInBackground(Object[] params) {
        // The varargs array arrives as Object[]; its elements are copied into a String[].
        return measureDownloadSpeed(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onProgressUpdate(Void[] values) {
        handleProgress(values);
    }

    @Override
    protected void onPostExecute(Double speed) {
        deliverResult(speed);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void cancelDownload() {
        // Stops the read loop at its next check. Aborting the request and shutting the connection
        // manager down also make a read that is blocked on the socket fail.
        readStatus = -1;

        if (request != null) {
            request.abort();
            request = null;
        }

        if (client != null) {
            client.getConnectionManager().shutdown();
        }

        client = null;
        SpeedTestConfig.downloadCancelled = true;
    }

    public void setGatewayHost(String gatewayHost) {
        this.gatewayHost = gatewayHost;
    }

}
