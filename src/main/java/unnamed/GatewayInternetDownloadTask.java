/*
 * Starts a gateway-to-internet download test on the gateway device and then only waits. The worker
 * thread publishes progress once a second, handleProgress on the UI thread counts those ticks and
 * ends the wait after 13, and cancelDownload ends it early. Both ways of stopping set running to
 * -1 and raise SpeedTestConfig.internetDownloadCancelled. The delivered result is the fixed value
 * 1.0, not a measurement.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

public class GatewayInternetDownloadTask extends AsyncTask<Object, Void, Double> {
    
    private static final String TAG = GatewayInternetDownloadTask.class.getSimpleName();
    int running = 0;
    private ControllerRegistry settings;
    private int tickCount = 0;
    private ServerSelectCallback listener;

    public ControllerRegistry getSettings() {
        return settings;
    }

    public void setSettings(ControllerRegistry settings) {
        this.settings = settings;
    }

    public void setListener(ServerSelectCallback listener) {
        this.listener = listener;
    }

    protected Double measureGatewayDownload(String... strings) {
        // get the test url
        String testServerUrl = strings[0];
        Log.d(TAG, "test server url = " + testServerUrl);

        // extract gateway to serverIP
        String serverIP = testServerUrl.replace("http://", "").replace("/speedtest/upload.php", "");
        // set gateway speed test parameters
        getSettings().getDeviceManager().speedTestGatewayToInternet(serverIP + "," + serverIP + "," + serverIP + "," + serverIP, false);
        
        // while loop until 13 sec later or user cancel
        while (running != -1) {
            publishProgress();
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // An interrupted sleep is only logged, and the loop keeps going until running is
                // -1.
                e.printStackTrace();
            }
        }
        Log.d(TAG, "gateway to internet download do in background complete");

        Double speed = 1.0;
        return speed;
    }

    /**
     * Runs on the UI thread after the wait ends. The listener gets 1.0 whether the wait ended by
     * the tick limit or by cancelDownload.
     */
    protected void deliverResult(Double speed) {
        super.onPostExecute(speed);
        Log.d(TAG, "gateway to internet dl onpost result = " + speed);
        if (listener != null) {
            listener.onDownloadResult(speed);
        }
    }

    @Override
    protected Double doInBackground(Object[] params) {
        return measureGatewayDownload(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    protected void handleProgress(Void... values) {
        super.onProgressUpdate(values);
        tickCount++;
        Log.d(TAG, "gateway to internet dl is end  = " + tickCount);
        // With 1-second sleeps, the 13th tick arrives about 13 s after the start. The worker may
        // then sleep up to one more second before it sees running.
        if (tickCount >= 13) {
            running = -1;
            SpeedTestConfig.internetDownloadCancelled = true;
        }

    }

    @Override
    protected void onPostExecute(Double speed) {
        deliverResult(speed);
    }

    @Override
    protected void onProgressUpdate(Void[] values) {
        handleProgress(values);
    }

    public void cancelDownload() {
            Log.d(TAG, "gateway to internet cancel download");
            running = -1;
            SpeedTestConfig.internetDownloadCancelled = true;
    }

}
