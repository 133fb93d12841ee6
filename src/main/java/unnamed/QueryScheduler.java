/*
 * Polls the device manager for a query result on a fixed schedule while an activity is alive. A
 * java.util.Timer fires on its own thread, hops to the Handler's thread and then to the UI thread,
 * where a new QueryTask AsyncTask runs the query in the background and logs it.
 * AppState.isFirstRun is true from the task's start until its result is delivered.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class QueryScheduler {
    public static final String logTag = QueryScheduler.class.getSimpleName();
    private ControllerRegistry routerManager;
    private QueryTask queryTask;
    private TimerTask timerTask;
    private Timer timer;
    private Activity activity;

    public QueryScheduler(Activity activity,ControllerRegistry manager) {
        routerManager = manager;
        this.activity = activity;
    }

    public void start() {
        // The Handler binds to the calling thread's Looper, so start must run on a thread that has
        // one, such as the UI thread.
        final Handler handler = new Handler();
        final Timer scheduleTimer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer stops itself on the first tick after the activity finishes.
                if (activity == null || activity.isFinishing()) {
                    scheduleTimer.cancel();
                    return;
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (activity != null) {
                        //do this regularly
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    queryTask = new QueryTask();
                                    queryTask.execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        }
                    }
                });
            }
        };

        timer = scheduleTimer;
        // First run after 1 s, then every 480000 ms, which is 8 minutes.
        timer.schedule(timerTask, 1000, 480000);
    }

    public void stop() {
        if (timer != null) {
            // start creates a fresh Timer each time, so start can follow stop.
            timer.cancel();
        }
    }

    class QueryTask extends AsyncTask<String, Void, Boolean> {

        String queryResult;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            AppState.isFirstRun = true;

        }

        protected Boolean doInBackground(String... params) {

            Boolean mResult = false;
            if (routerManager != null) {
                // Runs off the UI thread; a null manager yields false and nothing is logged.
                queryResult = routerManager.getDeviceManager().getQueryResult();
                mResult = true;
            } else {
                mResult = false;
            }

            return mResult;
        }

        protected void onPostExecute(Boolean result) {

            if (result) {
                Log.d(logTag, "regular query data = " + queryResult);
            }
            AppState.isFirstRun = false;
        }
    }
}
