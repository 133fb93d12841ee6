/*
 * Measures client-to-internet download speed. In mode 1 it turns the test server's upload-script
 * URL into the URL of the random image on the same server, streams that image into
 * SpeedTestConfig.randomImagePath and converts the device-wide received-byte delta into Mbit/s.
 * The worker thread does the transfer and onPostExecute passes the value to the listener.
 * cancelDownload, which may run meanwhile, stops the read loop, aborts the request, shuts the
 * client down and raises the global downloadCancelled flag. The url field set by setUrl is used
 * only in log messages.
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

public class InternetDownloadTask extends AsyncTask<Object, Void, Double> {
    private static final String TAG = InternetDownloadTask.class.getSimpleName();
    String url;
    private ServerSelectCallback listener;
    private HttpClient client;
    private HttpResponse response;
    private HttpGet request;
    int readStatus = 0;

    public void setListener(ServerSelectCallback listener) {
        this.listener = listener;
    }

    protected Double measureDownloadSpeed(String... strings) {
        Log.d(TAG, "client to internet Download execute = " + url);
        double speed = 0;
        Long bytesBeforeDownload = TrafficStats.getTotalRxBytes();
        Long startTimerCount = System.currentTimeMillis();
        
        // Outside mode 1 this stays empty, so the request fails and the catch leaves speed at 0.
        String downloadUrl = "";
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        client = new DefaultHttpClient(httpParams);
        response = null;
        OutputStream output = null;
        try {
        	if (SpeedTestConfig.getMode() == 1) {
        		// get the test url
            	downloadUrl = strings[0];
            	// download the random image instead of the upload script
            	if (downloadUrl.contains("upload.aspx")) {
            		downloadUrl = downloadUrl.replace("upload.aspx",
            				SpeedTestConfig.randomImageName);
            	} else if (downloadUrl.contains("upload.php")) {
            		downloadUrl = downloadUrl.replace("upload.php",
            				SpeedTestConfig.randomImageName);
            	} else if (downloadUrl.contains("upload.jsp")) {
            		downloadUrl = downloadUrl.replace("upload.jsp",
            				SpeedTestConfig.randomImageName);
            	} else if (downloadUrl.contains("upload.asp")) {
            		downloadUrl = downloadUrl.replace("upload.asp",
            				SpeedTestConfig.randomImageName);
            	}
        	}
            
            request = new HttpGet(downloadUrl);
            request.addHeader("Cache-Control", "no-cache");
            response = client.execute(request);
            InputStream inputStream = response.getEntity().getContent();
            BufferedInputStream bis = new BufferedInputStream(inputStream, 505544);
            output = new FileOutputStream(SpeedTestConfig.randomImagePath);
            // readStatus starts at 0, so the first write is empty. The loop ends when read()
            // reports end of stream or when cancelDownload() sets -1.
            byte[] buffer = new byte[505544];
            // cancelDownload() sets readStatus to -1 to stop the transfer
            while (readStatus != -1) {
                output.write(buffer, 0, readStatus);
                readStatus = bis.read(buffer, 0, buffer.length);
            }

            // Closed here so the file is complete before timing ends. The close in finally handles
            // the error path, and a second close of the stream does nothing.
            output.close();
            // Example: 2,621,440 bytes in 2,000 ms gives 20,971,520 bits / 2.0 s / 1,048,576 =
            // 10.0 Mbit/s. Traffic from other apps is counted too.
            Long bytesAfterDownload = TrafficStats.getTotalRxBytes();
            Long endTimerCount = System.currentTimeMillis();
            // received bits per second, in Mbit/s
            speed = (((bytesAfterDownload - bytesBeforeDownload) * 8) / ((endTimerCount - startTimerCount) / 1000.0) / 1024.0 / 1024.0);
        } catch (Exception e) {
            // Any failure, including an abort caused by cancelDownload(), leaves speed at 0, and
            // the exception is not rethrown.
            Log.d(TAG, "connect failed");
        }
        finally {
            // Read once into a local because cancelDownload() may set client to null meanwhile.
            HttpClient httpClient = client;
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    Log.d(TAG, "close failed");
                }
            }
        }
        
        Log.d(TAG, "client to internet download do in background complete on " + url);

        return speed;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    protected void deliverResult(Double speed) {
        super.onPostExecute(speed);
        // Runs on the UI thread; without a listener the result is dropped.
        if (listener != null) {
            Log.d(TAG, "client to internet download task on post execute " + url);
            listener.onDownloadResult(speed);
        }
    }

    @Override
    protected Double doInBackground(Object[] params) {
        // The varargs array arrives as Object[]; strings[0] is the test server URL.
        return measureDownloadSpeed(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Double speed) {
        deliverResult(speed);
    }

    public void cancelDownload() {
        Log.d(TAG, "client to internet cancel download " + url);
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

    public void setUrl(String url) {
        this.url = url;
    }

}
