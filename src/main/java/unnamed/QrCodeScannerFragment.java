/*
 * Scans codes with a ZXing camera view and, when a QR code holds a Wi-Fi network, joins that
 * network in the background before moving to another screen. handleResult classifies the text with
 * qrContentType, parses Wi-Fi payloads with WifiResultParser and starts a WifiConnectTask. Any
 * other code, or a payload that fails to parse, goes straight to NBGINSTALLATIONFRAGMENT with
 * AppState.isAutoSave cleared. The task enables Wi-Fi, builds a WifiConfiguration, reuses or adds
 * a saved network, then polls once a second through publishProgress while onProgressUpdate decides
 * when to stop. onAttach must run before onCreateView, because the toolbar, activity and navigator
 * it stores are used there and in every callback.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.zxing.Result;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.client.result.WifiResultParser;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {
    private static final String TAG = QrCodeScannerFragment.class.getSimpleName();

    private View fragmentView;
    private Activity activity;
    private MenuItem optionsMenuItem;
    private Toolbar toolbar;
    private ControllerRegistry navigationHelper;
    private DrawerLayout drawerLayout;
    private DeviceProfileListener navigator;
    private LinearLayout scannerContainer;
    private ZXingScannerView scannerView;
    /**
     * Set only when onPause stopped an existing camera, so onResume restarts the camera only after
     * a pause and not on the first resume, when onCreateView has already started it.
     */
    private boolean cameraPaused = false;

    enum QrContentType {URL, TEL, BIZCARD, SMS, MMS, WIFI, YOUTUBE, NONE}

    /**
     * Only barcodes whose format name is exactly "QR_CODE" are classified, and every other format
     * gives NONE. The prefix tests are case-sensitive and checked in order: "WIFI:S:Home;;" gives
     * WIFI, "wifi:S:Home;;" gives NONE, and the "http" prefix covers both http and https links.
     */
    private QrContentType qrContentType(String content, String formatType) {
        if (formatType.equals("QR_CODE")) {
            if (content.startsWith("http")) return QrContentType.URL;
            else if (content.startsWith("tel:")) return QrContentType.TEL;
            else if (content.startsWith("BIZCARD")) return QrContentType.BIZCARD;
            else if (content.startsWith("sms:")) return QrContentType.SMS;
            else if (content.startsWith("WIFI")) return QrContentType.WIFI;
            else return QrContentType.NONE;
        }
        return QrContentType.NONE;
    }

    /**
     * handleResult treats a null return from the parser as "not a Wi-Fi code" and falls back to
     * the installation screen.
     */
    private WifiParsedResult parseWifiQr(Result rawResult) {
        WifiResultParser parser = new WifiResultParser();
        WifiParsedResult wifiQrData = parser.parse(rawResult);
        return wifiQrData;
    }

    /**
     * keepWaiting and connected are the only link between the polling loop in doInBackground and
     * the checks in onProgressUpdate, which runs on the UI thread.
     */
    class WifiConnectTask extends AsyncTask<String, Integer, Boolean> {
        private boolean keepWaiting = true;
        private boolean connected = false;
        /**
         * Counts polls; onProgressUpdate ends the wait once it reaches 10.
         */
        private int retryCount = 0;
        private WifiConfiguration wifiConfig;
        private WifiParsedResult qrData;

        WifiConnectTask(WifiParsedResult qrData) {
            this.qrData = qrData;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            Boolean isWiFiEnabled = wifiManager.isWifiEnabled();
            if (isWiFiEnabled) Log.d(TAG, "WiFi is already enabled");
            else {
                Log.d(TAG, "WiFi is disable");
                // Wi-Fi is only requested on here; the code goes on building the configuration
                // without waiting for the radio to come up.
                wifiManager.setWifiEnabled(true);
            }
            Log.d(TAG, "QR CODE password = ******");
            wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects a plain-text SSID wrapped in double quotes, so Home
            // becomes "Home". The same quoted form is compared with saved networks below and with
            // the connected SSID in onProgressUpdate.
            wifiConfig.SSID = "\"" + qrData.getSsid() + "\"";
            String encryption = qrData.getNetworkEncryption();
            // A null, empty or "nopass" encryption gives an open network, "WEP" puts the quoted
            // password in key slot 0, and any other value, such as "WPA", is treated as a
            // pre-shared key.
            if (encryption == null || encryption.isEmpty() || "nopass".equalsIgnoreCase(encryption)) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else if ("WEP".equalsIgnoreCase(encryption)) {
                wifiConfig.wepKeys[0] = "\"" + qrData.getPassword() + "\"";
                wifiConfig.wepTxKeyIndex = 0;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                wifiConfig.preSharedKey = "\"" + qrData.getPassword() + "\"";
            }
            Boolean connectResult = false;

            // When the saved-network list is null, no connection is tried and the task returns
            // false, so onPostExecute opens the installation screen.
            if ( wifiManager.getConfiguredNetworks() != null ) {
                Boolean ssidConfigured = false;
                // Each saved entry whose quoted SSID matches is enabled in turn with the others
                // disabled, so the existing entry is reused instead of adding a duplicate.
                for (WifiConfiguration configedWifi : wifiManager.getConfiguredNetworks()) {
                    String configedSSID = configedWifi.SSID;
                    if ( wifiConfig.SSID.equals(configedSSID) ) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(configedWifi.networkId, true);
                        wifiManager.reconnect();
                        ssidConfigured = true;
                    }
                }
                if ( ssidConfigured == true ) {
                    Log.d(TAG, "exist wifi config");
                    wifiManager.reconnect();
                } else {
                    Log.d(TAG, "new wifi config");
                    // A new network is added, then enabled with all others disabled so the device
                    // switches to it.
                    int netId = wifiManager.addNetwork(wifiConfig);
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(netId, true);
                    wifiManager.reconnect();
                }
                // Poll once a second until onProgressUpdate stops the wait
                while (keepWaiting) {
                    retryCount++;
                    // publishProgress hands the check to onProgressUpdate on the UI thread. The
                    // loop never tests the connection itself, so only onProgressUpdate can end it,
                    // after about ten seconds at most.
                    publishProgress(retryCount);
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // connected is set only when the device reports the scanned SSID, so a timeout
                // returns false.
                if (connected) connectResult = true;
            }

            return connectResult;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            Log.d(TAG, "network info = " + networkInfo.isConnected());
            Log.d(TAG, "network info connecting = " + networkInfo.isConnectedOrConnecting());
            // Trace: on poll 3 the device is on the scanned SSID, so polling stops with connected
            // true. On poll 10 it is still on another network or offline, so polling stops with
            // connected false.
            if (networkInfo.isConnected()) {
                WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();
                if (connectedWifiInfo != null) {
                    // getSSID reports a plain-text SSID in double quotes, the same form built in
                    // doInBackground, so Home is matched as "Home".
                    String connectedSSID = connectedWifiInfo.getSSID().toString();
                    if (connectedSSID.equals(this.wifiConfig.SSID)) {
                        keepWaiting = false;
                        connected = true;
                    } else {
                        // Stop once ten polls have run whether or not the device has connected.
                        if (retryCount >= 10) keepWaiting = false;
                        else keepWaiting = true;
                        connected = false;
                    }
                } else {
                    if (retryCount >= 10) keepWaiting = false;
                    else keepWaiting = true;
                    connected = false;
                }
            } else {
                if (retryCount >= 10) keepWaiting = false;
                else keepWaiting = true;
                connected = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // isFirstRun stays true for the whole connection attempt; onPostExecute clears it
            // after navigating.
            AppState.isFirstRun = true;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            // This parameter is doInBackground's result and hides the field of the same name.
            if (connected) {
                navigator.navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
            } else {
                AppState.isAutoSave = false;
                navigator.navigateTo(AppState.FragmentType.NBGINSTALLATIONFRAGMENT);
            }
            AppState.isFirstRun = false;
        }
    }

    private void setupPlaceholder() {
        /* Nothing */
    }

    @MethodLog
    public void onBackPressed() {

    }

    /**
     * Listener to QR Code reader
     */
    @Override
    public void handleResult(Result result) {
        Log.d(TAG, result.getText());
        Log.d(TAG, result.getBarcodeFormat().toString());
        Log.d(TAG, "QR Code Content Type = " +
                qrContentType(result.getText(), result.getBarcodeFormat().toString()));
        WifiParsedResult wifiData = null;
        // Only a WIFI classification is parsed; a URL, phone or other code leaves wifiData null
        // and takes the else branch.
        if (qrContentType(result.getText(), result.getBarcodeFormat().toString()) == QrContentType.WIFI) wifiData = parseWifiQr(result);
        if (wifiData != null) {
            Log.d(TAG, "WiFi SSID = " + wifiData.getSsid());
            Log.d(TAG, "WiFi PreShareKey = ******");
            Log.d(TAG, "WiFi Encryption = " + wifiData.getNetworkEncryption());
            // An AsyncTask instance runs only once, so each Wi-Fi scan gets a new task.
            WifiConnectTask wifiConnectTask = new WifiConnectTask(wifiData);
            wifiConnectTask.execute();
        } else {
            AppState.isAutoSave = false;
            navigator.navigateTo(AppState.FragmentType.NBGINSTALLATIONFRAGMENT);
        }
    }

    /**
     * The close icon leaves the scanner the same way a non-Wi-Fi scan does: auto-save is cleared
     * and the installation screen opens.
     */
    public void setupToolbarBack() {
        toolbar.setNavigationIcon(R.drawable.icon_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @MethodLog
            @Override
            public void onClick(View v) {
                AppState.isAutoSave = false;
                navigator.navigateTo(AppState.FragmentType.NBGINSTALLATIONFRAGMENT);
            }
        });
    }

    @Override
    public void onAttach(Activity ownerActivity) {
        super.onAttach(ownerActivity);
        this.activity = ownerActivity;
        // AppState.isConfigured chooses which activity's static accessors supply the helper and
        // toolbar. drawerLayout is assigned only in the configured branch. The owner activity must
        // implement DeviceProfileListener, or the cast below throws.
        if (AppState.isConfigured) {
            navigationHelper = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            navigationHelper = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
        this.navigator = (DeviceProfileListener) ownerActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        // Only the first item of menu_transparent is disabled.
        optionsMenuItem = menu.getItem(0);
        if (optionsMenuItem != null) {
            optionsMenuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup fragmentContainer, Bundle savedInstanceState) {
        this.fragmentView = inflater.inflate(R.layout.fragment_qrcode_scanner, fragmentContainer, false);
        setupToolbarBack();
        setupPlaceholder();

        this.scannerContainer = (LinearLayout) fragmentView.findViewById(R.id.qrcode_scanner_view);
        // The camera starts here instead of in onResume, because cameraPaused is still false on
        // the first resume.
        this.scannerView = new ZXingScannerView(activity.getApplicationContext());
        this.scannerContainer.addView(this.scannerView);
        this.scannerView.setResultHandler(this);
        this.scannerView.startCamera();

        return this.fragmentView;
    }

    @MethodLog
    @Override
    public void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
            cameraPaused = true;
        }
    }

    @MethodLog
    @Override
    public void onResume() {
        super.onResume();
        // Requires a view from onCreateView and a prior onPause; the result handler is attached
        // again before the camera restarts.
        if (scannerView != null && cameraPaused) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
            cameraPaused = false;
        }
    }
}
