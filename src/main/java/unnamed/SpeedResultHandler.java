/*
 * Polls gateway-to-internet results from the settings' device manager on the Handler's looper.
 * Message 0 reads the download value and message 1 the upload value; each is parsed as a double,
 * forwarded to the listener when positive, stored, and rescheduled after
 * SpeedTestConfig.resultIntervalMs. setSettings must be called before the first message. The
 * average getters then combine the stored samples.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class SpeedResultHandler extends Handler {
    private static final String TAG = SpeedResultHandler.class.getSimpleName();
    double speed;
    ArrayList<Double> downloadSpeeds = new ArrayList<Double>();
    ArrayList<Double> uploadSpeeds = new ArrayList<Double>();
    private RealTimeSpeedListener listener;
    private ControllerRegistry settings;

    public ControllerRegistry getSettings() {
        return settings;
    }

    public void setSettings(ControllerRegistry settings) {
        this.settings = settings;
    }

    public void setListener(RealTimeSpeedListener listener) {
        this.listener = listener;
    }

    /**
     * Sums all samples but counts only positive ones, so zero readings add nothing to the divisor.
     * Example: 0, 40 and 60 give 100 / 2 = 50. With no positive sample the divisor is 0, so an
     * all-zero or empty list gives NaN.
     */
    public double getAverageDownloadSpeed() {
        int size = downloadSpeeds.size();
        int realCount = 0;
        double sum = 0;
        double avg = 0;
        for (int index = 0; index < size; index++) {
            avg = downloadSpeeds.get(index);
            sum += avg;
            if (downloadSpeeds.get(index) > 0) {
                realCount += 1;
            }
        }
        return sum / realCount;
    }

    public double getAverageUploadSpeed() {
        int size = uploadSpeeds.size();
        int realCount = 0;
        double sum = 0;
        double avg = 0;
        for (int index = 0; index < size; index++) {
            avg = uploadSpeeds.get(index);
            sum += avg;
            if (uploadSpeeds.get(index) > 0) {
                realCount += 1;
            }
        }
        return sum / realCount;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // A non-numeric value makes parseDouble throw before the next poll is scheduled,
                // which ends this polling chain.
                speed = Double.parseDouble(getSettings().getDeviceManager().getGateway2InternetDownload2());
                Log.d(TAG, "gateway to internet download speed = " + speed);
                if (listener != null && speed > 0) {
                    listener.onDownloadSpeed(speed, false);
                }
                
                // keep the sample for the average
                downloadSpeeds.add(speed);
                sendEmptyMessageDelayed(0, SpeedTestConfig.resultIntervalMs);
                break;
            case 1:
                speed = Double.parseDouble(getSettings().getDeviceManager().getGateway2InternetUpload2());
                Log.d(TAG, "gateway to internet upload speed = " + speed);
                if (listener != null && speed > 0) {
                    listener.onUploadSpeed(speed, false);
                }

                // keep the sample for the average
                uploadSpeeds.add(speed);
                sendEmptyMessageDelayed(1, SpeedTestConfig.resultIntervalMs);
                break;
            default:
                // Do nothing
                break;
        }
    }
}
