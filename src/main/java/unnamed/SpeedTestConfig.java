/*
 * Holds process-wide static settings and state shared by the speed-test tasks and handlers: file
 * paths, cancel flags that the tasks raise, the image name used to build download URLs, the
 * sampling intervals and the mode. initPaths must run before any task reads a path, since the path
 * fields are only filled there.
 */
package unnamed;

import android.app.Activity;

import java.io.File;

public class SpeedTestConfig {
    public static String serverListPath = "";
    public static String randomImagePath = "";
    /**
     * Written by GatewayDownloadTask and sent by GatewayUploadTask.
     */
    public static String imageFilePath = "";
    public static String downloadReportPath = "";
    public static String uploadReportPath = "";
    public static boolean downloadCancelled = false;
    public static boolean internetDownloadCancelled = false;
    public static boolean gatewayUploadCancelled = false;
    public static boolean internetUploadCancelled = false;
    public static int downloadRound = 0;
    public static int uploadRound = 0;
    public static String randomImageName = "random1000x1000.jpg";
    /**
     * Read by RealTimeSpeedMonitor both as its message delay and as the time base of its speed
     * division.
     */
    public static int updateIntervalMs = 1000;
    public static int resultIntervalMs = 1000;
    /**
     * Mode 1 makes InternetDownloadTask rewrite the upload URL into an image URL.
     */
    public static int mode = 1;

    public static int getMode() {
		return mode;
	}

	public static void initPaths(Activity activity) {
        String parentPath = activity.getFilesDir().getAbsolutePath();
        File dir = new File(parentPath);
        // mkdir creates only this one directory level.
        if (!dir.exists()) {
            dir.mkdir();
        }

        serverListPath = parentPath + "/server_list.xml";
        randomImagePath = parentPath + "/random_image.jpg";
        imageFilePath = parentPath + "/image.php";
        downloadReportPath = parentPath + "/download_speed_test_report.txt";
        uploadReportPath = parentPath + "/upload_speed_test_report.txt";
    }

    public static void setMode(int mode) {
		SpeedTestConfig.mode = mode;
	}

	/**
	 * Sizes other than the listed ones fall back to the 1000 image.
	 */
	public static void setImageSize(int imageSize) {
        switch (imageSize) {
            case 500:
                randomImageName = "random500x500.jpg";
                break;
            case 1000:
                randomImageName = "random1000x1000.jpg";
                break;
            case 1500:
                randomImageName = "random1500x1500.jpg";
                break;
            case 2000:
                randomImageName = "random2000x2000.jpg";
                break;
            case 2500:
                randomImageName = "random2500x2500.jpg";
                break;
            case 3000:
                randomImageName = "random3000x3000.jpg";
                break;
            case 3500:
                randomImageName = "random3500x3500.jpg";
                break;
            default:
                randomImageName = "random1000x1000.jpg";
        }
    }

    public static void setUpdateIntervalMs(int updateIntervalMs) {
        // Non-positive values are ignored, which keeps the speed division in RealTimeSpeedMonitor
        // away from zero.
        if (updateIntervalMs > 0) {
            SpeedTestConfig.updateIntervalMs = updateIntervalMs;
        }
    }
}
