/*
 * Samples device-wide traffic counters on a fixed interval to measure download (message 0) and
 * upload (message 1) speed. Each case takes a baseline on its first tick, then on every later tick
 * turns the byte delta into megabits per second, records the instant and running-average values,
 * notifies the listener and reposts itself. The compute methods sort the recorded lists in place,
 * append the running averages to a report file and return one trimmed figure each.
 */
package unnamed;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 描述:测速线程Handler
 */
public class SpeedMonitorHandler extends Handler {
  /**
   * Baseline of received bytes; -1 means no baseline yet, which makes the next download tick reset
   * the counters and lists instead of measuring.
   */
  Long lastRxBytes = -1L;
  Long lastTxBytes = -1L;
  /**
   * Running sum of per-tick speeds, shared by both message cases; each case zeroes it on its own
   * first tick.
   */
  double accumulatedSpeed;
  Long rxBytes;
  Long txBytes;
  double speed;

  int downloadCount;
  int uploadCount;

  double downloadTotal;
  double uploadTotal;

  private RealTimeSpeedListener listener;
  private boolean downloadRunning = true;
  private boolean uploadRunning = true;

  /**
   * Instant speeds and running averages are appended together on each tick, so before sorting
   * index i in both lists refers to the same tick.
   */
  ArrayList<Double> downloadSpeeds = new ArrayList<Double>();
  List<Double> downloadAverages = new ArrayList<Double>();
  ArrayList<Double> uploadSpeeds = new ArrayList<Double>();
  List<Double> uploadAverages = new ArrayList<Double>();

  /**
   * Sorts both download lists ascending, drops the two lowest and the single highest entry, and
   * averages the running-average values at indices whose instant speed is positive. Since each
   * list is sorted on its own, the speed checked and the average summed at one index can come from
   * different ticks. With 10 samples the loop covers indices 2 through 8, so 7 entries; with fewer
   * than 4 samples nothing is kept and the 0/0 double division returns NaN.
   */
  public double computeDownloadAverage() {
    int dlTotal, startPos;
    double temp2;
    int dlSum;
    dlSum = 0;
    temp2 = 0;
    dlTotal = downloadSpeeds.size();
    startPos = 2;

    int endPos;
    double accSum;

    // 处理 list of download speed
    Collections.sort(downloadSpeeds);
    Collections.sort(downloadAverages);

    endPos = dlTotal - 1;

    accSum = 0;
    // append each averaged sample to the download report file
    File out = new File(SpeedTestConfig.downloadReportPath);
    FileWriter fout = null;
    BufferedWriter bw = null;
    try {
      // Append mode makes each run add a block to the report; if opening fails, bw stays null and
      // only the averaging continues.
      fout = new FileWriter(out.getAbsolutePath(), true);
      bw = new BufferedWriter(fout);
    } catch (IOException e) {
      e.printStackTrace();
    }
    for (int i = startPos; i < endPos; i++) {
      Log.d("GetRealTimeSpeedHandler", "client to internet speed test dl speed = " + downloadSpeeds.get(i));
      Log.d("GetRealTimeSpeedHandler", "client to internet speed test dl speed accumulate = " + downloadAverages.get(i));
      try {
        if (bw != null) {
          bw.write(String.valueOf(downloadAverages.get(i)));
          bw.newLine();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (downloadSpeeds.get(i).doubleValue() > 0) {
        temp2 += downloadSpeeds.get(i).doubleValue();
        dlSum = dlSum + 1;
        accSum = accSum + downloadAverages.get(i).doubleValue();
      }
    }
    try {
      if (bw != null) {
        bw.newLine();
        bw.close();
      }
    } catch (IOException e2) {
      e2.printStackTrace();
    }

    Log.d("GetRealTimeSpeedHandler", "client to internet speed test dl count = " + dlSum);
    Log.d("GetRealTimeSpeedHandler", "client to internet speed test dl avg = " + temp2 / dlSum);
    Log.d("GetRealTimeSpeedHandler", "client to internet speed test dl avg accumulate = " + accSum / dlSum);
    return (accSum / dlSum);
  }

  public void setListener(RealTimeSpeedListener listener) {
    this.listener = listener;
  }

  /**
   * Sorts both upload lists descending, skips the three highest entries and keeps the rest down to
   * the lowest. Unlike the download version it returns the mean of the instant speeds, not of the
   * running averages. With 8 samples indices 3 through 7 are kept, 5 entries; with 3 or fewer
   * samples, or no positive speed, the result is NaN.
   */
  public double computeUploadAverage() {
    int ulTotal, startPos;
    int ulSum;
    double temp2_ul, accSum_ul;
    ulSum = 0;
    temp2_ul = accSum_ul = 0;
    ulTotal = uploadSpeeds.size();
    int endPos = ulTotal;
    startPos = 3;
    // 处理 list of upload speed
    Collections.sort(uploadSpeeds);
    Collections.sort(uploadAverages);
    Collections.reverse(uploadSpeeds);
    Collections.reverse(uploadAverages);

    int trimCount = (int) (uploadSpeeds.size() * 0.25);
    // append each averaged sample to the upload report file
    File out = new File(SpeedTestConfig.uploadReportPath);
    FileWriter fout = null;
    BufferedWriter bw = null;
    try {
      fout = new FileWriter(out.getAbsolutePath(), true);
      bw = new BufferedWriter(fout);
    } catch (IOException e) {
      e.printStackTrace();
    }

    for (int i = startPos; i < endPos; i++) {
      try {
        if (bw != null) {
          bw.write(String.valueOf(uploadAverages.get(i)));
          bw.newLine();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (uploadSpeeds.get(i).doubleValue() > 0) {
        Log.d("GetRealTimeSpeedHandler", "client to internet speed test ul speed = " + uploadSpeeds.get(i));
        Log.d("GetRealTimeSpeedHandler", "client to internet speed test ul speed accumulate = " + uploadAverages.get(i));
        temp2_ul += uploadSpeeds.get(i).doubleValue();
        ulSum = ulSum + 1;
        accSum_ul = accSum_ul + uploadAverages.get(i).doubleValue();
      }
    }
    try {
      if (bw != null) {
        bw.newLine();
        bw.close();
      }
    } catch (IOException e2) {
      e2.printStackTrace();
    }

    Log.d("GetRealTimeSpeedHandler", "client to internet speed test ul count = " + ulSum);
    Log.d("GetRealTimeSpeedHandler", "client to internet speed test ul avg = " + temp2_ul / ulSum);
    Log.d("GetRealTimeSpeedHandler", "client to internet speed test ul avg accumulate = " + accSum_ul / ulSum);
    return (temp2_ul / ulSum);
  }

  @Override
  public void handleMessage(Message msg) {
    // Each case reposts its own message type after the configured interval for as long as its
    // running flag stays true.
    switch (msg.what) {
      case 0:
        if (downloadRunning) {
          // First tick: clear earlier samples and only record the baseline, so the first speed is
          // measured over a full interval.
          if (lastRxBytes < 0) {
            downloadCount = 0;
            downloadTotal = 0;
            accumulatedSpeed = 0;
            downloadSpeeds.clear();
            downloadAverages.clear();

            lastRxBytes = TrafficStats.getTotalRxBytes();
          } else {
            downloadCount++;


            rxBytes = TrafficStats.getTotalRxBytes();
            // Bytes become bits, are divided by the interval in seconds, then by 1024*1024 for
            // megabits per second; 1,310,720 bytes over 1000 ms gives 10,485,760 bits / 1 s /
            // 1,048,576 = 10.0.
            speed = (((double) (rxBytes - lastRxBytes) * 8) / ((double) (SpeedTestConfig.updateIntervalMs) / 1000)) / (1024 * 1024);

            accumulatedSpeed = accumulatedSpeed + speed;

            Log.d("GetRealTimeSpeedHandler", "client to internet Download Real Time Speed Count = " + downloadCount);
            Log.d("GetRealTimeSpeedHandler", "client to internet Download Real Time Speed = " + speed);
            Log.d("GetRealTimeSpeedHandler", "client to internet Accumulate Download Real Time Speed = " + accumulatedSpeed);
            Log.d("GetRealTimeSpeedHandler", "client to internet Accumulate Download Real Time Speed Average = " + accumulatedSpeed / downloadCount);

            downloadAverages.add(Double.valueOf(accumulatedSpeed / downloadCount));
            downloadSpeeds.add(Double.valueOf(speed));

            // The download listener gets the running average, whereas the upload case passes the
            // instant speed.
            if (listener != null) {
              listener.onDownloadSpeed(accumulatedSpeed / downloadCount, false);
            }
            // Moving the baseline forward makes the next delta cover only the next interval.
            lastRxBytes = rxBytes;
          }

          sendEmptyMessageDelayed(0, SpeedTestConfig.updateIntervalMs);
        }
        break;
      case 1:
        if (uploadRunning) {
          if (lastTxBytes < 0) {

            uploadCount = 0;
            uploadTotal = 0;
            accumulatedSpeed = 0;
            uploadSpeeds.clear();
            uploadAverages.clear();
            lastTxBytes = TrafficStats.getTotalTxBytes();

          } else {

            uploadCount++;

            txBytes = TrafficStats.getTotalTxBytes();
            speed = (((double) (txBytes - lastTxBytes) * 8) / ((double) SpeedTestConfig.updateIntervalMs / 1000)) / (1024 * 1024);
            accumulatedSpeed = accumulatedSpeed + speed;

            Log.d("GetRealTimeSpeedHandler", "client to internet Upload Real Time Speed = " + speed);
            Log.d("GetRealTimeSpeedHandler", "client to internet Upload Real Time Speed Count = " + uploadCount);
            Log.d("GetRealTimeSpeedHandler", "client to internet Accumulate Upload Real Time Speed = " + accumulatedSpeed);
            Log.d("GetRealTimeSpeedHandler", "client to internet Accumulate Upload Real Time Speed Average = " + accumulatedSpeed / uploadCount);

            uploadSpeeds.add(Double.valueOf(speed));
            uploadAverages.add(Double.valueOf(accumulatedSpeed / uploadCount));

            if (listener != null) {
              listener.onUploadSpeed(speed, false);
            }

            lastTxBytes = txBytes;
          }

          sendEmptyMessageDelayed(1, SpeedTestConfig.updateIntervalMs);
        }
        break;
    }

  }
}
