/*
 * Starts a gateway-to-internet upload test on the gateway device, passing true where the download
 * task passes false, then waits without transferring anything itself. The worker thread publishes
 * progress once a second, handleProgress on the UI thread stops the wait at the 13th tick, and
 * cancelUpload stops it early. Both set running to -1 and raise
 * SpeedTestConfig.internetUploadCancelled. The listener's onUploadResult always receives the fixed
 * value 1.0.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

public class GatewayInternetUploadTask extends AsyncTask<Object, Void, Double> {
    private static final String TAG = GatewayInternetUploadTask.class.getSimpleName();
    private ControllerRegistry settings;
    /**
     * Starts at 0, so the wait loop runs until handleProgress or cancelUpload sets it to -1.
     */
    private int running;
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

    protected Double measureGatewayUpload(String... strings) {
        // get the test url
        String testServerUrl = strings[0];
        Log.d(TAG, "test server url = " + testServerUrl);

        // extract gateway to serverIP
        String serverIP = testServerUrl.replace("http://", "").replace("/speedtest/upload.php", "");
        // set gateway speed test parameters
        getSettings().getDeviceManager().speedTestGatewayToInternet(serverIP + "," + serverIP + "," + serverIP + "," + serverIP, true);

        // while loop until 13 sec later or user cancel
        while (running != -1) {
            publishProgress();
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // An interrupt only logs; it does not end the loop.
                e.printStackTrace();
            }
        }

        Log.d(TAG, "gateway to internet upload do in background complete");

        Double speed = 1.0;
        return speed;
    }

    protected void deliverResult(Double speed) {
        super.onPostExecute(speed);
        Log.d(TAG, "gateway to internet ul onpost result = " + speed);
        if (listener != null) {
            listener.onUploadResult(speed);
        }
    }

    @Override
    protected Double doInBackground(Object[] params) {
        return measureGatewayUpload(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    protected void handleProgress(Void... values) {
        super.onProgressUpdate(values);
        tickCount++;
        Log.d(TAG, "gateway to internet ul is end  = " + tickCount);
        // Reached after about 13 one-second sleeps of the worker.
        if (tickCount >= 13) {
            running = -1;
            SpeedTestConfig.internetUploadCancelled = true;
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

    public void cancelUpload() {
            running = -1;
            SpeedTestConfig.internetUploadCancelled = true;
    }

}
