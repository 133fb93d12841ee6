/*
 * Shows a guest Wi-Fi screen. It loads the enabled flag, SSID, password, security type and a timer
 * profile off the UI thread. From that state, from AppState.isDeviceFound and from the feature
 * value in AppState.featureInfo, it picks which of the status icon, on/off text, remaining-time
 * row and start, stop and reset buttons are shown. Start and stop write the enable flag through
 * wifiService and sendData. A half-hour picker stores selectedHours and selectedMinutes and,
 * through handler message 0, runs ApplyTimerTask to send a timer profile; each change then shows a
 * 30-second countdown dialog (message 2), after which the screen moves to the flow selection
 * fragment. AppState.isFirstRun works as a shared busy flag: the buttons and the edit menu item
 * are ignored while it is true.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetor.android.jni.model.GuestWiFiTimerProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.aspectj.runtime.internal.Conversions;

public class GuestWifiInfoFragment extends Fragment {
    public static final String logTag = GuestWifiInfoFragment.class.getSimpleName();

    /**
     * Source of the guest Wi-Fi manager and of sendData, taken from the host activity in onAttach.
     * Every write here makes one or more add calls on getWifiManager() and then calls sendData().
     */
    private ControllerRegistry wifiService;
    /**
     * Built in onAttach from the activity and wifiService. It is started in onResume and stopped
     * in onPause, and nothing else here uses it.
     */
    private QueryScheduler wifiInfoHelper;
    /**
     * These values are written by InitLoadTask on its worker thread and read on the UI thread
     * afterwards. They stay empty until the first load finishes, and onPreExecute shows the
     * current values while loading. When security is not "none", ApplyTimerTask sends the SSID and
     * password back as loaded.
     */
    private String wifiSsid = "";
    private String wifiPassword = "";
    private String wifiSecurity = "";
    private Activity activity;
    /**
     * Enabled flag from the last InitLoadTask; it chooses between the on and off icon and layouts.
     */
    private boolean wifiEnabled;
    /**
     * Created by startTimerRefresh for the once-a-minute reload and cancelled in onPause. A
     * cancelled java.util.Timer can never schedule again, so each refresh start builds a new one.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Last profile read from the device, written by InitLoadTask and TimerLoadTask. Hours and
     * minutes are strings, and "0" with "0" is read as no running timer.
     */
    private GuestWiFiTimerProfile timerProfile;
    private ProgressBar loadingBar;
    private ImageView statusIcon;
    /**
     * countdownText is not part of the fragment layout. It is looked up in each countdown dialog's
     * view and must be assigned before handler message 2 is handled, because every countdown tick
     * writes into it.
     */
    private TextView ssidText, passwordText, onOffText, timerText, countdownText;
    private Button startButton, stopButton, resetButton;
    private LinearLayout qrCodeLayout, timerLayout;
    /**
     * The current countdown dialog. Start, stop and apply each replace it; it is dismissed by the
     * countdown's onFinish and in onPause.
     */
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    /**
     * Only one of these two is set in onAttach, chosen by AppState.isConfigured.
     */
    private PhoneMainActivity phoneActivity;
    private MainActivity mainActivity;
    private TimerLoadTask timerLoadTask;
    private ApplyTimerTask applyTask;
    private InitLoadTask initTask;
    /**
     * The 30-second countdown started by handler message 2. It is cancelled in onDestroy so that
     * onFinish does not navigate after the fragment is gone.
     */
    private CountDownTimer countDownTimer;
    /**
     * The duration chosen in the picker. Its Start button sets these strings, and ApplyTimerTask
     * reads them on a worker thread; hours "24" selects always on.
     */
    String selectedHours = "", selectedMinutes = "";
    /**
     * The host activity cast in onAttach; every screen change here goes through its navigateTo.
     */
    private DeviceProfileListener navigator;

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that constructs the
     * fragment. Message 0 starts ApplyTimerTask, 1 goes to flow selection and 2 starts the
     * countdown; any other value only reaches super.handleMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    applyTask = new ApplyTimerTask();
                    applyTask.execute(new String[0]);
                    break;
                case 1:
                    navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                    break;
                case 2:
                    countdownText.setVisibility(View.VISIBLE);
                    // Runs 30000 ms in total and ticks every 1000 ms. Each tick shows whole
                    // seconds left by integer division, so 29400 ms left shows 29.
                    countDownTimer = new CountDownTimer(30000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            Log.d(logTag, "count down = " + millisUntilFinished / 1000);
                            countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                        }

                        public void onFinish() {
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            // After ApplyTimerTask has set isFirstRun, only this reset lets the
                            // buttons and edit menu respond again. qrCodeLayout, disabled in that
                            // task's onPreExecute, is re-enabled here too.
                            AppState.isFirstRun = false;
                            qrCodeLayout.setEnabled(true);
                            AppState.hideSystemUi();
                            navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                        }
                    }.start();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Loads the full guest Wi-Fi state once per view creation. It is a raw AsyncTask: onPreExecute
     * locks the controls and shows the loading bar, the worker fills the shared fields, and
     * updateView lays out the screen and unlocks the controls.
     */
    class InitLoadTask extends AsyncTask {
        /**
         * Padded hour and minute strings. They start empty and stay empty when the profile's
         * string is empty.
         */
        String hourText = "", minuteText = "";

        /**
         * Runs on the worker thread and writes the fragment fields directly instead of returning
         * them; updateView reads them after onPostExecute. It returns true whenever it completes,
         * so the result check in updateView passes.
         */
        protected Boolean loadWifiState(String... params) {
            wifiEnabled = wifiService.getWifiManager().isGuestWiFiEnabled();
            wifiSsid = wifiService.getWifiManager().getGuestWiFiSsid();
            wifiPassword = wifiService.getWifiManager().getGuestWiFiPassword2();
            wifiSecurity = wifiService.getWifiManager().getGuestWiFiSecurity2();
            // updateView dereferences timerProfile in its logs and in every branch, so the load
            // expects a non-null profile here.
            timerProfile = wifiService.getWifiManager().getGuestWiFiTimer2();

            return true;
        }

        protected void updateView(Boolean result) {
            Log.d(logTag, "initWifiEnabled=" + wifiEnabled);
            Log.d(logTag, "initWifiSSID=" + wifiSsid);
            // The password is masked in the log: null is logged as null, and any other value as
            // ***.
            Log.d(logTag, "initWifiPassword=" + (wifiPassword == null ? null : "***"));
            Log.d(logTag, "initWifiSecurity=" + wifiSecurity);
            Log.d(logTag, "initWifiTimerHour=" + timerProfile.getHours());
            Log.d(logTag, "initWifiTimerMinute=" + timerProfile.getMinutes());
            Log.d(logTag, "wifi timer set = " + AppState.isDeviceFound);

            // Loading is over, so the bar is hidden and the busy flag set in onPreExecute is
            // cleared.
            loadingBar.setVisibility(View.GONE);
            AppState.isFirstRun = false;

            if (result) {
                if (wifiEnabled) {
                    qrCodeLayout.setVisibility(View.VISIBLE);                   // show layout
                } else {
                    qrCodeLayout.setVisibility(View.VISIBLE);                   // show layout
                }

                ssidText.setText(wifiSsid);
                passwordText.setText(wifiPassword);

                // Compared case-insensitively, so "None" also sets the no-security hint. The hint
                // is only visible while the password text is empty.
                if (wifiSecurity.equalsIgnoreCase("none")) {
                    passwordText.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
                }

                // Four cases come from isDeviceFound and whether the timer is zero, and each is
                // split by the enabled flag and the feature value (901 or 902 against 903). The
                // zero test is exact string equality, so hours "00" would count as a running
                // timer. A feature value outside these three only changes the icon image.
                if (AppState.isDeviceFound && timerProfile.getHours().equals("0") && timerProfile.getMinutes().equals("0")) {
                    if (wifiEnabled) {      // Guest Wifi on
                        statusIcon.setImageResource(R.drawable.guest_wifi_on);

                        // Values 901 and 902 always get the same layout as each other, in every
                        // case of this method.
                        if ((AppState.featureInfo.getGuestWiFi() == 901) || (AppState.featureInfo.getGuestWiFi() == 902)) {
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_on));
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.GONE);
                        } else if (AppState.featureInfo.getGuestWiFi() == 903) {
                            Log.d(logTag, "action 2-1-1-902 !!!!!!!!!!!");
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_always_on));
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.VISIBLE);
                        }
                    } else if (!wifiEnabled) {    // Guest Wifi off
                        statusIcon.setImageResource(R.drawable.guest_wifi_off);

                        if ((AppState.featureInfo.getGuestWiFi() == 901) || (AppState.featureInfo.getGuestWiFi() == 902)) {
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setVisibility(View.VISIBLE);
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_off));
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.GONE);
                        } else if (AppState.featureInfo.getGuestWiFi() == 903) {
                            Log.d(logTag, "action 2-1-0-902 !!!!!!!!!!!");
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_off));
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                            resetButton.setVisibility(View.GONE);
                        }
                    }
                } else if (AppState.isDeviceFound && (!timerProfile.getHours().equals("0") || !timerProfile.getMinutes().equals("0"))) {
                    if (wifiEnabled) {      // Guest Wifi on
                        statusIcon.setImageResource(R.drawable.guest_wifi_on);

                        if ((AppState.featureInfo.getGuestWiFi() == 901) || (AppState.featureInfo.getGuestWiFi() == 902)) {
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_on));
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.GONE);
                        } else if (AppState.featureInfo.getGuestWiFi() == 903) {
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_on));
                            statusIcon.setVisibility(View.GONE);
                            onOffText.setVisibility(View.GONE);
                            timerLayout.setVisibility(View.VISIBLE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.VISIBLE);
                        }
                    } else if (!wifiEnabled) {    // Guest Wifi off
                        statusIcon.setImageResource(R.drawable.guest_wifi_off);

                        if ((AppState.featureInfo.getGuestWiFi() == 901) || (AppState.featureInfo.getGuestWiFi() == 902)) {
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setVisibility(View.VISIBLE);
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_off));
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.GONE);
                        } else if (AppState.featureInfo.getGuestWiFi() == 903) {
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_off));
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                            resetButton.setVisibility(View.GONE);
                        }
                    }

                    // One-digit parts get a leading zero: hours "2" and minutes "30" give "02:30",
                    // and hours "12" is kept as is.
                    if (timerProfile.getHours().length() == 1) {
                        hourText = "0" + timerProfile.getHours();
                    } else if (timerProfile.getHours().length() > 1) {
                        hourText = timerProfile.getHours();
                    }

                    if (timerProfile.getMinutes().length() == 1) {
                        minuteText = "0" + timerProfile.getMinutes();
                    } else if (timerProfile.getMinutes().length() > 1) {
                        minuteText = timerProfile.getMinutes();
                    }

                    timerText.setText(hourText + ":" + minuteText);
                    // Starts the once-a-minute reload of timerProfile; each call creates a new
                    // Timer.
                    startTimerRefresh();
                } else if (!AppState.isDeviceFound && timerProfile.getHours().equals("0") && timerProfile.getMinutes().equals("0")) {
                    if (wifiEnabled) {      // Guest Wifi on
                        statusIcon.setImageResource(R.drawable.guest_wifi_on);

                        if ((AppState.featureInfo.getGuestWiFi() == 901) || (AppState.featureInfo.getGuestWiFi() == 902)) {
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_on));
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.GONE);
                        } else if (AppState.featureInfo.getGuestWiFi() == 903) {
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_always_on));
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.VISIBLE);
                        }
                    } else if (!wifiEnabled) {    // Guest Wifi off
                        statusIcon.setImageResource(R.drawable.guest_wifi_off);

                        if ((AppState.featureInfo.getGuestWiFi() == 901) || (AppState.featureInfo.getGuestWiFi() == 902)) {
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_off));
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                            resetButton.setVisibility(View.GONE);
                        } else if (AppState.featureInfo.getGuestWiFi() == 903) {
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_off));
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                            resetButton.setVisibility(View.GONE);
                        }
                    }
                } else if (!AppState.isDeviceFound && (!timerProfile.getHours().equals("0") || !timerProfile.getMinutes().equals("0"))) {
                    if (wifiEnabled) {      // Guest Wifi on
                        statusIcon.setImageResource(R.drawable.guest_wifi_on);

                        if ((AppState.featureInfo.getGuestWiFi() == 901) || (AppState.featureInfo.getGuestWiFi() == 902)) {
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_on));
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.GONE);
                        } else if (AppState.featureInfo.getGuestWiFi() == 903) {
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_on));
                            statusIcon.setVisibility(View.GONE);
                            onOffText.setVisibility(View.GONE);
                            timerLayout.setVisibility(View.VISIBLE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.VISIBLE);

                            if (timerProfile.getHours().length() == 1) {
                                hourText = "0" + timerProfile.getHours();
                            } else if (timerProfile.getHours().length() > 1) {
                                hourText = timerProfile.getHours();
                            }

                            if (timerProfile.getMinutes().length() == 1) {
                                minuteText = "0" + timerProfile.getMinutes();
                            } else if (timerProfile.getMinutes().length() > 1) {
                                minuteText = timerProfile.getMinutes();
                            }

                            timerText.setText(hourText + ":" + minuteText);
                            startTimerRefresh();
                        }
                    } else if (!wifiEnabled) {    // Guest Wifi off
                        statusIcon.setImageResource(R.drawable.guest_wifi_off);

                        if ((AppState.featureInfo.getGuestWiFi() == 901) || (AppState.featureInfo.getGuestWiFi() == 902)) {
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_off));
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            resetButton.setVisibility(View.GONE);
                        } else if (AppState.featureInfo.getGuestWiFi() == 903) {
                            onOffText.setText(activity.getResources().getString(R.string.guest_wifi_off));
                            statusIcon.setVisibility(View.VISIBLE);
                            onOffText.setVisibility(View.VISIBLE);
                            timerLayout.setVisibility(View.GONE);
                            startButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                            resetButton.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Runs whatever branch was taken, undoing the locks set in onPreExecute.
            startButton.setClickable(true);
            stopButton.setClickable(true);
            resetButton.setClickable(true);
            qrCodeLayout.setEnabled(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast needs params to really be a String[]. execute(new String[0]) passes that
            // array itself as the varargs array, so the cast holds for the callers here.
            return loadWifiState((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateView((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the screen busy and locks the controls before the worker starts. execute calls
            // this on the calling thread straight away, so the buttons, qrCodeLayout and text
            // views must already be found.
            AppState.isFirstRun = true;
            startButton.setClickable(false);
            stopButton.setClickable(false);
            resetButton.setClickable(false);
            qrCodeLayout.setEnabled(false);
            loadingBar.setVisibility(View.VISIBLE);
            ssidText.setText(wifiSsid);
            passwordText.setText(wifiPassword);
        }
    }

    /**
     * Reloads only the timer profile, and is started once a minute by startTimerRefresh. It either
     * updates the remaining-time text or, when the timer has reached zero, switches the controls
     * to the off layout with start shown.
     */
    class TimerLoadTask extends AsyncTask {
        private String hourText, minuteText;

        public TimerLoadTask() {

        }

        /**
         * The result is always null and updateTimerView does not read its argument, so only the
         * refreshed timerProfile field carries data.
         */
        protected Boolean loadTimer(String... params) {
            timerProfile = wifiService.getWifiManager().getGuestWiFiTimer2();

            Log.d(logTag, "Guest Wifi Timer hours = " + timerProfile.getHours());
            Log.d(logTag, "Guest Wifi Timer minutes = " + timerProfile.getMinutes());
            return null;
        }

        protected void updateTimerView(Boolean result) {
            // "0" and "0", compared case-insensitively, means no timer is running, and the refresh
            // then shows guest Wi-Fi off.
            if (timerProfile.getHours().equalsIgnoreCase("0") && timerProfile.getMinutes().equalsIgnoreCase("0")) {
                statusIcon.setImageResource(R.drawable.guest_wifi_off);
                onOffText.setText(activity.getResources().getString(R.string.guest_wifi_off));
                statusIcon.setVisibility(View.VISIBLE);
                onOffText.setVisibility(View.VISIBLE);
                timerLayout.setVisibility(ViewGroup.GONE);
                startButton.setVisibility(ViewGroup.VISIBLE);
                stopButton.setVisibility(ViewGroup.GONE);
                resetButton.setVisibility(ViewGroup.GONE);
            } else {
                // Same padding as in the initial load: hours "7" and minutes "0" give "07:00".
                if (timerProfile.getHours().length() == 1) {
                    hourText = "0" + timerProfile.getHours();
                } else if (timerProfile.getHours().length() > 1) {
                    hourText = timerProfile.getHours();
                }

                if (timerProfile.getMinutes().length() == 1) {
                    minuteText = "0" + timerProfile.getMinutes();
                } else if (timerProfile.getMinutes().length() > 1) {
                    minuteText = timerProfile.getMinutes();
                }

                timerText.setText(hourText + ":" + minuteText);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTimer((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateTimerView((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset on each run so that an empty part from the device is shown as empty instead of
            // "null".
            hourText = "";
            minuteText = "";
        }
    }

    /**
     * Sends the picked duration to the device on a worker thread, then shows the 30-second
     * countdown dialog. It is started only by handler message 0, which the picker's Start button
     * queues, and it reads selectedHours and selectedMinutes when it runs.
     */
    class ApplyTimerTask extends AsyncTask {
        /**
         * The profile list handed to addGuestWiFiTimers. It is emptied in onPreExecute, so each
         * run sends exactly one entry.
         */
        ArrayList<GuestWiFiTimerProfile> profiles = new ArrayList<GuestWiFiTimerProfile>();

        protected Boolean applyTimer(String... params) {
            // "24" hours stands for always on and is sent as a 0:00 timer
            if (selectedHours.equalsIgnoreCase("24")) {
                // Both branches set isDeviceFound before sending, so the next load takes the
                // isDeviceFound layouts.
                AppState.isDeviceFound = true;
                GuestWiFiTimerProfile timer = new GuestWiFiTimerProfile();

                timer.setHours("0");
                timer.setMinutes("0");
                profiles.add(timer);

                // With security "none", only the enable flag and the timer go out. Otherwise the
                // SSID, password and WPA2PSK security are sent as well.
                if (wifiSecurity.equalsIgnoreCase("none")) {
                    wifiService.getWifiManager().addGuestWiFiEnable(true);
                    wifiService.getWifiManager().addGuestWiFiTimers(profiles);
                } else {
                    wifiService.getWifiManager().addGuestWiFiEnable(true);
                    wifiService.getWifiManager().addGuestWiFiSsid(wifiSsid);
                    wifiService.getWifiManager().addGuestWiFiPassword(wifiPassword);
                    wifiService.getWifiManager().addGuestWiFiTimers(profiles);
                    wifiService.getWifiManager().addGuestWiFiSecurity("WPA2PSK");
                }

                wifiService.sendData();
            } else {
                AppState.isDeviceFound = true;
                GuestWiFiTimerProfile timer = new GuestWiFiTimerProfile();

                // The picker's strings are sent as they are: index 4 sends hours "2" and minutes
                // "30", and index 1 sends "01" and "00".
                timer.setHours(selectedHours);
                timer.setMinutes(selectedMinutes);
                profiles.add(timer);

                // Durations other than always on also switch guest Wi-Fi on, then send the timer.
                wifiService.getWifiManager().addGuestWiFiEnable(true);
                if (wifiSecurity.equalsIgnoreCase("none")) {
                    wifiService.getWifiManager().addGuestWiFiTimers(profiles);
                } else {
                    wifiService.getWifiManager().addGuestWiFiSsid(wifiSsid);
                    wifiService.getWifiManager().addGuestWiFiPassword(wifiPassword);
                    wifiService.getWifiManager().addGuestWiFiTimers(profiles);
                    wifiService.getWifiManager().addGuestWiFiSecurity("WPA2PSK");
                }

                wifiService.sendData();
            }

            // Returned on every completed run, so showCountdown always builds the dialog.
            return true;
        }

        /**
         * Runs on the UI thread after the send. It hides the loading bar and opens the countdown
         * dialog. Message 2 is queued before the dialog is created, but the countdown reads dialog
         * only in onFinish, 30 seconds later. isFirstRun stays true until that onFinish.
         */
        protected void showCountdown(Boolean result) {
            loadingBar.setVisibility(View.GONE);

            if (result) {
                try {
                    dialogBuilder = new AlertDialog.Builder(activity);
                    // Not cancelable, so back or a tap outside cannot close it; only the
                    // countdown's onFinish or onPause dismisses it.
                    dialogBuilder.setCancelable(false);

                    LayoutInflater inflater = activity.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.alertdialog_guest_wifi_setting, null);
                    TextView descriptionText = (TextView) dialogView.findViewById(R.id.description);
                    // Must point at this dialog's view before message 2 is handled, because each
                    // tick writes into it.
                    countdownText = (TextView) dialogView.findViewById(R.id.countdown_loading_text);

                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);

                    dialogBuilder.setView(dialogView);

                    dialog = dialogBuilder.create();
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return applyTimer((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showCountdown((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each apply starts with an empty profile list and the busy flag set. isFirstRun is
            // cleared again only by the countdown's onFinish.
            profiles.clear();
            AppState.isFirstRun = true;

            // A disabled view does not fire its click listener, so the QR link does nothing until
            // the countdown ends.
            qrCodeLayout.setEnabled(false);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    // refreshes the remaining timer once a minute
    private void startTimerRefresh() {
        // The TimerTask runs on the Timer's own thread, so it passes through uiHandler and
        // runOnUiThread before creating the AsyncTask, which has to be executed on the UI thread.
        // uiHandler is bound to the calling thread, and that is the UI thread when this is called
        // from updateView.
        final Handler uiHandler = new Handler();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    public void run() {
                        // Skips a refresh while the activity field is null.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        timerLoadTask = new TimerLoadTask();
                                        timerLoadTask.execute(new String[0]);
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

        timer = new Timer();
        // The first reload comes 1 s after this call and then every 60 s, so a timer shown as
        // 02:30 is reloaded at about 1 s, 61 s and 121 s.
        timer.schedule(timerTask, 1000, 60000);
    }

    /**
     * Opens a dialog with a 48-entry wheel: index i stands for (i + 1) half hours, up to 23.5
     * hours, and index 47 stands for always on. Nothing is read while the wheel spins. The Start
     * button reads the value, maps it to selectedHours and selectedMinutes, and queues handler
     * message 0, which runs ApplyTimerTask.
     */
    private void showTimerPicker() {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_number_picker, null);
        AlertDialog.Builder myLayout = new AlertDialog.Builder(activity);
        myLayout.setView(dialogView);
        myLayout.setTitle(activity.getResources().getString(R.string.guest_wifi_time_left));
        final NumberPicker timerPicker = (NumberPicker) dialogView.findViewById(R.id.guest_wifi_timer_picker);
        // The range 0..47 must match the 48 labels below and the 48 cases of the Start switch.
        // NumberPicker rejects a displayed-values array shorter than the range.
        timerPicker.setMaxValue(47);
        timerPicker.setMinValue(0);
        timerPicker.setDisplayedValues(new String[]{"0.5 hr", "1 hr", "1.5 hrs", "2 hrs", "2.5 hrs", "3 hrs",
                "3.5 hrs", "4 hrs", "4.5 hrs", "5 hrs", "5.5 hrs", "6 hrs", "6.5 hrs", "7 hrs",
                "7.5 hrs", "8 hrs", "8.5 hrs", "9 hrs", "9.5 hrs", "10 hrs", "10.5 hrs", "11 hrs",
                "11.5 hrs", "12 hrs", "12.5 hrs", "13 hrs", "13.5 hrs", "14 hrs", "14.5 hrs", "15 hrs",
                "15.5 hrs", "16 hrs", "16.5 hrs", "17 hrs", "17.5 hrs", "18 hrs", "18.5 hrs", "19 hrs",
                "19.5 hrs", "20 hrs", "20.5 hrs", "21 hrs", "21.5 hrs", "22 hrs", "22.5 hrs", "23 hrs",
                "23.5 hrs", activity.getResources().getString(R.string.guest_wifi_timer_always_on)});
        timerPicker.setWrapSelectorWheel(true);
        // The wheel opens on always on.
        timerPicker.setValue(47);
        // Keeps focus away from the picker's inner text field, so the value can only be changed by
        // scrolling, not typed.
        timerPicker.setDescendantFocusability(timerPicker.FOCUS_BLOCK_DESCENDANTS);
        timerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            // Descriptor of this listener's method, built once per listener instance in the
            // initializer below.
            private JoinPoint.StaticPart staticPart = null;

            {
                Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onValueChange", "com.telvetor.fragment.GuestWifiInfoFragment$7", "android.widget.NumberPicker:int:int", "picker:oldVal:newVal", "", "void"), 365);
            }

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The change is only passed to AspectTracer, with the old and new values boxed;
                // the selection itself is read later by the Start button.
                JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, new Object[]{picker, Conversions.intObject(oldVal), Conversions.intObject(newVal)});
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
            }
        });

        myLayout.setPositiveButton(activity.getResources().getString(R.string.alertdialog_start), new DialogInterface.OnClickListener() {
            private JoinPoint.StaticPart staticPart = null;

            {
                Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiInfoFragment$8", "android.content.DialogInterface:int", "dialog:which", "", "void"), 370);
            }

            @Override
            public void onClick(DialogInterface dialog, int id) {
                JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, dialog, Conversions.intObject(id));
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                Log.d(logTag, "select on " + timerPicker.getValue());

                // Maps the wheel index to strings. Index 0 gives 0 h 30 min, and index 4 gives (4
                // + 1) × 30 = 150 min, which is hours "2" and minutes "30". Index 47 gives "24",
                // which ApplyTimerTask sends as an always-on 0:00 timer. An index with no case
                // would keep the previous selection.
                switch (timerPicker.getValue()) {
                    case 0:
                        selectedHours = "0";
                        selectedMinutes = "30";

                        break;
                    case 1:
                        selectedHours = "01";
                        selectedMinutes = "00";
                        break;
                    case 2:
                        selectedHours = "1";
                        selectedMinutes = "30";
                        break;
                    case 3:
                        selectedHours = "2";
                        selectedMinutes = "0";
                        break;
                    case 4:
                        selectedHours = "2";
                        selectedMinutes = "30";
                        break;
                    case 5:
                        selectedHours = "3";
                        selectedMinutes = "0";
                        break;
                    case 6:
                        selectedHours = "3";
                        selectedMinutes = "30";
                        break;
                    case 7:
                        selectedHours = "4";
                        selectedMinutes = "0";
                        break;
                    case 8:
                        selectedHours = "4";
                        selectedMinutes = "30";
                        break;
                    case 9:
                        selectedHours = "5";
                        selectedMinutes = "0";
                        break;
                    case 10:
                        selectedHours = "5";
                        selectedMinutes = "30";
                        break;
                    case 11:
                        selectedHours = "6";
                        selectedMinutes = "0";
                        break;
                    case 12:
                        selectedHours = "6";
                        selectedMinutes = "30";
                        break;
                    case 13:
                        selectedHours = "7";
                        selectedMinutes = "0";
                        break;
                    case 14:
                        selectedHours = "7";
                        selectedMinutes = "30";
                        break;
                    case 15:
                        selectedHours = "8";
                        selectedMinutes = "0";
                        break;
                    case 16:
                        selectedHours = "8";
                        selectedMinutes = "30";
                        break;
                    case 17:
                        selectedHours = "9";
                        selectedMinutes = "0";
                        break;
                    case 18:
                        selectedHours = "9";
                        selectedMinutes = "30";
                        break;
                    case 19:
                        selectedHours = "10";
                        selectedMinutes = "0";
                        break;
                    case 20:
                        selectedHours = "10";
                        selectedMinutes = "30";
                        break;
                    case 21:
                        selectedHours = "11";
                        selectedMinutes = "0";
                        break;
                    case 22:
                        selectedHours = "11";
                        selectedMinutes = "30";
                        break;
                    case 23:
                        selectedHours = "12";
                        selectedMinutes = "0";
                        break;
                    case 24:
                        selectedHours = "12";
                        selectedMinutes = "30";
                        break;
                    case 25:
                        selectedHours = "13";
                        selectedMinutes = "0";
                        break;
                    case 26:
                        selectedHours = "13";
                        selectedMinutes = "30";
                        break;
                    case 27:
                        selectedHours = "14";
                        selectedMinutes = "0";
                        break;
                    case 28:
                        selectedHours = "14";
                        selectedMinutes = "30";
                        break;
                    case 29:
                        selectedHours = "15";
                        selectedMinutes = "0";
                        break;
                    case 30:
                        selectedHours = "15";
                        selectedMinutes = "30";
                        break;
                    case 31:
                        selectedHours = "16";
                        selectedMinutes = "0";
                        break;
                    case 32:
                        selectedHours = "16";
                        selectedMinutes = "30";
                        break;
                    case 33:
                        selectedHours = "17";
                        selectedMinutes = "0";
                        break;
                    case 34:
                        selectedHours = "17";
                        selectedMinutes = "30";
                        break;
                    case 35:
                        selectedHours = "18";
                        selectedMinutes = "0";
                        break;
                    case 36:
                        selectedHours = "18";
                        selectedMinutes = "30";
                        break;
                    case 37:
                        selectedHours = "19";
                        selectedMinutes = "0";
                        break;
                    case 38:
                        selectedHours = "19";
                        selectedMinutes = "30";
                        break;
                    case 39:
                        selectedHours = "20";
                        selectedMinutes = "0";
                        break;
                    case 40:
                        selectedHours = "20";
                        selectedMinutes = "30";
                        break;
                    case 41:
                        selectedHours = "21";
                        selectedMinutes = "0";
                        break;
                    case 42:
                        selectedHours = "21";
                        selectedMinutes = "30";
                        break;
                    case 43:
                        selectedHours = "22";
                        selectedMinutes = "0";
                        break;
                    case 44:
                        selectedHours = "22";
                        selectedMinutes = "30";
                        break;
                    case 45:
                        selectedHours = "23";
                        selectedMinutes = "0";
                        break;
                    case 46:
                        selectedHours = "23";
                        selectedMinutes = "30";
                        break;
                    case 47:
                        selectedHours = "24";
                        selectedMinutes = "0";
                        break;
                }

                Message msg = new Message();
                msg.what = 0;
                // Queued 200 ms later, so the task starts after this click callback has returned
                // and the dialog has closed after its button press.
                handler.sendMessageDelayed(msg, 200);
            }
        });

        // Cancel only passes the click to AspectTracer: the dialog closes and nothing is sent.
        myLayout.setNegativeButton(activity.getResources().getString(R.string.alertdialog_cancel), new DialogInterface.OnClickListener() {
            private JoinPoint.StaticPart staticPart = null;

            {
                Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiInfoFragment$9", "android.content.DialogInterface:int", "dialog:which", "", "void"), 577);
            }

            @Override
            public void onClick(DialogInterface dialog, int id) {
                JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, dialog, Conversions.intObject(id));
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
            }
        });

        myLayout.show();
    }

    /**
     * Builds the static join-point descriptors used by onResume, onPause and goBack. It runs from
     * the static block at the end of the class, which must stay below the three field
     * declarations. Static initializers run in textual order, so the fields' = null initializers
     * would otherwise overwrite these values.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("GuestWifiInfoFragment.java", GuestWifiInfoFragment.class);
        joinPointResume = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.GuestWifiInfoFragment", "", "", "", "void"), 591);
        joinPointPause = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.fragment.GuestWifiInfoFragment", "", "", "", "void"), 598);
        joinPointBackPressed = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.GuestWifiInfoFragment", "", "", "", "void"), 619);
    }

    /**
     * Sets the toolbar's navigation icon, its navigation click and its menu item click. With
     * AppState.isConfigured the icon opens the drawer. Otherwise a transparent icon is set, and
     * its click only reaches AspectTracer. It does nothing when the activity gave no toolbar.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            if (AppState.isConfigured) {
                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    private JoinPoint.StaticPart staticPart = null;

                    {
                        Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiInfoFragment$10", "android.view.View", "v", "", "void"), 1027);
                    }

                    @Override
                    public void onClick(View v) {
                        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                        AspectTracer.getInstance().logCallWithArgs(joinPoint);
                        // Loads and logs the walkthrough setting before opening the drawer.
                        // drawerLayout is set in onAttach under the same isConfigured condition as
                        // this branch.
                        DeviceSettings.getInstance(activity).loadNavigationGwWalkthrough();
                        Log.d(logTag, "status = " + DeviceSettings.getInstance(activity).isNavigationGwWalkthrough());
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                });
            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    private JoinPoint.StaticPart staticPart = null;

                    {
                        Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiInfoFragment$11", "android.view.View", "v", "", "void"), 1038);
                    }

                    @Override
                    public void onClick(View v) {
                        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                        AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    }
                });
            }

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                private JoinPoint.StaticPart staticPart = null;

                {
                    Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                    staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.GuestWifiInfoFragment$12", "android.view.MenuItem", "item", "", "boolean"), 1045);
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, item);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    // Opens the edit screen only when no load or apply is in progress. Returning
                    // false reports the click as not consumed.
                    if (!AppState.isFirstRun) {
                        navigator.navigateTo(AppState.FragmentType.GUESTWIFIEDITINGFRAGMENT);
                    }

                    return false;
                }
            });
        }
    }

    // Order: fragment lifecycle
    // onAttach() > onCreate() > onCreateView() > onActivityCreated() > onResume() > onPause() > onDestroyView() > onDestroy() > onDetach()
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // The host type depends on AppState.isConfigured. A configured host must be a
        // PhoneMainActivity, which supplies the data manager, toolbar and drawer; any other host
        // must be a MainActivity and supplies no drawer. Every host must also implement
        // DeviceProfileListener, or the casts throw ClassCastException.
        if (AppState.isConfigured) {
            phoneActivity = (PhoneMainActivity) activity;
            wifiService = phoneActivity.getDataManager();
            toolbar = phoneActivity.getToolbar();
            drawerLayout = phoneActivity.getDrawerLayout();
        } else {
            mainActivity = (MainActivity) activity;
            wifiService = mainActivity.getGatewayManager();
            toolbar = mainActivity.getToolbar();
        }

        navigator = (DeviceProfileListener) activity;
        // Created after wifiService is set, because the helper is given the service.
        wifiInfoHelper = new QueryScheduler(activity, wifiService);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the edit menu item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_wifi_info, container, false);
        // setupToolbar runs before the views are found. The listener set next then replaces its
        // navigation click until onResume calls setupToolbar again.
        setupToolbar();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            private JoinPoint.StaticPart staticPart = null;

            {
                Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiInfoFragment$2", "android.view.View", "v", "", "void"), 185);
            }

            @Override
            public void onClick(View v) {
                JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // All views are found before any listener or task uses them, because the execute call
        // below runs InitLoadTask's onPreExecute at once.
        loadingBar = (ProgressBar) view.findViewById(R.id.guest_wifi_loading_progressbar);
        statusIcon = (ImageView) view.findViewById(R.id.guest_wifi_icon);
        ssidText = (TextView) view.findViewById(R.id.guest_wifi_wifi_ssid);
        passwordText = (TextView) view.findViewById(R.id.guest_wifi_wifi_password);
        startButton = (Button) view.findViewById(R.id.timer_start);
        stopButton = (Button) view.findViewById(R.id.timer_stop);
        resetButton = (Button) view.findViewById(R.id.timer_reset);
        timerLayout = (LinearLayout) view.findViewById(R.id.guest_wifi_timer_left_linearlayout);
        timerText = (TextView) view.findViewById(R.id.guest_wifi_timer_left);
        onOffText = (TextView) view.findViewById(R.id.guest_wifi_on_off_text);

        startButton.setOnClickListener(new View.OnClickListener() {
            private JoinPoint.StaticPart staticPart = null;

            {
                Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiInfoFragment$3", "android.view.View", "v", "", "void"), 202);
            }

            @Override
            public void onClick(View v) {
                JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                // Ignored while isFirstRun is set, which covers an InitLoadTask run and the time
                // from an apply until its countdown ends.
                if (!AppState.isFirstRun) {
                    // Values 901 and 902 switch guest Wi-Fi on at once, with no timer. Value 903
                    // opens the duration picker instead, and any other value does nothing.
                    if ((AppState.featureInfo.getGuestWiFi() == 901) || (AppState.featureInfo.getGuestWiFi() == 902)) {  // WIFI ON
                        // Cleared so that the next load takes the layouts for a missing
                        // isDeviceFound.
                        AppState.isDeviceFound = false;
                        wifiService.getWifiManager().addGuestWiFiEnable(true);
                        wifiService.sendData();
                        // The on layout is shown straight away, without waiting for a reply from
                        // the device.
                        statusIcon.setImageResource(R.drawable.guest_wifi_on);
                        statusIcon.setVisibility(View.VISIBLE);
                        onOffText.setVisibility(View.VISIBLE);
                        timerLayout.setVisibility(View.GONE);
                        startButton.setVisibility(View.GONE);
                        stopButton.setVisibility(View.VISIBLE);
                        resetButton.setVisibility(View.GONE);

                        // countdown 30 seconds dialog
                        try {
                            dialogBuilder = new AlertDialog.Builder(activity);
                            dialogBuilder.setCancelable(false);

                            LayoutInflater inflater = activity.getLayoutInflater();
                            View dialogView = inflater.inflate(R.layout.alertdialog_guest_wifi_setting, null);
                            TextView descriptionText = (TextView) dialogView.findViewById(R.id.description);

                            // Unlike the apply dialog, this one sets the 30-second reminder text.
                            descriptionText.setText(activity.getResources().getString(R.string.guest_wifi_reminder_30s));
                            // Assigned before message 2 is sent, because every countdown tick
                            // writes into it.
                            countdownText = (TextView) dialogView.findViewById(R.id.countdown_loading_text);

                            Message msg = new Message();
                            msg.what = 2;
                            handler.sendMessage(msg);

                            dialogBuilder.setView(dialogView);

                            dialog = dialogBuilder.create();
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (AppState.featureInfo.getGuestWiFi() == 903) {        // set timer
                        showTimerPicker();
                    }
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            private JoinPoint.StaticPart staticPart = null;

            {
                Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiInfoFragment$4", "android.view.View", "v", "", "void"), 260);
            }

            @Override
            public void onClick(View v) {
                JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                if (!AppState.isFirstRun) {
                    // Sends enable false for any feature value and shows the off layout with
                    // start. It then opens the same 30-second dialog as start.
                    AppState.isDeviceFound = false;
                    wifiService.getWifiManager().addGuestWiFiEnable(false);
                    wifiService.sendData();
                    statusIcon.setImageResource(R.drawable.guest_wifi_off);
                    statusIcon.setVisibility(View.VISIBLE);
                    onOffText.setVisibility(View.VISIBLE);
                    timerLayout.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    resetButton.setVisibility(View.GONE);

                    // countdown 30 seconds dialog
                    try {
                        dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setCancelable(false);

                        LayoutInflater inflater = activity.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.alertdialog_guest_wifi_setting, null);
                        TextView descriptionText = (TextView) dialogView.findViewById(R.id.description);

                        descriptionText.setText(activity.getResources().getString(R.string.guest_wifi_reminder_30s));
                        countdownText = (TextView) dialogView.findViewById(R.id.countdown_loading_text);

                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);

                        dialogBuilder.setView(dialogView);

                        dialog = dialogBuilder.create();
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            private JoinPoint.StaticPart staticPart = null;

            {
                Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiInfoFragment$5", "android.view.View", "v", "", "void"), 315);
            }

            @Override
            public void onClick(View v) {
                JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                if (!AppState.isFirstRun) {
                    // Reset only reopens the duration picker. The new timer is sent by
                    // ApplyTimerTask once Start is pressed in the picker.
                    showTimerPicker();
                }
            }
        });

        // Found before initTask runs, because the task's onPreExecute disables it.
        qrCodeLayout = (LinearLayout) view.findViewById(R.id.guest_wifi_wifi_qrcode_linearlayout);
        qrCodeLayout.setOnClickListener(new View.OnClickListener() {
            private JoinPoint.StaticPart staticPart = null;

            {
                Factory factory = new Factory("GuestWifiInfoFragment.java", getClass());
                staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.GuestWifiInfoFragment$6", "android.view.View", "v", "", "void"), 325);
            }

            @Override
            public void onClick(View v) {
                JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                // Configured hosts open the QR fragment and others the QR dialog fragment. This
                // listener does not check isFirstRun; it depends on the layout being disabled
                // while a load or apply is running.
                if (AppState.isConfigured) {
                    navigator.navigateTo(AppState.FragmentType.GUESTWIFIQRCODEFRAGMENT);
                } else {
                    navigator.navigateTo(AppState.FragmentType.GUESTWIFIQRCODEDIALOGFRAGMENT);
                }
            }
        });

        // Every view creation starts a fresh load, and onPause cancels it with interruption.
        initTask = new InitLoadTask();
        initTask.execute(new String[0]);

        return view;
    }

    @Override
    public void onDestroy() {
        // Only the countdown is cancelled here; the minute timer, the load task and the dialog are
        // dealt with in onPause.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        JoinPoint factory = Factory.makeJP(joinPointPause, this, this);
        AspectTracer.getInstance().logCall(factory);
        super.onPause();
        // Stops the helper that onResume started.
        wifiInfoHelper.stop();

        // Of the timers, only the one held in the timer field is cancelled here (countDownTimer
        // is cancelled at destroy). initTask is cancelled with interruption, and an open dialog is
        // dismissed so it does not stay on screen after the pause.
        if (timer != null) {
            timer.cancel();
        }

        if (initTask != null) {
            initTask.cancel(true);
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        JoinPoint factory = Factory.makeJP(joinPointResume, this, this);
        AspectTracer.getInstance().logCall(factory);
        super.onResume();
        // Reinstalls the toolbar listeners on every resume, replacing the drawer-opening
        // navigation click set in onCreateView.
        setupToolbar();
        wifiInfoHelper.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void goBack() {
        // Passes the back-pressed descriptor to AspectTracer, then returns to the home network
        // screen.
        JoinPoint factory = Factory.makeJP(joinPointBackPressed, GuestWifiInfoFragment.this, GuestWifiInfoFragment.this);
        AspectTracer.getInstance().logCall(factory);
        navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }

    /**
     * Static descriptors that initJoinPoints fills from the static block below; they are null
     * until the class is initialized.
     */
    private static JoinPoint.StaticPart joinPointResume = null;
    private static JoinPoint.StaticPart joinPointPause = null;
    private static JoinPoint.StaticPart joinPointBackPressed = null;

    static {
        GuestWifiInfoFragment.initJoinPoints();
    }
}
