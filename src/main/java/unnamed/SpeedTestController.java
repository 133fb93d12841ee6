/*
 * Runs download and upload speed tests in one of three modes kept globally in SpeedTestConfig: 0
 * client to gateway, 1 client to internet, 2 gateway to internet. Each start method posts a
 * message that begins a countdown, launches ten tasks on a cached pool (modes 0 and 1) or one task
 * (mode 2), and starts a meter Handler that reports live speed. Tasks call back onDownloadResult
 * and onUploadResult, which send the listener a final average once all tasks report or a timeout
 * has cancelled them. setTestType must precede starting, and modes 1 and 2 need a chosen server.
 */
package unnamed;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedTestController implements ServerSelectCallback {
    private RealTimeSpeedListener listener;
    private Activity activity;
    private static final String logTag = SpeedTestController.class.getSimpleName();

    private ServerSelectTask parseTask;
    private GatewayInternetDownloadTask gatewayDownloadTask;
    private GatewayInternetUploadTask gatewayUploadTask;

    private CountDownTimer downloadTimer;
    private CountDownTimer uploadTimer;
    private CountDownTimer parseCountDown;

    private ServerInfo selectedServer = null;
    private ControllerRegistry routerManager;
    private ArrayList<ServerInfo> servers;
    private ServerInfo autoServer;
    private boolean useAutoServer;
    /**
     * Modes 0 and 1 treat a run as complete when this many task results have arrived.
     */
    private int taskCount = 10;
    /**
     * A cached pool gives each of the ten tasks its own thread, so they transfer at the same time
     * instead of queuing on AsyncTask's default serial executor.
     */
    private final ExecutorService taskExecutor = Executors.newCachedThreadPool();

    /**
     * Results counted in the current run; reset when a run starts and when its average is
     * reported.
     */
    private int downloadCount = 0;
    private int uploadCount = 0;
    private ArrayList<InternetDownloadTask> downloadTasks = new ArrayList<InternetDownloadTask>();
    private ArrayList<UploadTask> uploadTasks = new ArrayList<UploadTask>();
    private ArrayList<GatewayDownloadTask> gatewayDownloadTasks = new ArrayList<GatewayDownloadTask>();
    private ArrayList<GatewayUploadTask> gatewayUploadTasks = new ArrayList<GatewayUploadTask>();

    /**
     * Milliseconds; 11000 with a 1000 ms tick logs about ten countdown ticks before the timeout
     * handler runs.
     */
    private int downloadTimeout = 11000;
    private int uploadTimeout = 11000;
    private int parseTimeout = 1000;
    // test modes: 0 client to gateway, 1 client to internet, 2 gateway to internet
    private int testType = 0;
    /**
     * Default gateway address for mode 0 tasks, replaced by setGatewayHost.
     */
    private String gatewayHost = "192.168.1.1";

    /**
     * One meter pair per mode, each created fresh by startDownloadTest or startUploadTest; the
     * result callbacks use the pair of the current mode, so a result must not arrive before its
     * start method has run.
     */
    private SpeedResultHandler gatewayDownloadMeter;
    private SpeedResultHandler gatewayUploadMeter;
    private SpeedMonitorHandler internetDownloadMeter;
    private SpeedMonitorHandler internetUploadMeter;
    private RealTimeSpeedMonitor clientDownloadMeter;
    private RealTimeSpeedMonitor clientUploadMeter;

    public SpeedTestController(RealTimeSpeedListener listener, Activity context) {
        this.listener = listener;
        this.activity = context;
    }

    public int getTestType() {
        return testType;
    }

    @Override
    public void onDownloadResult(double speed) {
        // Mode 1: each finished task adds one; the tenth result of ten reports the meter average,
        // resets the count and cancelled flag and cancels the countdown.
        if (SpeedTestConfig.getMode() == 1) {
            downloadCount++;
            Log.e("", "client to internet onDownloadComplete=" + downloadCount + ",speed=" + speed);

            if (downloadCount == taskCount) {
                Log.d(logTag, "client to internet download complete on task number");
                // Drops the meter's pending what=0 messages, the download updates begun by
                // sendEmptyMessage(0), so no live value follows the final one.
                internetDownloadMeter.removeMessages(0);
                double avg_speed = internetDownloadMeter.computeDownloadAverage();
                Log.e("", "client to internet onDownloadComplete avg_speed=" + avg_speed);
                listener.onDownloadSpeed(avg_speed, true);
                downloadCount = 0;
                SpeedTestConfig.downloadCancelled = false;

                if (downloadTimer != null)
                    downloadTimer.cancel();

            } else if (SpeedTestConfig.downloadCancelled) {
                // After a timeout sets downloadCancelled, the first result reports and clears
                // count and flag; for example, with 3 of 10 done, the 4th result reports and the 6
                // later ones count to 6 without a second report.
                Log.d(logTag, "client to internet download complete on time out");
                internetDownloadMeter.removeMessages(0);
                double avg_speed = internetDownloadMeter.computeDownloadAverage();
                Log.e(logTag, "client to internet download speed on time out=" + avg_speed);
                listener.onDownloadSpeed(avg_speed, true);
                downloadCount = 0;
                SpeedTestConfig.downloadCancelled = false;
            }
        } else if (SpeedTestConfig.getMode() == 0) {
            // Mode 0 follows the same count-or-timeout rule but averages with the real-time client
            // meter.
            downloadCount++;
            Log.e("", "onDownloadComplete=" + downloadCount + ",speed=" + speed);

            if (downloadCount == taskCount) {
                clientDownloadMeter.removeMessages(0);
                double avg_speed = clientDownloadMeter.getDownloadAverage();
                Log.e(logTag, "download speed on time out=" + avg_speed);
                listener.onDownloadSpeed(avg_speed, true);
                downloadCount = 0;
                SpeedTestConfig.downloadCancelled = false;

                if (downloadTimer != null)
                    downloadTimer.cancel();

            } else if (SpeedTestConfig.downloadCancelled) {
                clientDownloadMeter.removeMessages(0);
                double avg_speed = clientDownloadMeter.getDownloadAverage();
                Log.e(logTag, "download speed on time out=" + avg_speed);
                listener.onDownloadSpeed(avg_speed, true);
                downloadCount = 0;
                SpeedTestConfig.downloadCancelled = false;
            }
        } else if (SpeedTestConfig.getMode() == 2) {

            // Mode 2 runs one task, so any result stops the countdown; a final speed is reported
            // only if internetDownloadCancelled is already set, otherwise the result is only
            // logged.
            if (downloadTimer != null)
                downloadTimer.cancel();

            Log.d(logTag, "gateway to internet onDownloadComplete=" + "" + ",speed=" + speed);
            if (SpeedTestConfig.internetDownloadCancelled) {
                gatewayDownloadMeter.removeMessages(0);
                double avg_speed = gatewayDownloadMeter.getAverageDownloadSpeed();
                Log.e(logTag, "gateway to internet download speed on time out=" + avg_speed);
                listener.onDownloadSpeed(avg_speed, true);
                SpeedTestConfig.internetDownloadCancelled = false;
            } else {
                Log.e(logTag, "gateway to internet download speed on not time out");
            }
        }
    }

    @Override
    public void onUploadResult(double speed) {
        Log.d(logTag, "onUploadComplete = " + SpeedTestConfig.getMode());
        if (SpeedTestConfig.getMode() == 1) {
            uploadCount++;

            // Mode 1 upload mirrors the download rule, using gatewayUploadCancelled, which
            // UploadTask.cancelUpload sets when the timeout cancels each task.
            if (uploadCount == taskCount) {
                Log.d(logTag, "client to internet upload complete on task number");
                internetUploadMeter.removeMessages(1);
                double avg_speed = internetUploadMeter.computeUploadAverage();
                listener.onUploadSpeed(avg_speed, true);
                if (uploadTimer != null)
                    uploadTimer.cancel();
                uploadCount = 0;
                SpeedTestConfig.gatewayUploadCancelled = false;

            } else if (SpeedTestConfig.gatewayUploadCancelled) {
                Log.d(logTag, "client to internet upload complete on time out");
                internetUploadMeter.removeMessages(1);
                double avg_speed = internetUploadMeter.computeUploadAverage();
                Log.d(logTag, "client to internet upload speed on time out= " + avg_speed);
                listener.onUploadSpeed(avg_speed, true);
                uploadCount = 0;
                SpeedTestConfig.gatewayUploadCancelled = false;
            }
        } else if (SpeedTestConfig.getMode() == 0) {
            // Mode 0 does not count results: a final upload average is reported only when the
            // cancelled flag is set, and the flag is cleared either way; the countdown is not
            // cancelled here.
            if (SpeedTestConfig.gatewayUploadCancelled) {
                clientUploadMeter.removeMessages(1);
                double avg_speed = clientUploadMeter.getUploadAverage();
                Log.e(logTag, "upload speed on time out=" + avg_speed);
                listener.onUploadSpeed(avg_speed, true);
                uploadCount = 0;
                SpeedTestConfig.gatewayUploadCancelled = false;
            } else {
                SpeedTestConfig.gatewayUploadCancelled = false;
            }
        } else if (SpeedTestConfig.getMode() == 2) {

            // As with download in mode 2, the single result ends the countdown and reports only
            // after a timeout has set internetUploadCancelled.
            if (uploadTimer != null)
                uploadTimer.cancel();

            Log.d(logTag, "gateway to internet onUploadComplete=" + "" + ",speed=" + speed);
            if (SpeedTestConfig.internetUploadCancelled) {
                gatewayUploadMeter.removeMessages(1);
                double avg_speed = gatewayUploadMeter.getAverageUploadSpeed();
                Log.e(logTag, "gateway to internet upload speed on time out=" + avg_speed);
                listener.onUploadSpeed(avg_speed, true);
                SpeedTestConfig.internetUploadCancelled = false;
            } else {
                Log.e(logTag, "gateway to internet upload speed on not time out=");
            }
        }
    }

    /**
     * Built with no Looper argument, this Handler runs on the thread that created the controller,
     * so each CountDownTimer is created and ticks on that thread.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: //  download
                    // onFinish calls onDownloadTimeout, which cancels the running tasks so that
                    // their results take the timeout path in onDownloadResult.
                    downloadTimer = new CountDownTimer(downloadTimeout, 1000) {
                        public void onFinish() {
                            Log.d(logTag, "download time out");
                            onDownloadTimeout();
                        }

                        public void onTick(long millisUntilFinished) {
                            Log.d(logTag, "download count down = " + millisUntilFinished / 1000);
                        }

                    }.start();
                    break;

                case 3: //  upload
                    // The same holds for upload: expiry leads to onUploadTimeout.
                    uploadTimer = new CountDownTimer(uploadTimeout, 1000) {
                        public void onFinish() {
                            Log.d(logTag, "upload time out");
                            onUploadTimeout();
                        }

                        public void onTick(long millisUntilFinished) {
                            Log.d(logTag, "upload count down = " + millisUntilFinished / 1000);
                        }

                    }.start();
                    break;

                case 4: //parse time
                    parseCountDown = new CountDownTimer(parseTimeout, 1000) {
                        public void onFinish() {
                            if (parseTask != null) {
                            }
                        }

                        public void onTick(long millisUntilFinished) {
                            Log.d(logTag, "parse count down = " + millisUntilFinished / 1000);
                        }

                    }.start();
                    break;
            }
        }
    };

    public void setRouterManager(ControllerRegistry routerManager) {
        this.routerManager = routerManager;
    }

    public void setAutoServer(ServerInfo autoServer) {
        this.autoServer = autoServer;
    }

    public void setGatewayHost(String host) {
        gatewayHost = host;
    }

    @Override
    public void onError(int reason) {
        listener.onError(reason);
    }

    @Override
    public void onServersLoaded(ArrayList<ServerInfo> list, ServerInfo autoServer) {
        // autoServer must be non-null here because its url is logged; the list is stored and
        // passed on unchanged.
        Log.d(logTag, "best server = " + autoServer.url);
        servers = list;
        setAutoServer(autoServer);
        listener.onServersLoaded(servers, autoServer);
    }

    public void setUseAutoServer(boolean enabled) {
        this.useAutoServer = enabled;
    }

    public ServerInfo getAutoServer() {
        // Logging dereferences autoServer, so this throws if no server was loaded or set.
        Log.d(logTag, "get auto server info = " + autoServer.url);
        return autoServer;
    }

    public void setSelectedServer(ServerInfo selectedServer) {
        this.selectedServer = selectedServer;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    /**
     * Sets the image size in SpeedTestConfig; setSpeedTestType below sets the update interval.
     */
    public void setSpeedTestConfig(int getImageSize) {
        SpeedTestConfig.setImageSize(getImageSize);
    }

    public void setSpeedTestType(int getIntervalUpdate) {
        SpeedTestConfig.setUpdateIntervalMs(getIntervalUpdate);
    }

    public void startParse() {
        // Only modes 1 and 2 load a server list; mode 0 talks to gatewayHost and needs none.
        if (SpeedTestConfig.getMode() == 1) {
            parseTask = new ServerSelectTask(activity);
            parseTask.setCallback(this);
            parseTask.execute();

        } else if (SpeedTestConfig.getMode() == 0) {
            //do nothing
        } else if (SpeedTestConfig.getMode() == 2) {
            parseTask = new ServerSelectTask(activity);
            parseTask.setCallback(this);
            parseTask.execute();
        }
    }

    public void setTestType(int type) {
        testType = type;
        // The mode lives in SpeedTestConfig, which the callbacks here and UploadTask read, so this
        // changes how later results are handled.
        SpeedTestConfig.setMode(testType);
    }

    public void cancelParse() {
        if (parseTask != null) {
            // Calls the task's own cancel first, then AsyncTask.cancel(true), which also
            // interrupts its thread.
            parseTask.cancel();
            parseTask.cancel(true);
        }
    }

    public void onDownloadTimeout() {
        // Public and also called from the countdown's onFinish; cancelling a timer that has
        // already finished has no effect.
        if (downloadTimer != null)
            downloadTimer.cancel();

        // Each mode cancels the tasks its start method recorded; the lists are cleared only at the
        // next start.
        if (SpeedTestConfig.getMode() == 1) {
            //cancel all download task
            for (int down = 0; down < downloadTasks.size(); down++) {
                downloadTasks.get(down).cancelDownload();
            }

        } else if (SpeedTestConfig.getMode() == 0) {

            for (int down = 0; down < gatewayDownloadTasks.size(); down++) {
                gatewayDownloadTasks.get(down).cancelDownload();
            }
        } else if (SpeedTestConfig.getMode() == 2) {
            if (gatewayDownloadTask != null) {
                gatewayDownloadTask.cancelDownload();
                // In mode 2 the meter's updates are also stopped here, not only in
                // onDownloadResult.
                gatewayDownloadMeter.removeMessages(0);
            }
        }
    }

    public void onUploadTimeout() {
        if (uploadTimer != null)
            uploadTimer.cancel();

        if (SpeedTestConfig.getMode() == 1) {
            //cancel all upload task
            for (int up = 0; up < uploadTasks.size(); up++) {
                Log.d(logTag, "stop client to internet upload");
                uploadTasks.get(up).cancelUpload();
            }
        } else if (SpeedTestConfig.getMode() == 0) {
            // Turns the gateway's client speed test off before cancelling uploads;
            // startDownloadTest and startUploadTest turn it on with 1.
            routerManager.getDeviceManager().setClientSpeedTestEnable(0);
            for (int up = 0; up < gatewayUploadTasks.size(); up++) {
                Log.d(logTag, "stop client to gateway upload");
                gatewayUploadTasks.get(up).cancelUpload();
            }
        } else if (SpeedTestConfig.getMode() == 2) {
            if (gatewayUploadTask != null) {
                gatewayUploadTask.cancelUpload();
            }
        }
    }

    public void startDownloadTest() {
        Message message = new Message();
        message.what = 2;
        // The countdown is requested first; the lists and count are then reset so that the timeout
        // cancels only this run's tasks.
        timeoutHandler.sendMessage(message);

        downloadTasks.clear();
        gatewayDownloadTasks.clear();
        downloadCount = 0;

        Log.d(logTag, "speed test type Config = " + SpeedTestConfig.getMode());
        Log.d(logTag, "speed test type Type = " + getTestType());
        if (SpeedTestConfig.getMode() == 1) {

            if (useAutoServer) {
                for (int down = 0; down < taskCount; down++) {
                    InternetDownloadTask internetDownloadTask = new InternetDownloadTask();
                    internetDownloadTask.setListener(this);
                    // setUrl gets only a label, Task1 to Task10; the server address is the execute
                    // argument.
                    internetDownloadTask.setUrl("Task" + (down + 1));
                    downloadTasks.add(internetDownloadTask);
                    // With the auto server each task gets getHost(), whereas a manually selected
                    // server passes its url.
                    internetDownloadTask.executeOnExecutor(taskExecutor, getAutoServer().getHost());
                    Log.d(logTag, "client to internet test server = " + getAutoServer().getHost());
                }
            } else {
                for (int down = 0; down < taskCount; down++) {
                    InternetDownloadTask internetDownloadTask = new InternetDownloadTask();
                    internetDownloadTask.setListener(this);
                    internetDownloadTask.setUrl("Task" + (down + 1));
                    downloadTasks.add(internetDownloadTask);
                    internetDownloadTask.executeOnExecutor(taskExecutor, selectedServer.url);
                }
            }

            //start average client to internet download speed meter
            internetDownloadMeter = new SpeedMonitorHandler();
            internetDownloadMeter.setListener(listener);
            // Meters take what=0 for download and what=1 for upload, matching the removeMessages
            // calls in the result callbacks.
            internetDownloadMeter.sendEmptyMessage(0);

        } else if (SpeedTestConfig.getMode() == 0) {
            // Enables the gateway's client speed test and only logs the returned status; the tasks
            // start whatever it returns.
            int stats = routerManager.getDeviceManager().setClientSpeedTestEnable(1);
            Log.d(logTag, "speed test enable = " + stats);
            for (int down = 0; down < taskCount; down++) {
                GatewayDownloadTask gatewayDownloadTask = new GatewayDownloadTask();
                gatewayDownloadTask.setListener(this);
                gatewayDownloadTask.setName("Task" + (down + 1));
                gatewayDownloadTask.setSettings(routerManager);
                gatewayDownloadTask.setGatewayHost(getGatewayHost());
                gatewayDownloadTasks.add(gatewayDownloadTask);
                gatewayDownloadTask.executeOnExecutor(taskExecutor);
            }

            //start real time client to gateway download speed meter
            clientDownloadMeter = new RealTimeSpeedMonitor();
            clientDownloadMeter.setListener(listener);
            clientDownloadMeter.sendEmptyMessage(0);
        } else if (SpeedTestConfig.getMode() == 2) {

            // A single task on AsyncTask's default executor, since mode 2 has no parallel
            // transfers.
            if (useAutoServer) {
                gatewayDownloadTask = new GatewayInternetDownloadTask();
                gatewayDownloadTask.setListener(this);
                gatewayDownloadTask.setSettings(routerManager);
                gatewayDownloadTask.execute(getAutoServer().url);
            } else {
                gatewayDownloadTask = new GatewayInternetDownloadTask();
                gatewayDownloadTask.setListener(this);
                gatewayDownloadTask.setSettings(routerManager);
                gatewayDownloadTask.execute(selectedServer.url);
            }

            //start average gateway to internet download speed meter
            gatewayDownloadMeter = new SpeedResultHandler();
            gatewayDownloadMeter.setSettings(routerManager);
            gatewayDownloadMeter.setListener(listener);
            gatewayDownloadMeter.sendEmptyMessage(0);
        }
    }

    public void startUploadTest() {
        Message message = new Message();
        message.what = 3;
        // Upload mirrors startDownloadTest, with message 3 for the countdown and what=1 for the
        // meters.
        timeoutHandler.sendMessage(message);

        uploadTasks.clear();
        gatewayUploadTasks.clear();
        uploadCount = 0;

        if (SpeedTestConfig.getMode() == 1) {
            if (useAutoServer) {
                for (int up = 0; up < taskCount; up++) {
                    UploadTask uploadTask = new UploadTask();
                    uploadTask.setListener(this);
                    uploadTask.setTaskName("Task" + (up + 1));
                    uploadTasks.add(uploadTask);
                    uploadTask.executeOnExecutor(taskExecutor, getAutoServer().getHost());
                }
            } else {
                for (int up = 0; up < taskCount; up++) {
                    UploadTask uploadTask = new UploadTask();
                    uploadTask.setListener(this);
                    uploadTask.setTaskName("Task" + (up + 1));
                    uploadTasks.add(uploadTask);
                    uploadTask.executeOnExecutor(taskExecutor, selectedServer.url);
                }
            }

            //start client to internet upload speed meter
            internetUploadMeter = new SpeedMonitorHandler();
            internetUploadMeter.setListener(listener);
            internetUploadMeter.sendEmptyMessage(1);

        } else if (SpeedTestConfig.getMode() == 0) {
            for (int up = 0; up < taskCount; up++) {
                GatewayUploadTask gatewayUploadTask = new GatewayUploadTask();
                gatewayUploadTask.setListener(this);
                gatewayUploadTask.setSettings(routerManager);
                gatewayUploadTask.setGatewayHost(getGatewayHost());
                // setServerUrl receives only the task label here.
                gatewayUploadTask.setServerUrl("Task" + (up + 1));
                gatewayUploadTasks.add(gatewayUploadTask);
                gatewayUploadTask.executeOnExecutor(taskExecutor);
            }

            // start client to gateway upload meter
            routerManager.getDeviceManager().setClientSpeedTestEnable(1);
            clientUploadMeter = new RealTimeSpeedMonitor();
            clientUploadMeter.setListener(listener);
            clientUploadMeter.sendEmptyMessage(1);
        } else if (SpeedTestConfig.getMode() == 2) {
            if (useAutoServer) {
                gatewayUploadTask = new GatewayInternetUploadTask();
                gatewayUploadTask.setListener(this);
                gatewayUploadTask.setSettings(routerManager);
                gatewayUploadTask.execute(getAutoServer().url);
            } else {
                gatewayUploadTask = new GatewayInternetUploadTask();
                gatewayUploadTask.setListener(this);
                gatewayUploadTask.setSettings(routerManager);
                gatewayUploadTask.execute(selectedServer.url);
            }

            //start gateway to internet upload speed meter
            gatewayUploadMeter = new SpeedResultHandler();
            // The gateway-to-internet meters also get the router manager, unlike the client
            // meters.
            gatewayUploadMeter.setSettings(routerManager);
            gatewayUploadMeter.setListener(listener);
            gatewayUploadMeter.sendEmptyMessage(1);
        }
    }
}
