/*
 * Shows a dialog with a QR code that lets a phone join one of the gateway's Wi-Fi bands. Each load
 * runs a WifiConfigLoadTask. In the background it reads the radio profile and the chosen band's
 * SSID, password and security into the fragment's fields, then renders the QR bitmap through
 * generateQrCode. Back on the UI thread it shows or hides the 2.4 GHz and 5 GHz tabs by radio
 * status and displays the bitmap. While a load runs the dialog cannot be cancelled and
 * AppState.isFirstRun is true. Tab clicks set tabIndex and start a new task, while network loss
 * and the channel and duration callbacks cancel the running task and dismiss the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvetor.android.jni.model.WiFiRadioProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.utils.ConnectivityMonitor;

public class PowerLineApWifiQrDialogFragment extends BaseDialogFragment implements ChannelListener, DurationListener, ConnectivityMonitor.NetworkListener {
    public static final String TAG = PowerLineApWifiQrDialogFragment.class.getSimpleName();

    private Activity activity;
    private View tab24gLine;
    private View tab5gLine;
    private int tabIndex;
    private TextView title24g;
    private TextView title5g;
    private ImageButton leftIcon;
    private TextView titleView;
    private LinearLayout tab24gLayout;
    private LinearLayout tab5gLayout;
    private LinearLayout tabLayout;
    private ProgressBar progressBar;

    private MainActivity mainActivity;
    private DeviceProfileListener fragmentSwitcher;
    private ControllerRegistry configProvider;
    private ConnectivityMonitor connectivityMonitor;
    private QueryScheduler speedTestHelper;
    private ImageView qrImageView;
    /**
     * Edge length in pixels of both the encoded matrix and the bitmap; the pixel loop in
     * generateQrCode reads the matrix over exactly this range.
     */
    private int qrSize = 150;
    private Bitmap qrBitmap;
    private String ssid24g;
    private String password24g;
    private String security24g;
    private String ssid5g;
    private String password5g;
    private String security5g;
    private WifiConfigLoadTask wifiLoadTask;
    /**
     * Band the bitmap is built for, copied from the task so generateQrCode knows which set of
     * fields to encode: 0 is 2.4 GHz, 1 is 5 GHz.
     */
    private int qrBand;

    /**
     * Loads the Wi-Fi configuration of the selected band and builds its QR code in the background.
     */
    class WifiConfigLoadTask extends AsyncTask<String, Integer, Boolean> {

        private WiFiRadioProfile wifiProfile;
        /**
         * Captured when the task is constructed, so a caller must set tabIndex before creating the
         * task, as the tab click handlers do.
         */
        private int band = tabIndex;

        @Override
        protected Boolean doInBackground(String... params) {
			wifiProfile = configProvider.getProfileManager().getWiFiRadioProfile2();
            // When the 2.4 GHz status is 0 and the 5 GHz status is 1, the 5 GHz band is loaded
            // whatever tab was asked for; e.g. tabIndex 0 with statuses 0 and 1 gives band 1.
            if(wifiProfile.get_24gStatus() == 0 && wifiProfile.get_5gStatus() == 1) {
                band = 1;
            }
            // Band 0 reads radio 1 (2.4 GHz) and band 1 reads radio 2 (5 GHz). Only that band is
            // refreshed; the other band's fields keep their last values.
            switch(band) {
                case 0:
                    ssid24g = configProvider.getNetworkManager().getWiFiSsidByBand(1);
                    password24g = configProvider.getNetworkManager().getWiFiPasswordByBand2(1);
                    security24g = configProvider.getNetworkManager().getWiFiSecurityByBand2(1);
                    break;
                case 1:
                    ssid5g = configProvider.getNetworkManager().getWiFiSsidByBand(2);
                    password5g = configProvider.getNetworkManager().getWiFiPasswordByBand2(2);
                    security5g = configProvider.getNetworkManager().getWiFiSecurityByBand2(2);
                    break;
            }

            // Both fields are written on the worker thread; the bitmap is read in onPostExecute,
            // which runs after doInBackground has returned.
            qrBand = band;
            generateQrCode();

            // The result is always true and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            switch(band) {
                case 0:
                    Log.d(TAG, "initWifiSSID=" + ssid24g);
                    // Only whether a password exists is logged, never its text.
                    Log.d(TAG, "initWifiPassword=" + (password24g == null ? null : "****"));
                    Log.d(TAG, "initWifiSecurity=" + security24g);
                    break;
                case 1:
                    Log.d(TAG, "init5gWifiSSID=" + ssid5g);
                    Log.d(TAG, "init5gWifiPassword=" + (password5g == null ? null : "****"));
                    Log.d(TAG, "init5gWifiSecurity=" + security5g);
                    break;
            }

            // Visible tabs follow radio status: only 5 GHz on shows just the 5 GHz tab, only 2.4
            // GHz on shows just that tab, both on shows both; the single-tab cases also hide both
            // underlines, and any other status pair leaves the tabs as they were.
            if(wifiProfile.get_24gStatus() == 0 && wifiProfile.get_5gStatus() == 1) {
                tab24gLayout.setVisibility(View.GONE);
                tab5gLayout.setVisibility(View.VISIBLE);
                tab24gLine.setVisibility(View.GONE);
                tab5gLine.setVisibility(View.GONE);
            } else if(wifiProfile.get_24gStatus() == 1 && wifiProfile.get_5gStatus() == 0) {
                tab24gLayout.setVisibility(View.VISIBLE);
                tab5gLayout.setVisibility(View.GONE);
                tab24gLine.setVisibility(View.GONE);
                tab5gLine.setVisibility(View.GONE);
            } else if(wifiProfile.get_24gStatus() == 1 && wifiProfile.get_5gStatus() == 1) {
                tab24gLayout.setVisibility(View.VISIBLE);
                tab5gLayout.setVisibility(View.VISIBLE);
            }

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    qrImageView.setImageBitmap(qrBitmap);
                }
            });

            progressBar.setVisibility(View.GONE);

            // Ends the loading state begun in onPreExecute and lets the dialog be cancelled again.
            AppState.isFirstRun = false;
            getDialog().setCancelable(true);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask runs this instead of onPostExecute for a cancelled task, so the flag has
            // to be reset here as well.
            AppState.isFirstRun = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground: blocks dismissal by back or outside
            // touch, shows the spinner and clears the old image so the previous band's code is not
            // shown while the new one loads.
            AppState.isFirstRun = true;
            getDialog().setCancelable(false);
            progressBar.setVisibility(View.VISIBLE);
            qrImageView.setImageBitmap(null);
        }
    }

    // Backslash-escapes the characters that the WIFI: payload uses as delimiters.
    private static String escapeQr(String value) {
        if(value == null) {
            return null;
        }
        // Backslash is replaced first so the backslashes added for the other characters are not
        // doubled again; e.g. a;b becomes a\;b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace(":", "\\:").replace("\"", "\\\"");
    }

    // Builds a Wi-Fi QR payload (WIFI:T:<auth>;S:<ssid>;P:<password>;;) for the selected band
    private void generateQrCode() {
        String prefix = "";
        String content = "";
        BitMatrix matrix = null;

        // The security text picks the T: field: "none" or empty means an open network with no P:
        // part, the two WEP values give WEP, and any other value is encoded as WPA; e.g. SSID
        // Home;1, password pw and a non-WEP security value give WIFI:T:WPA;S:Home\;1;P:pw;;.
        switch (qrBand) {
            case 0:
                if(security24g.equals("none") || security24g.equals("")) {
                    prefix = "WIFI:T:nopass;S:" + escapeQr(ssid24g) + ";;";
                } else {
                    if(security24g.equals("WEP128Bits") || security24g.equals("WEP64Bits")) {
                        prefix = "WIFI:T:WEP;S:" + escapeQr(ssid24g) + ";P:" + escapeQr(password24g) + ";;";
                    } else {
                        prefix = "WIFI:T:WPA;S:" + escapeQr(ssid24g) + ";P:" + escapeQr(password24g) + ";;";
                    }
                }
                break;
            case 1:
                if(security5g.equals("none") || security5g.equals("")) {
                    prefix = "WIFI:T:nopass;S:" + escapeQr(ssid5g) + ";;";
                } else {
                    if(security5g.equals("WEP128Bits") || security5g.equals("WEP64Bits")) {
                        prefix = "WIFI:T:WEP;S:" + escapeQr(ssid5g) + ";P:" + escapeQr(password5g) + ";;";
                    } else {
                        prefix = "WIFI:T:WPA;S:" + escapeQr(ssid5g) + ";P:" + escapeQr(password5g) + ";;";
                    }
                }
                break;
        }

        content = prefix;

        QRCodeWriter writer = new QRCodeWriter();
        try {
            // The matrix is requested at qrSize by qrSize so the loop below can read it cell for
            // cell.
            matrix = writer.encode(content, BarcodeFormat.QR_CODE, qrSize, qrSize);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Each matrix cell becomes one pixel, set cells black and clear cells white; BitMatrix.get
        // and setPixel both take x then y, so i is the column and j the row.
        qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
        for(int i = 0; i < qrSize; i++){//width
            for(int j = 0; j < qrSize; j++){//height
                qrBitmap.setPixel(i, j, matrix.get(i, j)?Color.BLACK:Color.WHITE);
            }
        }
    }

    // Inflates the dialog and wires the band tabs
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_fragment_pla_ap_wifi_qrcode, container, false);

        titleView = (TextView) view.findViewById(R.id.gateway_wifi_qrcode_title);
        leftIcon = (ImageButton) view.findViewById(R.id.gateway_wifi_qrcode_left_icon);
        // The left icon dismisses the dialog when one is attached.
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.gateway_wifi_qrcode_loading_progressbar);
        // Hidden until a load starts; onPreExecute shows it and onPostExecute hides it again.
        progressBar.setVisibility(View.GONE);

        tabLayout = (LinearLayout) view.findViewById(R.id.gateway_wifi_qrcode_tab_linearlayout);
        tab24gLayout = (LinearLayout) view.findViewById(R.id.gateway_wifi_qrcode_24g_tab);
        title24g = (TextView) view.findViewById(R.id.gateway_wifi_qrcode_24g_tab_title);
        tab24gLine = view.findViewById(R.id.gateway_wifi_qrcode_24g_tab_line);
        tab5gLayout = (LinearLayout) view.findViewById(R.id.gateway_wifi_qrcode_5g_tab);
        title5g = (TextView) view.findViewById(R.id.gateway_wifi_qrcode_5g_tab_title);
        tab5gLine = view.findViewById(R.id.gateway_wifi_qrcode_5g_tab_line);

        qrImageView = (ImageView) view.findViewById(R.id.gateway_wifi_qrcode_image);

        // The dialog opens on 2.4 GHz unless only the 5 GHz radio is on, and starts loading at once.
        tabIndex = 0;

        qrImageView = (ImageView) view.findViewById(R.id.gateway_wifi_qrcode_image);

        // Started here, so by onStart wifiLoadTask is already running or finished when its status
        // is checked.
        wifiLoadTask = new WifiConfigLoadTask();
        wifiLoadTask.execute();

        // With both tabs visible, highlights the 2.4 GHz title and underline, dims 5 GHz and loads
        // band 0; with only one tab visible, the click reloads whichever band that tab stands for.
        tab24gLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tab24gLayout.getVisibility() == View.VISIBLE && tab5gLayout.getVisibility() == View.VISIBLE) {
                    title24g.setText(activity.getResources().getString(R.string.pla_ap_information_24g_wifi));
                    title24g.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                    tab24gLine.setVisibility(View.VISIBLE);
                    title5g.setText(activity.getResources().getString(R.string.pla_ap_information_5g_wifi));
                    title5g.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                    tab5gLine.setVisibility(View.GONE);
                    tabIndex = 0;

                    wifiLoadTask = new WifiConfigLoadTask();
                    wifiLoadTask.execute();
                } else if(tab24gLayout.getVisibility() == View.VISIBLE && tab5gLayout.getVisibility() == View.GONE) {
                    tabIndex = 0;

                    wifiLoadTask = new WifiConfigLoadTask();
                    wifiLoadTask.execute();
                } else if(tab24gLayout.getVisibility() == View.GONE && tab5gLayout.getVisibility() == View.VISIBLE) {
                    tabIndex = 1;

                    wifiLoadTask = new WifiConfigLoadTask();
                    wifiLoadTask.execute();
                }
            }
        });
        // Mirror of the 2.4 GHz handler: with both tabs visible it highlights 5 GHz and loads band
        // 1; with one tab visible it reloads that tab's band.
        tab5gLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tab24gLayout.getVisibility() == View.VISIBLE && tab5gLayout.getVisibility() == View.VISIBLE) {
                    title24g.setText(activity.getResources().getString(R.string.pla_ap_information_24g_wifi));
                    title24g.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                    tab24gLine.setVisibility(View.GONE);
                    title5g.setText(activity.getResources().getString(R.string.pla_ap_information_5g_wifi));
                    title5g.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                    tab5gLine.setVisibility(View.VISIBLE);
                    tabIndex = 1;

                    wifiLoadTask = new WifiConfigLoadTask();
                    wifiLoadTask.execute();
                } else if(tab24gLayout.getVisibility() == View.VISIBLE && tab5gLayout.getVisibility() == View.GONE) {
                    tabIndex = 0;

                    wifiLoadTask = new WifiConfigLoadTask();
                    wifiLoadTask.execute();
                } else if(tab24gLayout.getVisibility() == View.GONE && tab5gLayout.getVisibility() == View.VISIBLE) {
                    tabIndex = 1;

                    wifiLoadTask = new WifiConfigLoadTask();
                    wifiLoadTask.execute();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // The host must be a MainActivity that also implements DeviceProfileListener, otherwise
        // these casts throw ClassCastException.
        mainActivity = (MainActivity) activity;
        configProvider = mainActivity.getGatewayManager();
        fragmentSwitcher = (DeviceProfileListener) activity;
        // Both observer registrations made here are removed in onDetach.
        mainActivity.getWalkthroughHelper().addObserver(this);
        mainActivity.getErrorHandler().addObserver(this);

        // Created here, registered in onStart() and unregistered in onStop().
        connectivityMonitor = new ConnectivityMonitor(mainActivity, this);
        // Started in onResume and stopped in onPause.
        speedTestHelper = new QueryScheduler(activity, configProvider);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity.getWalkthroughHelper().removeObserver(this);
        mainActivity.getErrorHandler().removeObserver(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConnected(NetworkInfo networkInfo) {
    }

    @Override
    public void onNetworkChanged() {
        Log.d(TAG, "Network is not Available");
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the UI is not
        // updated after the dialog is dismissed.
        if(wifiLoadTask != null) {
            wifiLoadTask.cancel(true);
        }
        if(getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onChannelChanged(int errCode) {
        // Same teardown as onNetworkChanged; the error code is only logged.
        Log.d(TAG, "receive password changed error code " + errCode);
        if(wifiLoadTask != null) {
            wifiLoadTask.cancel(true);
        }
        if(getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onDurationChanged(int errCode) {
        Log.d(TAG, "receive socket changed error code " + errCode);
        if(wifiLoadTask != null) {
            wifiLoadTask.cancel(true);
        }
        if(getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    // Starts watching connectivity and sizes the dialog
    @Override
    public void onStart() {
        super.onStart();

        connectivityMonitor.register();

        Dialog dialog = getDialog();
        // Not cancellable while a load is running; the task turns this back on.
        dialog.setCancelable(wifiLoadTask == null || wifiLoadTask.getStatus() == AsyncTask.Status.FINISHED);
        // Wraps the content width and fills the screen height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    // Stops watching connectivity
    @Override
    public void onStop() {
        super.onStop();

        // Paired with register in onStart, so the monitor is only active while the dialog is
        // started.
        connectivityMonitor.unregister();
    }

    // onResume
    @Override
    public void onResume() {
        super.onResume();
        // speedTestHelper runs only between onResume and onPause.
        speedTestHelper.start();
    }

    // onPause
    @Override
    public void onPause() {
        super.onPause();
        speedTestHelper.stop();
    }

}
