/*
 * Samples device-wide network throughput on the Handler's looper: message 0 tracks received bytes
 * and message 1 transmitted bytes, and each handled message reschedules itself after
 * SpeedTestConfig.updateIntervalMs. The first message of each direction only records a baseline
 * and clears that direction's lists. Every later one converts the byte delta into Mbit/s, updates
 * a running average and reports it to the listener. getDownloadAverage and getUploadAverage read
 * the stored running averages afterwards. speedSum is one field used by both directions, so each
 * running average assumes the other direction is not sampling at the same time.
 */
package unnamed;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RealTimeSpeedMonitor extends Handler {
    private static final String TAG = RealTimeSpeedMonitor.class.getSimpleName();
    /**
     * A negative value means no baseline has been taken yet for that direction.
     */
    Long lastRxBytes = -1L;
    Long lastTxBytes = -1L;
    Long currentTxBytes;
    Long currentRxBytes;
    double realTimeSpeed;
    double downloadTotal;
    double uploadTotal;
    /**
     * downloadSpeeds holds each interval's speed and downloadAverages the running average at that
     * point. Both grow by one per sample, so their indexes match.
     */
    ArrayList<Double> downloadSpeeds = new ArrayList<Double>();
    List<Double> downloadAverages = new ArrayList<Double>();
    ArrayList<Double> uploadSpeeds = new ArrayList<Double>();
    List<Double> uploadAverages = new ArrayList<Double>();

    private RealTimeSpeedListener listener;
    int downloadSampleCount;
    int uploadSampleCount;
    double speedSum;
    private boolean downloadRunning = true;
    private boolean uploadRunning = true;

    /**
     * Returns the mean of the stored running averages, not of the raw speeds, which are only
     * logged. Example: speeds 10 and 20 give running averages 10 and 15, so this returns 12.5
     * while the raw mean is 15. With no samples, both divisions are 0/0 and NaN is returned.
     */
    public double getDownloadAverage() {
        int size = downloadSpeeds.size();
        int realValueCount = 0;
        double sum = 0;
        double avg = 0;
        for (int i = 0; i < size; i++) {
            double speed = downloadSpeeds.get(i);
            sum += speed;
            realValueCount++;
            avg += downloadAverages.get(i);
        }
        Log.d(TAG, "client to gateway speed test dl count = " + realValueCount);
        Log.d(TAG, "client to gateway speed test dl avg = " + sum / realValueCount);
        avg = avg / realValueCount;
        Log.d(TAG, "client to gateway speed test dl avg accumulate = " + avg);

        return avg;
    }

    public void setListener(RealTimeSpeedListener listener) {
        this.listener = listener;
    }

    /**
     * Same computation as getDownloadAverage, over the upload lists.
     */
    public double getUploadAverage() {
        int size = uploadSpeeds.size();
        int realValueCount = 0;
        double sum = 0;
        double avg = 0;
        for (int i = 0; i < size; i++) {
            double speed = uploadSpeeds.get(i);
            sum += speed;
            realValueCount++;
            avg += uploadAverages.get(i);
        }
        Log.d(TAG, "client to gateway speed test ul count = " + realValueCount);
        Log.d(TAG, "client to gateway speed test ul avg = " + sum / realValueCount);
        avg = avg / realValueCount;
        Log.d(TAG, "client to gateway speed test ul avg accumulate = " + avg);
        return avg;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Update network speed
                if (downloadRunning) {
                    if (lastRxBytes < 0) {
                        downloadSampleCount = 0;
                        downloadTotal = 0;
                        speedSum = 0;
                        downloadSpeeds.clear();
                        downloadAverages.clear();
                        lastRxBytes = TrafficStats.getTotalRxBytes();
                    } else {
                        downloadSampleCount++;
                        currentRxBytes = TrafficStats.getTotalRxBytes();
                        // The elapsed time is taken as the configured interval, not measured, so
                        // the result assumes the message arrived on time. Example: 2,621,440 bytes
                        // over a 1,000 ms interval gives 20,971,520 bits / 1.0 s / 1,048,576 =
                        // 20.0 Mbit/s.
                        realTimeSpeed = ((currentRxBytes - lastRxBytes) * 8)
                                / (SpeedTestConfig.updateIntervalMs / 1000.0) / 1024.0 / 1024.0;
                        Log.d(TAG, "Download Real Time Speed = " + realTimeSpeed);
                        speedSum += realTimeSpeed;
                        Log.d(TAG, "client to gateway Download Real Time Speed Count = "
                                + downloadSampleCount);
                        Log.d(TAG, "client to gateway Download Real Time Speed = " + realTimeSpeed);
                        Log.d(TAG, "client to gateway Accumulate Download Real Time Speed Average = "
                                + speedSum / downloadSampleCount);
                        downloadAverages.add(speedSum / downloadSampleCount);
                        downloadSpeeds.add(realTimeSpeed);
                        // Zero readings still enter the lists and the average but are not
                        // reported; the upload branch reports every sample.
                        if (listener != null && realTimeSpeed != 0) {
                            listener.onDownloadSpeed(speedSum / downloadSampleCount, false);
                        }
                        lastRxBytes = currentRxBytes;

                    }
                    // Also sent after the baseline step, so the first speed arrives one interval
                    // after the first message.
                    sendEmptyMessageDelayed(0, SpeedTestConfig.updateIntervalMs);
                }
                break;
            case 1:
                if (uploadRunning) {
                    if (lastTxBytes < 0) {
                        uploadSampleCount = 0;
                        uploadTotal = 0;
                        speedSum = 0;
                        uploadSpeeds.clear();
                        uploadAverages.clear();
                        lastTxBytes = TrafficStats.getTotalTxBytes();
                    } else {
                        uploadSampleCount++;
                        currentTxBytes = TrafficStats.getTotalTxBytes();
                        // Same conversion as the download branch, using transmitted bytes.
                        realTimeSpeed = ((currentTxBytes - lastTxBytes) * 8)
                                / (SpeedTestConfig.updateIntervalMs / 1000.0) / 1024.0 / 1024.0;
                        speedSum += realTimeSpeed;
                        Log.d(TAG, "client to gateway Upload Real Time Speed = " + realTimeSpeed);
                        Log.d(TAG, "client to gateway Upload Real Time Speed Count = " + uploadSampleCount);
                        Log.d(TAG, "client to gateway Accumulate Upload Real Time Speed = " + speedSum);
                        Log.d(TAG, "client to gateway Accumulate Upload Real Time Speed Average = "
                                + speedSum / uploadSampleCount);
                        uploadSpeeds.add(realTimeSpeed);
                        uploadAverages.add(speedSum / uploadSampleCount);
                        if (listener != null) {
                            listener.onUploadSpeed(speedSum / uploadSampleCount, false);
                        }
                        lastTxBytes = currentTxBytes;
                    }
                    sendEmptyMessageDelayed(1, SpeedTestConfig.updateIntervalMs);
                }
                break;
            default:
                // Do nothing
                break;
        }
    }
}
