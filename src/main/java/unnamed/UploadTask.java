/*
 * Performs one upload of a speed test run. doInBackground posts the file at
 * SpeedTestConfig.randomImagePath as multipart field myFile to an address picked by
 * SpeedTestConfig.mode, logs the response, shuts the client down and returns 0.0. onPostExecute
 * forwards that through deliverResult to listener.onUploadResult on the UI thread. cancelUpload,
 * called from another thread, aborts the request in flight and sets the shared
 * gatewayUploadCancelled flag that the listener reads.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class UploadTask extends AsyncTask<String, Void, Double> {
    private static final String logTag = UploadTask.class.getSimpleName();
    public String taskName;
    private HttpPost uploadRequest;
    private HttpClient httpClient;
    private ServerSelectCallback listener;

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    protected Double doInBackground(String... values) {
        Log.d(logTag, "client to internet Upload execute = " + taskName);

        BasicHttpParams httpParams = new BasicHttpParams();
        // Only the connection timeout is set, so once connected a slow transfer runs until it
        // finishes or cancelUpload aborts it.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        httpClient = new DefaultHttpClient(httpParams);

        String serverUrl = "";
        // Mode 1 takes the first execute argument and mode 0 a fixed gateway address; in any other
        // mode the URL stays empty.
        if (SpeedTestConfig.mode == 1) {
            serverUrl = values[0];
        } else if (SpeedTestConfig.mode == 0) {
            serverUrl = "http://192.168.1.1/pages/tabFW/upload-speedtest.cgi";
        }

        uploadRequest = new HttpPost(serverUrl);
        File file = new File(SpeedTestConfig.randomImagePath);

        FileBody fileBody = new FileBody(file);
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntity.addPart("myFile", fileBody);

        String plain = "admin:1234";
        String auth, encoded;
        try {
            uploadRequest.setEntity(multipartEntity);
            // Mode 0 adds an Authentication cookie holding fixed credentials, Base64-encoded
            // without line wraps and then URL-encoded.
            if (SpeedTestConfig.mode == 0) {
                auth = Base64.encodeToString(plain.getBytes(), Base64.NO_WRAP);
                encoded = URLEncoder.encode(auth);
                uploadRequest.addHeader("Cookie", "Authentication=" + encoded);
            }

            try {
                HttpResponse httpResp = httpClient.execute(uploadRequest);
                HttpEntity entity = httpResp.getEntity();
                if (entity != null) {
                    String responseText = EntityUtils.toString(entity).trim();
                    Log.d(logTag, "response string = " + responseText);
                }
            } catch (ClientProtocolException cpe) {
                cpe.printStackTrace();
            } catch (IOException cpe) {
                Log.d(logTag, "connection failed");
                // Each IOException adds one to the shared SpeedTestConfig.uploadRound counter.
                SpeedTestConfig.uploadRound = SpeedTestConfig.uploadRound + 1;
                cpe.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reads the field once, because cancelUpload on another thread can set httpClient to null
        // between the check and the call.
        HttpClient client = httpClient;
        if (client != null) {
            client.getConnectionManager().shutdown();
        }

        Log.d(logTag, "client to internet upload do in background complete on " + taskName);

        // The value is always 0.0; the controller takes its averages from its meters.
        return 0.0;
    }

    protected void deliverResult(Double result) {
        // Calls the base onPostExecute, then the listener; cancelUpload does not cancel the
        // AsyncTask, so onPostExecute still runs and an aborted upload is still reported.
        super.onPostExecute(result);
        if (listener != null) {
            Log.d(logTag, "client to internet upload task on post execute " + taskName);
            listener.onUploadResult(result);
        }
    }

    public void setTaskName(String name) {
        taskName = name;
    }

    public void cancelUpload() {
        Log.d(logTag, "client to internet cancel upload " + taskName);
        if (httpClient != null) {
            Log.d(logTag, "HTTP CLIENT SHUT DOWN");
            httpClient.getConnectionManager().shutdown();
        }
        if (uploadRequest != null) {
            Log.d(logTag, "HTTP POST ABORT");
            uploadRequest.abort();
        }
        // Later cancelUpload calls skip the shutdown but still abort the request.
        httpClient = null;
        // Set even if no request was made yet; the next onUploadResult in the controller uses it
        // and clears it.
        SpeedTestConfig.gatewayUploadCancelled = true;
    }

    public void setListener(ServerSelectCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final Double result) {
        deliverResult(result);
    }
}
