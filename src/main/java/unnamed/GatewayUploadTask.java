/*
 * Uploads the file at SpeedTestConfig.imageFilePath to the gateway's upload.php as a multipart
 * POST part named "myFile". onPreExecute builds the URL from the gateway host and the port in
 * settings, performUpload sends the request on the worker thread and logs the response body, and
 * onPostExecute passes the result to the listener's onUploadResult. The returned speed is always
 * 0.0, because no transfer rate is computed here. cancelUpload may run from another thread, which
 * is why client, request and the cancel flag are volatile.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class GatewayUploadTask extends AsyncTask<Object, Void, Double> {
    private static final String TAG = GatewayUploadTask.class.getSimpleName();
    /**
     * Only used in log output; the request URL is url, built in onPreExecute.
     */
    public String serverUrl;
    private String gatewayHost;
    private ControllerRegistry settings;
    private int port;
    private String url;
    private ServerSelectCallback listener;
    private volatile HttpClient client;
    private volatile HttpPost request;
    private volatile boolean uploadCancelled;

    public String getGatewayHost() {
        return gatewayHost;
    }

    public void setSettings(ControllerRegistry settings) {
        this.settings = settings;
    }

    public void setListener(ServerSelectCallback listener) {
        this.listener = listener;
    }

    protected Double performUpload(String... strings) {
        Double speed = 0.0;
        Log.d(TAG, "Upload execute = " + serverUrl);

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // The worker keeps its own reference so the finally block can shut down the connection
        // manager even after cancelUpload has set the field to null.
        client = httpClient;
        request = new HttpPost(url);
        // upload the file fetched by the gateway download test
        File file = new File(SpeedTestConfig.imageFilePath);
        FileBody fileBody = new FileBody(file);
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("myFile", fileBody);
        try {
            request.setEntity(entity);
            // Covers a cancel that came before the request was sent: execute() on an aborted
            // request fails at once.
            if (uploadCancelled) {
                request.abort();
            }
            try {
                // If cancelUpload has already set client to null, this call throws and the outer
                // catch only logs it.
                HttpResponse response = client.execute(request);
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    String restring = EntityUtils.toString(responseEntity).trim();
                    Log.d(TAG, "response string = " + restring);
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "connection failed");
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            httpClient.getConnectionManager().shutdown();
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
        // Runs on the UI thread before the worker, so settings and gatewayHost must be set by
        // then.
        port = settings.getDeviceManager().getClient2GatewaySpeedTestPort2();
        Log.d(TAG, "client to gateway speed test port = " + port);
        url = "http://" + getGatewayHost() + ":" + String.valueOf(port) + "/speedtest/upload.php";
        Log.d(TAG, "client to gateway speed test url = " + url);
    }

    protected void deliverResult(Double speed) {
        super.onPostExecute(speed);
        if (listener != null) {
            listener.onUploadResult(speed);
        }
    }

    /**
     * The string arguments are not read by performUpload.
     */
    @Override
    protected Double doInBackground(Object[] params) {
        // The varargs array arrives as Object[]; its elements are copied into a String[].
        return performUpload(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Double speed) {
        deliverResult(speed);
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void cancelUpload() {
        // Set first so that a performUpload that has not yet sent its request aborts it itself.
        uploadCancelled = true;
        if (client != null) {
            Log.d(TAG, "HTTP CLIENT SHUT DOWN");
            client.getConnectionManager().shutdown();
        }

        if (request != null) {
            Log.d(TAG, "HTTP POST ABORT");
            request.abort();
        }
        client = null;
        SpeedTestConfig.gatewayUploadCancelled = true;
    }

    public void setGatewayHost(String gatewayHost) {
        this.gatewayHost = gatewayHost;
    }
}
