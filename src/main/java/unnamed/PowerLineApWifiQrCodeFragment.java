/*
 * Builds a Wi-Fi join QR code for one of two radio bands and shows it under a pair of tabs.
 * onAttach takes the device manager and toolbar from one of two host activity types, and
 * onCreateView starts a WifiQrTask for band 0 and makes each tab start a new task. Each task reads
 * the radio profile and that band's SSID, password and security on a worker thread into shared
 * fields. It then calls generateQrCode, which turns those fields into qrBitmap, and onPostExecute
 * sets the tab visibility and shows the bitmap. onResume and onPause start and stop the
 * QueryScheduler built in onAttach.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

/**
 * The host activity must implement DeviceProfileListener and be a PhoneMainActivity when
 * AppState.isConfigured is true or a MainActivity otherwise, because onAttach casts it to those
 * types.
 */
public class PowerLineApWifiQrCodeFragment extends Fragment {

    /**
     * Side length in pixels of both the encoded matrix and the bitmap, so 150 means 150 × 150 =
     * 22,500 setPixel calls per code.
     */
    private int qrSize = 150;
    /**
     * Band that the next WifiQrTask starts from: 0 selects the 2.4 GHz fields and 1 the 5 GHz
     * fields.
     */
    private int wifiBand;
    // Band of the task whose doInBackground is running; generateQrCode reads this.
    private int qrBand;

    /**
     * A task writes only the fields of the band it handles, so the other band's fields keep the
     * values from the last task for that band, or null before any.
     */
    private String ssid24g;
    private String password24g;
    private String security24g;
    private String ssid5g;
    private String password5g;
    private String security5g;

    private LinearLayout tabLayout, tab24g, tab5g;
    private ImageView qrCodeImage;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private TextView title24g, title5g;
    private View line24g, line5g;
    private DrawerLayout drawerLayout;

    private Activity activity;
    private QueryScheduler wifiHelper;
    private ControllerRegistry deviceManager;
    private DeviceProfileListener fragmentSwitcher;
    private MainActivity mainActivity;
    private PhoneMainActivity phoneActivity;

    /**
     * Replaced by every generateQrCode call; onPostExecute shows whatever bitmap is current when
     * it runs.
     */
    private Bitmap qrBitmap;
    private WifiQrTask wifiTask;
    /**
     * Written in doInBackground and read again in onPostExecute to decide which tabs to show.
     */
    private WiFiRadioProfile radioProfile;

    public static final String TAG = PowerLineApWifiQrCodeFragment.class.getSimpleName();

    public PowerLineApWifiQrCodeFragment() {
    }

    /**
     * Builds a payload in the Wi-Fi QR format (T = auth type, S = SSID, P = password, ended by
     * ";;"). Only "none" and "" count as open, and the two WEP names give WEP; any other value is
     * labelled WPA. For example, security "WPA2", SSID "Home" and password "a;b" give
     * WIFI:T:WPA;S:Home;P:a\;b;;.
     */
    private void generateQrCode() {
        String qrCodeContent = "";
        switch (qrBand) {
            case 0:
                if (!security24g.equals("none") && !security24g.equals("")) {
                    if (security24g.equals("WEP128Bits") || security24g.equals("WEP64Bits")) {
                        qrCodeContent = "WIFI:T:WEP;S:" + escapeQr(ssid24g) + ";P:" + escapeQr(password24g) + ";;";
                    } else {
                        //Other security cases as WPA
                        qrCodeContent = "WIFI:T:WPA;S:" + escapeQr(ssid24g) + ";P:" + escapeQr(password24g) + ";;";
                    }
                } else {
                    // An open network carries no P field, so the stored password is ignored.
                    qrCodeContent = "WIFI:T:nopass;S:" + escapeQr(ssid24g) + ";;";
                }
                break;
            case 1:
                if (!security5g.equals("none") && !security5g.equals("")) {
                    if (security5g.equals("WEP128Bits") || security5g.equals("WEP64Bits")) {
                        qrCodeContent = "WIFI:T:WEP;S:" + escapeQr(ssid5g) + ";P:" + escapeQr(password5g) + ";;";
                    } else {
                        //Other security cases as WPA
                        qrCodeContent = "WIFI:T:WPA;S:" + escapeQr(ssid5g) + ";P:" + escapeQr(password5g) + ";;";
                    }
                } else {
                    qrCodeContent = "WIFI:T:nopass;S:" + escapeQr(ssid5g) + ";;";
                }
                break;
        }

        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrixResult = null;
        try {
            // The matrix is requested at qrSize by qrSize so that each cell maps to exactly one
            // bitmap pixel in the loop below.
            bitMatrixResult = writer.encode(qrCodeContent, BarcodeFormat.QR_CODE, qrSize, qrSize);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        qrBitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);

        for (int i = 0; i < qrSize; ++i) {
            for (int j = 0; j < qrSize; ++j) {
                // Both setPixel and BitMatrix.get take x before y, so the image keeps the matrix
                // orientation: set cells become black and all others white.
                qrBitmap.setPixel(i, j, bitMatrixResult.get(i, j) ? Color.BLACK : Color.WHITE);
            }
        }
    }

    /**
     * Puts a backslash before every backslash, semicolon, comma, colon and double quote, because
     * these characters delimit fields in the payload. For example, "a;b:c" becomes "a\;b\:c". A
     * null value is returned unchanged.
     */
    private static String escapeQr(String value) {
        return value == null ? null : value.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    /**
     * Both branches install the same listener, which goes to the access point info screen. They
     * differ only in the icon: a back arrow when configured and a transparent icon otherwise. If
     * no toolbar was obtained, nothing is done.
     */
    private void setupNavigation() {
        if (toolbar != null) {

            if (AppState.isConfigured) {
                toolbar.setNavigationIcon(R.drawable.icon_back);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragmentSwitcher.navigateTo(AppState.FragmentType.PLAAPINFOFRAGMENT);
                    }
                });
            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragmentSwitcher.navigateTo(AppState.FragmentType.PLAAPINFOFRAGMENT);
                    }
                });
            }
        }
    }

    @MethodLog
    @Override
    public void onResume() {
        super.onResume();

        setupNavigation();
        // Paired with stop in onPause, so the scheduler runs only while the fragment is resumed.
        wifiHelper.start();
    }

    @MethodLog
    @Override
    public void onPause() {
        super.onPause();
        wifiHelper.stop();
    }

    @MethodLog
    public void onBackPressed() {
        // android.app.Fragment has no back-press callback, so this runs only when the host
        // activity calls it.
        fragmentSwitcher.navigateTo(AppState.FragmentType.PLAAPINFOFRAGMENT);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for resource lookups and runOnUiThread in the tab listeners and the task.
        this.activity = activity;

        // The same flag decides the host type in setupNavigation. A host of the other type fails
        // here with a ClassCastException.
        if (AppState.isConfigured) {
            phoneActivity = (PhoneMainActivity) activity;
            deviceManager = phoneActivity.getDataManager();
            toolbar = phoneActivity.getToolbar();
            // The drawer is taken only in this branch; in the other branch it stays null.
            drawerLayout = phoneActivity.getDrawerLayout();
        } else {
            mainActivity = (MainActivity) activity;
            deviceManager = mainActivity.getGatewayManager();
            toolbar = mainActivity.getToolbar();
        }

        fragmentSwitcher = (DeviceProfileListener) activity;
        // Created here so that it exists before onResume calls start.
        wifiHelper = new QueryScheduler(activity, deviceManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pla_ap_wifi_qrcode, container, false);

        setupNavigation();
        // This replaces the listener that setupNavigation just set, so the navigation button opens
        // the drawer until onResume calls setupNavigation again.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.gateway_wifi_qrcode_loading_progressbar);
        // Stays hidden until a task's onPreExecute shows it.
        progressBar.setVisibility(View.GONE);
        tabLayout = (LinearLayout) rootView.findViewById(R.id.gateway_wifi_qrcode_tab_linearlayout);
        tab24g = (LinearLayout) rootView.findViewById(R.id.gateway_wifi_qrcode_24g_tab);
        title24g = (TextView) rootView.findViewById(R.id.gateway_wifi_qrcode_24g_tab_title);
        line24g = rootView.findViewById(R.id.gateway_wifi_qrcode_24g_tab_line);
        tab5g = (LinearLayout) rootView.findViewById(R.id.gateway_wifi_qrcode_5g_tab);
        title5g = (TextView) rootView.findViewById(R.id.gateway_wifi_qrcode_5g_tab_title);
        line5g = rootView.findViewById(R.id.gateway_wifi_qrcode_5g_tab_line);
        qrCodeImage = (ImageView) rootView.findViewById(R.id.gateway_wifi_qrcode_image);

        // The first code shown is for 2.4 GHz unless only the 5 GHz radio is on.
        wifiBand = 0;

        wifiTask = new WifiQrTask();
        // This first task also decides, in onPostExecute, which tabs are visible.
        wifiTask.execute();

        tab24g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab visibility set by the last task picks the case. With both tabs shown,
                // this tab's title is highlighted, its underline is shown and band 0 is loaded.
                // With only one tab shown, that tab's band is reloaded. Any other combination does
                // nothing.
                if (tab24g.getVisibility() == View.VISIBLE && tab5g.getVisibility() == View.VISIBLE) {
                    title24g.setText(activity.getResources().getString(R.string.pla_ap_information_24g_wifi));
                    title24g.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                    line24g.setVisibility(View.VISIBLE);
                    title5g.setText(activity.getResources().getString(R.string.pla_ap_information_5g_wifi));
                    title5g.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                    line5g.setVisibility(View.GONE);

                    // The task takes wifiBand when it is created, so it is set before the task
                    // is constructed.
                    wifiBand = 0;
                    wifiTask = new WifiQrTask();
                    wifiTask.execute();
                } else if (tab24g.getVisibility() == View.VISIBLE && tab5g.getVisibility() == View.GONE) {
                    wifiBand = 0;
                    wifiTask = new WifiQrTask();
                    wifiTask.execute();
                } else if (tab24g.getVisibility() == View.GONE && tab5g.getVisibility() == View.VISIBLE) {
                    wifiBand = 1;
                    wifiTask = new WifiQrTask();
                    wifiTask.execute();
                }
            }
        });

        tab5g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the 2.4 GHz listener: with both tabs shown, the 5 GHz title is
                // highlighted and band 1 is loaded; otherwise the visible tab's band is reloaded.
                if (tab24g.getVisibility() == View.VISIBLE && tab5g.getVisibility() == View.VISIBLE) {
                    title24g.setText(activity.getResources().getString(R.string.pla_ap_information_24g_wifi));
                    title24g.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                    line24g.setVisibility(View.GONE);
                    title5g.setText(activity.getResources().getString(R.string.pla_ap_information_5g_wifi));
                    title5g.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                    line5g.setVisibility(View.VISIBLE);

                    wifiBand = 1;
                    wifiTask = new WifiQrTask();
                    wifiTask.execute();
                } else if (tab24g.getVisibility() == View.VISIBLE && tab5g.getVisibility() == View.GONE) {
                    wifiBand = 0;
                    wifiTask = new WifiQrTask();
                    wifiTask.execute();
                } else if (tab24g.getVisibility() == View.GONE && tab5g.getVisibility() == View.VISIBLE) {
                    wifiBand = 1;
                    wifiTask = new WifiQrTask();
                    wifiTask.execute();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The String parameters are never read. onPreExecute and onPostExecute run on the UI thread
     * and doInBackground on a worker thread.
     */
    class WifiQrTask extends AsyncTask<String, String, Boolean> {

        /**
         * Copied when the task is constructed, so later changes to wifiBand do not affect a task
         * that already exists.
         */
        private int band = wifiBand;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is true from this point until onPostExecute clears it.
            AppState.isFirstRun = true;
            progressBar.setVisibility(View.VISIBLE);
            // Clears the previous code so that no stale image shows while loading.
            qrCodeImage.setImageBitmap(null);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            radioProfile = deviceManager.getProfileManager().getWiFiRadioProfile2();
            // When the 2.4 GHz status is 0 and the 5 GHz status is 1, the task switches to band 1
            // whatever band was requested.
            if (radioProfile.get_24gStatus() == 0 && radioProfile.get_5gStatus() == 1) {
                band = 1;
            }
            // Must be set before generateQrCode, which switches on qrBand and not on band.
            qrBand = band;

            switch (band) {
                case 0:
                    // The network manager is asked for band index 1 for 2.4 GHz and index 2 for 5
                    // GHz, unlike the 0 and 1 used for wifiBand.
                    ssid24g = deviceManager.getNetworkManager().getWiFiSsidByBand(1);
                    password24g = deviceManager.getNetworkManager().getWiFiPasswordByBand2(1);
                    security24g = deviceManager.getNetworkManager().getWiFiSecurityByBand2(1);
                    break;
                case 1:
                    ssid5g = deviceManager.getNetworkManager().getWiFiSsidByBand(2);
                    password5g = deviceManager.getNetworkManager().getWiFiPasswordByBand2(2);
                    security5g = deviceManager.getNetworkManager().getWiFiSecurityByBand2(2);
                    break;
            }

            // The matrix is encoded and the bitmap painted here on the worker thread, so the UI
            // thread does not do this work.
            generateQrCode();

            // Always true, and onPostExecute does not read the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            switch (band) {
                case 0:
                    Log.d(TAG, "initWifiSSID=" + ssid24g);
                    // Only a mask is logged in place of the password.
                    Log.d(TAG, "initWifiPassword=***");
                    Log.d(TAG, "initWifiSecurity=" + security24g);
                    break;
                case 1:
                    Log.d(TAG, "init5gWifiSSID=" + ssid5g);
                    Log.d(TAG, "init5gWifiPassword=***");
                    Log.d(TAG, "init5gWifiSecurity=" + security5g);
                    break;
            }

            // With only one radio on, only its tab is shown and both underlines are hidden. With
            // both on, both tabs are shown and the underlines are left as the listeners set them.
            // Any other status pair leaves the tabs unchanged.
            if (radioProfile.get_24gStatus() == 0 && radioProfile.get_5gStatus() == 1) {
                tab24g.setVisibility(View.GONE);
                tab5g.setVisibility(View.VISIBLE);

                line24g.setVisibility(View.GONE);
                line5g.setVisibility(View.GONE);

            } else if (radioProfile.get_24gStatus() == 1 && radioProfile.get_5gStatus() == 0) {
                tab24g.setVisibility(View.VISIBLE);
                tab5g.setVisibility(View.GONE);

                line24g.setVisibility(View.GONE);
                line5g.setVisibility(View.GONE);

            } else if (radioProfile.get_24gStatus() == 1 && radioProfile.get_5gStatus() == 1) {
                tab24g.setVisibility(View.VISIBLE);
                tab5g.setVisibility(View.VISIBLE);
            }


            // onPostExecute already runs on the UI thread, so runOnUiThread runs this at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    qrCodeImage.setImageBitmap(qrBitmap);
                }
            });

            progressBar.setVisibility(View.GONE);
            // Cleared only after the bitmap and tabs are updated.
            AppState.isFirstRun = false;
        }
    }

}
