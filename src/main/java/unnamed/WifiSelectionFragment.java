/*
 * Lets the user pick a Wi-Fi network to join: it checks the connection type, then either starts a
 * scan or shows a guidance dialog, and it lists the results once ScanReceiver gets the scan
 * broadcast and ScanResultsTask fills the list. onAttach must run first, taking the toolbar and
 * listener from the host activity; onCreateView then builds the views and the Wi-Fi manager, and
 * onResume registers the receiver. Tapping a network opens the connection screen, connects to an
 * open network, or asks for a key before ConnectTask saves the network and polls for a connection.
 * AppState.isFirstRun stays raised while either task runs, so refresh presses are ignored.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import java.util.List;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class WifiSelectionFragment extends Fragment
{
  private static final String TAG = WifiSelectionFragment.class.getSimpleName();
  
  /**
   * Host activity, cast in onAttach; every navigation from this screen goes through it.
   */
  private DeviceProfileListener  callback;
  private Activity               activity;
  private View                   rootView;
  
  private Toolbar                toolbar;
  private DrawerLayout           drawerLayout;
  private ControllerRegistry     menuController;
  
  private ProgressBar            loadingBar;
  private ListView               listView;
  private WifiManager            wifiManager;
  /**
   * Latest scan results, written by ScanReceiver and read by ScanResultsTask and by the list
   * adapter.
   */
  private List<ScanResult>       scanResults;
  /**
   * Set by ScanResultsTask only while Wi-Fi is connected, and handed to the list adapter.
   */
  private WifiInfo               connectionInfo;
  
  /**
   * One builder is shared by all dialogs; infoDialog holds whichever guidance dialog was shown
   * last, and its OK button dismisses that one.
   */
  private AlertDialog.Builder    dialogBuilder;
  private AlertDialog            infoDialog;
  private AlertDialog            passwordDialog;
  
  private ScanReceiver           scanReceiver;
  private ScanResultsTask        scanTask;
  private WifiSelectionAdapter.WifiSelectionHolder selectedHolder;
  
  /**
   * Kept so that onPause can cancel a connection attempt that is still running.
   */
  private ConnectTask            connectTask;
  private MenuItem               refreshItem;
  private int                    scanAttempts = 0;
  
  
  /**
   * Message code 1 moves to the connection screen and hides the loading bar; any other code is
   * ignored before the base handler runs.
   */
  private Handler                handler   = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case 1 : callback.navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
                 loadingBar.setVisibility(View.GONE);
                 break;
        default : break;
      }
      super.handleMessage(msg);
    }
  };

  
  /**
   * Builds a dialog that asks for the key of a secured network: OK starts ConnectTask with the
   * WPA2PSK setup and Cancel only closes the dialog. Any exception while building it is printed,
   * and then no dialog shows.
   */
  private void showPresharedKeyDialog(final String ssid)
  {
    try
    {
      dialogBuilder = new AlertDialog.Builder(activity);
      dialogBuilder.setCancelable(true);
      
      final LayoutInflater vi = activity.getLayoutInflater();
      View view = vi.inflate(R.layout.alertdialog_presharekey_input, null);
      
      TextView connectSsidField = (TextView) view.findViewById(R.id.connect_ssid);
      connectSsidField.setText(ssid);
      final EditText presharedKeyEditor = (EditText) view.findViewById(R.id.presharekey_editor);
      presharedKeyEditor.setSingleLine();
      TextView okButton = (TextView) view.findViewById(R.id.ok);
      TextView cancelButton = (TextView) view.findViewById(R.id.cancel);
      
      okButton.setOnClickListener(new View.OnClickListener()
      {
        private JoinPoint.StaticPart onClickJoinPoint;
        
        // Join point passed to the aspect on every click
        {
          // The static part is built once per listener instance and reused for each click.
          Factory factory = new Factory("WiFiSelectionFragment.java", getClass());
          onClickJoinPoint = factory.makeSJP("method-execution",
              factory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.WiFiSelectionFragment$6",
                  "android.view.View", "v", "", "void"), 630);
        }
        
        @Override
        public void onClick(View v)
        {
          // Each click wraps the static part with this listener and the clicked view, so
          // AspectTracer can log the arguments before the handler's own work.
          JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
          AspectTracer.getInstance().logCallWithArgs(joinPoint);
          passwordDialog.dismiss();
          WifiConfiguration wifiConfig = new WifiConfiguration();
          // WifiConfiguration expects the SSID and the passphrase inside double quotes, so both
          // are wrapped; for example, SSID MyNet is stored as "MyNet", quotes included.
          wifiConfig.SSID = String.format("\"%s\"", ssid);
          wifiConfig.preSharedKey = String.format("\"%s\"", presharedKeyEditor.getText().toString());
          // Each OK press replaces connectTask, so onPause cancels only the latest attempt.
          connectTask = new ConnectTask(wifiConfig,  "WPA2PSK");
          connectTask.execute();
        }
      });
      
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
        private JoinPoint.StaticPart onClickJoinPoint;
        
        // Join point passed to the aspect on every click
        {
          Factory factory = new Factory("WiFiSelectionFragment.java", getClass());
          onClickJoinPoint = factory.makeSJP("method-execution",
              factory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.WiFiSelectionFragment$7",
                  "android.view.View", "v", "", "void"), 647);
        }
        
        @Override
        public void onClick(View v)
        {
          JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
          AspectTracer.getInstance().logCallWithArgs(joinPoint);
          // Cancel starts nothing; the network list stays enabled and usable.
          passwordDialog.dismiss();
        }
      });
      
      dialogBuilder.setView(view);
      // Stored in a field so that the OK and Cancel listeners above can dismiss this instance.
      passwordDialog = dialogBuilder.create();
      passwordDialog.show();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Every system service lookup, dialog and receiver registration below goes through this field.
    this.activity = activity;
    
    // Configured setups take the toolbar and drawer from PhoneMainActivity; otherwise MainActivity
    // supplies the toolbar and drawerLayout is never assigned.
    if (AppState.isConfigured)
    {
      menuController  = PhoneMainActivity.getDataManager();
      toolbar         = PhoneMainActivity.getToolbar();
      drawerLayout    = PhoneMainActivity.getDrawerLayout();
    }
    else
    {
      menuController = MainActivity.getGatewayManager();
      toolbar = MainActivity.getToolbar();
    }
    
    // Throws ClassCastException unless the host activity implements DeviceProfileListener.
    callback = (DeviceProfileListener) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Needed so that onCreateOptionsMenu is called and the refresh item appears.
    setHasOptionsMenu(true);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_refresh, menu);
    // The refresh item is taken to be the first entry that menu_refresh adds.
    refreshItem = menu.getItem(0);
    if (refreshItem != null)
    {
      refreshItem.setEnabled(true);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.fragment_wifi_selection, container, false);
    // setupToolbar needs the toolbar from onAttach, and initViews must run before the scan below
    // because it creates wifiManager and scanReceiver.
    setupToolbar();
    initViews();
    Log.d(TAG, "connection type = " + getConnectionType());
    // Type 1 (Wi-Fi connected) scans at once, type 0 (nothing connected) first switches Wi-Fi on,
    // type 2 (listed mobile types) shows a dialog, and type 3 does nothing.
    if (getConnectionType() == 1)
    {
      loadingBar.setVisibility(View.VISIBLE);
      wifiManager.startScan();
    }
    else if (getConnectionType() == 0)
    {
      wifiManager.setWifiEnabled(true);
      loadingBar.setVisibility(View.VISIBLE);
      wifiManager.startScan();
    }
    else if (getConnectionType() == 2)
    {
      // lastError counts dialogs shown, because both dialog methods raise it: at 3 the mobile-data
      // dialog still shows and lifts the count to 4, and from then on the PC instructions appear
      // instead.
      if (AppState.lastError > 3)
      {
        showPcInstructionDialog();
      }
      else
      {
        showMobileDataDialog();
      }
    }
    return rootView;
  }

  @Override
  public void onPause()
  {
    JoinPoint joinPoint = Factory.makeJP(onPauseJoinPoint, this, this);
    AspectTracer.getInstance().logCall(joinPoint);
    super.onPause();
    // cancel(true) interrupts the polling sleep, and onCancelled then restores the list and
    // isFirstRun.
    if (connectTask != null)
    {
      connectTask.cancel(true);
    }
    // onResume registers the receiver again; it may already have unregistered itself.
    try
    {
      activity.getApplicationContext().unregisterReceiver(scanReceiver);
    }
    catch (IllegalArgumentException ex)
    {
      Log.d(TAG, "scan receiver not registered");
    }
  }

  @Override
  public void onResume()
  {
    JoinPoint joinPoint = Factory.makeJP(onResumeJoinPoint, this, this);
    AspectTracer.getInstance().logCall(joinPoint);
    super.onResume();
    // Registered on the application context, so every unregister call must use that same context,
    // as onPause and ScanReceiver do.
    activity.getApplicationContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ));
  }

  /**
   * Same effect as the toolbar's back arrow: clears auto-save and goes to the installation screen.
   */
  public void onBackPressed()
  {
    JoinPoint joinPoint = Factory.makeJP(onBackPressedJoinPoint, this, this);
    AspectTracer.getInstance().logCall(joinPoint);
    AppState.isAutoSave = false;
    callback.navigateTo(AppState.FragmentType.NBGINSTALLATIONFRAGMENT);
  }
  
  /**
   * Must run before any scan or registration, because it creates the receiver and the Wi-Fi
   * manager that onResume and the scan branches use.
   */
  private void initViews()
  {
    loadingBar = (ProgressBar) rootView.findViewById(R.id.loading_progressbar);
    loadingBar.setVisibility(View.GONE);
    listView = (ListView) rootView.findViewById(R.id.wifi_setting_listview);
    scanReceiver = new ScanReceiver();
    wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
  }

  public void setupToolbar()
  {
    toolbar.setNavigationIcon(R.drawable.icon_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      private JoinPoint.StaticPart onClickJoinPoint;
      
      // Join point passed to the aspect on every click
      {
        Factory factory = new Factory("WiFiSelectionFragment.java", getClass());
        onClickJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.WiFiSelectionFragment$2",
                "android.view.View", "v", "", "void"), 187);
      }
      
      @Override
      public void onClick(View v)
      {
        JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
        AspectTracer.getInstance().logCallWithArgs(joinPoint);
        // Auto-save is cleared before leaving, as on every path back to the installation screen.
        AppState.isAutoSave = false;
        callback.navigateTo(AppState.FragmentType.NBGINSTALLATIONFRAGMENT);
      }
    });

    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
    {
      private JoinPoint.StaticPart onMenuItemClickJoinPoint;
      
      // Join point passed to the aspect on every menu item click
      {
        Factory factory = new Factory("WiFiSelectionFragment.java", getClass());
        onMenuItemClickJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.bundlefragment.WiFiSelectionFragment$3",
                "android.view.MenuItem", "item", "", "boolean"), 195);
      }
      
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        JoinPoint joinPoint = Factory.makeJP(onMenuItemClickJoinPoint, this, this, item);
        AspectTracer.getInstance().logCallWithArgs(joinPoint);
        // Both tasks raise AppState.isFirstRun while they run, so refresh presses are ignored
        // until they finish.
        if (!AppState.isFirstRun)
        {
          //Reset the listview each time a scan is started
          listView.setAdapter(null);
          // The receiver unregisters itself after a non-empty result, so each refresh registers it
          // again before scanning.
          activity.getApplicationContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
          if (getConnectionType() == 1)
          {
            loadingBar.setVisibility(View.VISIBLE);
            wifiManager.startScan();
          }
          else if (getConnectionType() == 0)
          {
            wifiManager.setWifiEnabled(true);
            loadingBar.setVisibility(View.VISIBLE);
            wifiManager.startScan();
          }
          else if (getConnectionType() == 2)
          {
            if (AppState.lastError > 3)
            {
              showPcInstructionDialog();
            }
            else
            {
              showMobileDataDialog();
            }
          }
        }
        
        // Returning false reports the click as not consumed.
        return false;
      }
    });
  }
  
  /**
   * Maps the active network to a code: 0 when none is connected, 1 for Wi-Fi, 2 for the listed
   * mobile subtypes, and 3 for any other mobile subtype or any other network type. For example, a
   * connected LTE link gives 2 and a connected ethernet network gives 3.
   */
  private int getConnectionType()
  {  
    ConnectivityManager manager  = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo         network  = manager.getActiveNetworkInfo();

    if (network != null && network.isConnected())
    {
      if (network.getType() == ConnectivityManager.TYPE_WIFI)
      {
        return  1;
      }
      else if (network.getType() == ConnectivityManager.TYPE_MOBILE)
      {
        int subType = network.getSubtype();
        
        switch (subType)
        {
          case TelephonyManager.NETWORK_TYPE_1xRTT :
          case TelephonyManager.NETWORK_TYPE_CDMA :
          case TelephonyManager.NETWORK_TYPE_EDGE :
          case TelephonyManager.NETWORK_TYPE_EVDO_0 :
          case TelephonyManager.NETWORK_TYPE_EVDO_A :
          case TelephonyManager.NETWORK_TYPE_GPRS :
          case TelephonyManager.NETWORK_TYPE_HSDPA :
          case TelephonyManager.NETWORK_TYPE_HSPA :
          case TelephonyManager.NETWORK_TYPE_HSUPA :
          case TelephonyManager.NETWORK_TYPE_UMTS :
          case TelephonyManager.NETWORK_TYPE_EHRPD :
          case TelephonyManager.NETWORK_TYPE_EVDO_B :
          case TelephonyManager.NETWORK_TYPE_HSPAP :
          case TelephonyManager.NETWORK_TYPE_IDEN :
          case TelephonyManager.NETWORK_TYPE_LTE :
            return 2;
          default :
            return 3;
        }
      }
      return 3;
    }
    else
    { 
      return 0; 
    }
  }
  
  private void showMobileDataDialog()
  {
    // Raised before the dialog is built, so the count grows even when building fails.
    AppState.lastError ++;
    try
    {
      dialogBuilder = new AlertDialog.Builder(activity);
      dialogBuilder.setCancelable(false);
      
      final LayoutInflater vi = activity.getLayoutInflater();
      View view = vi.inflate(R.layout.alertdialog_lte_connection, null);
      TextView description = (TextView) view.findViewById(R.id.description);
      //Inline airplane mode and WiFi icons in the description
      
      SpannableString ss =  new SpannableString(activity.getString(R.string.prepare_eazy123_turn_off_mobile_data));
      
      Drawable airplaneMode = activity.getResources().getDrawable(R.drawable.airplane_mode);
      airplaneMode.setBounds(0, 0, airplaneMode.getIntrinsicWidth(), airplaneMode.getIntrinsicHeight());
      // The offsets are fixed character positions in the string resource, so each icon replaces
      // whatever single character sits there. A text shorter than 163 characters makes setSpan
      // throw; the catch below prints the exception and no dialog appears.
      ss.setSpan(new ImageSpan(airplaneMode, ImageSpan.ALIGN_BASELINE), 107, 108, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
      
      Drawable wifiMode = activity.getResources().getDrawable(R.drawable.wifi);
      wifiMode.setBounds(0, 0, wifiMode.getIntrinsicWidth(), wifiMode.getIntrinsicHeight());
      ss.setSpan(new ImageSpan(wifiMode, ImageSpan.ALIGN_BASELINE), 162, 163, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
      
      description.setText(ss);
      
      TextView okButton = (TextView) view.findViewById(R.id.ok);
      okButton.setOnClickListener(new View.OnClickListener()
      {
        private JoinPoint.StaticPart onClickJoinPoint;
        
        // Join point passed to the aspect on every click
        {
          Factory factory = new Factory("WiFiSelectionFragment.java", getClass());
          onClickJoinPoint = factory.makeSJP("method-execution",
              factory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.WiFiSelectionFragment$4",
                  "android.view.View", "v", "", "void"), 572);
        }
        
        @Override
        public void onClick(View v)
        {
          JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
          AspectTracer.getInstance().logCallWithArgs(joinPoint);
          infoDialog.dismiss();
          // OK asks the host to show this screen type again.
          callback.navigateTo(AppState.FragmentType.WIFISELECTIONFRAGMENT);
        }
      });
      
      dialogBuilder.setView(view);
      infoDialog = dialogBuilder.create();
      infoDialog.show();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  private void showPcInstructionDialog()
  {
    // Counts the same way as showMobileDataDialog; this dialog has no inline icons, and its OK
    // leads to the flow selection screen.
    AppState.lastError ++;
    try
    {
      dialogBuilder = new AlertDialog.Builder(activity);
      dialogBuilder.setCancelable(false);
      
      final LayoutInflater vi = activity.getLayoutInflater();
      View view = vi.inflate(R.layout.alertdialog_lte_connection, null);
      TextView description = (TextView) view.findViewById(R.id.description);
      description.setText(activity.getResources().getString(R.string.prepare_eazy123_pc_instruction));
      TextView okButton = (TextView) view.findViewById(R.id.ok);
      okButton.setOnClickListener(new View.OnClickListener()
      {
        private JoinPoint.StaticPart onClickJoinPoint;
        
        // Join point passed to the aspect on every click
        {
          Factory factory = new Factory("WiFiSelectionFragment.java", getClass());
          onClickJoinPoint = factory.makeSJP("method-execution",
              factory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.WiFiSelectionFragment$5",
                  "android.view.View", "v", "", "void"), 599);
        }
        
        @Override
        public void onClick(View v)
        {
          JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
          AspectTracer.getInstance().logCallWithArgs(joinPoint);
          infoDialog.dismiss();
          callback.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
        }
      });
      
      dialogBuilder.setView(view);
      infoDialog = dialogBuilder.create();
      infoDialog.show();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  //Class for connecting to newly added/selected Wifi Network
  class ConnectTask extends AsyncTask<String, Integer, Boolean>
  {
    /**
     * Network to save; onPreExecute adds the security settings before doInBackground adds the
     * network.
     */
    private WifiConfiguration wifiConfig;
    private String            securityType;
    /**
     * The background loop keeps polling while this is true; only onProgressUpdate clears it.
     */
    private volatile boolean  keyEntryVisible = true;
    /**
     * Written by onProgressUpdate on the UI thread and read by doInBackground, hence volatile.
     */
    private volatile boolean  connectedFlag   = false;
    /**
     * Seconds polled so far; incremented in the background and compared against 15 on the UI
     * thread.
     */
    private volatile int      progressTicks   = 0;
    
    ConnectTask(final WifiConfiguration wifiConfig, final String securityType )
    {
      this.wifiConfig = wifiConfig;
      this.securityType = securityType;
    }
    
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // Blocks refresh and disables the list, so no second connection starts while this one runs.
      AppState.isFirstRun = true;
      listView.setEnabled(false);
      loadingBar.setVisibility(View.VISIBLE);

      // NONE matches in any letter case, while the other types must match exactly; EXIST or any
      // unknown type leaves the configuration as given.
      if (securityType.equalsIgnoreCase("NONE"))
      {
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      }
      else if (securityType.equals("WPA2PSK"))
      {
        // Allows both the RSN and WPA protocols with TKIP and CCMP ciphers, so the saved network
        // is not limited to one protocol or cipher.
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
      }
      else if (securityType.equals("EXIST"))
      {
        
      }
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
      Boolean connectStatus = false; // return true if connected to network successfully
      ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      WifiManager wifiManager                 = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
      
      //Make sure WiFi is enabled before configuring the network
      if (wifiManager.isWifiEnabled())
      {
        Log.d(TAG, "WiFi is already enabled");
      }
      else
      {
        Log.d(TAG, "WiFi is disable");
        wifiManager.setWifiEnabled(true);
      }
      
      // A null list returns false without touching any network; otherwise any saved entry with the
      // same quoted SSID is removed, so the new entry and key replace it.
      if (wifiManager.getConfiguredNetworks() != null)
      {
        for (final WifiConfiguration wConfig : wifiManager.getConfiguredNetworks())
        {
          String wifiSSID = wConfig.SSID;
          if (wifiConfig.SSID.equals(wifiSSID))
          {
            Log.d(TAG, "set task exist net id = "+wConfig.networkId);
            wifiManager.removeNetwork(wConfig.networkId);
          }
        }
        
        Log.d(TAG, "new wifi config");
        // disconnect, then enableNetwork with true (which disables the other saved networks), then
        // reconnect makes the device move to the new entry.
        int networkId = wifiManager.addNetwork(wifiConfig);
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        
        // Poll once a second; onProgressUpdate decides when to stop
        while (keyEntryVisible && !isCancelled())
        {
          // Example: if Wi-Fi never connects, tick 15 makes onProgressUpdate clear
          // keyEntryVisible, and the loop ends after about 15 seconds with connectedFlag false.
          // publishProgress is asynchronous, so the cleared flag is seen only after the following
          // sleep.
          progressTicks++;
          publishProgress(progressTicks);
          try
          {
            Thread.sleep(1000);
          }
          catch(InterruptedException iEx)
          {
            // Interrupted by cancel(true); the loop condition then sees isCancelled and exits.
            iEx.printStackTrace();
          }
        }
        
        // The result depends only on the flag set by the last UI-thread check.
        if (connectedFlag)
        {
          connectStatus = true;
        }
        else
        {
          Log.d(TAG, "network manager is null");
          connectStatus = false;
        }
      }
      else
      {
        connectStatus = false;
      }
      return connectStatus;
    }

    @Override
    protected void onPostExecute(Boolean connStatus)
    {
      // Runs only when the task was not cancelled: success goes to the connection screen, failure
      // clears auto-save and returns to the installation screen, and isFirstRun is cleared last in
      // both cases.
      Log.d(TAG, "connect status = " + connStatus);
      listView.setEnabled(true);
      loadingBar.setVisibility(View.GONE);
      
      if (connStatus)
      {
        callback.navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
      }
      else
      {
        AppState.isAutoSave = false;
        callback.navigateTo(AppState.FragmentType.NBGINSTALLATIONFRAGMENT);
      }
      AppState.isFirstRun = false;
    }

    @Override
    protected void onCancelled(Boolean connStatus)
    {
      // Runs instead of onPostExecute after a cancel, so there is no navigation, but the list, the
      // loading bar and isFirstRun are restored.
      listView.setEnabled(true);
      loadingBar.setVisibility(View.GONE);
      AppState.isFirstRun = false;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
      super.onProgressUpdate(values);
      
      ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      WifiManager wifiManager                 = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
      
      Log.d(TAG, "extra = noConnectivity");
      
      // Runs on the UI thread once per tick. It stops polling either when Wi-Fi is connected and
      // connection info is available, or when the tick count reaches 15.
      NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      Log.d(TAG, "network info = "+wifiNetInfo.isConnected());
      Log.d(TAG, "network info connecting = "+wifiNetInfo.isConnectedOrConnecting());
      
      // A connected state alone is not enough; getConnectionInfo must also return a value before
      // connectedFlag is set.
      if (wifiNetInfo.isConnected())
      {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null)
        {
          keyEntryVisible = false;
          connectedFlag   = true;
        }
        else
        {
          if (progressTicks >= 15)
              keyEntryVisible = false;
          else
              keyEntryVisible = true;
          connectedFlag = false;
        }
      }
      else
      {
        if (progressTicks >= 15)
            keyEntryVisible = false;
        else
            keyEntryVisible = true;
        connectedFlag = false;
      }
    }
  }

  class ScanReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Each broadcast replaces scanResults with the manager's current list. Non-empty results
      // unregister this receiver, so only the first batch per registration reaches
      // ScanResultsTask. An empty or null list leaves for the installation screen while the
      // receiver stays registered until onPause.
      scanResults = new ArrayList<ScanResult>();
      scanResults.clear();
      scanResults = wifiManager.getScanResults();

      if (scanResults != null && scanResults.size() > 0)
      {
        Log.d(TAG, "scan result !!!!!!!!!");
        activity.getApplicationContext().unregisterReceiver(scanReceiver);
        scanTask = new ScanResultsTask();
        scanTask.execute();
      }
      else
      {
        AppState.isAutoSave = false;
        callback.navigateTo(AppState.FragmentType.NBGINSTALLATIONFRAGMENT);
      }
    }
  }

  //Class to detect which of the scan results corresponds to the currently connected network
  class ScanResultsTask extends AsyncTask<String, Integer, Boolean>
  {
    @Override
    protected void onPreExecute()
    {
      // Clears the old list and raises isFirstRun, so refresh is ignored until onPostExecute.
      super.onPreExecute();
      listView.setAdapter(null);
      AppState.isFirstRun = true;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
      // Never set to false, so onPostExecute always builds the list.
      Boolean connectStatus = true; // return true if connected to network successfully

      ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo         networkInfo         = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

      // connectionInfo is replaced only while Wi-Fi is connected; otherwise the field keeps its
      // earlier value, which is null before any connected scan.
      if (networkInfo.isConnected())
      {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null)
        {
          for (int short_iCnt = 0; short_iCnt < scanResults.size(); short_iCnt++)
          {
              // BSSIDs are compared without regard to case; a match is only logged, and the list
              // receives connectionInfo itself.
              if (scanResults.get(short_iCnt).BSSID.equalsIgnoreCase(connectionInfo.getBSSID()))
              {
                  Log.d(TAG, "connected ssid = " + scanResults.get(short_iCnt).SSID);
                  Log.d(TAG, "connected frequency = " + scanResults.get(short_iCnt).frequency);
                  Log.d(TAG, "connected level = " + scanResults.get(short_iCnt).level);

              }
          }
        }
      }
      return connectStatus;
    }

    @Override
    protected void onPostExecute(Boolean connStatus)
    {
      // Hides the loader, then builds the list from the stored results and binds the row taps.
      loadingBar.setVisibility(View.GONE);
      if (connStatus)
      {
        final WifiSelectionAdapter adapter  = new WifiSelectionAdapter(activity, scanResults, connectionInfo);
        listView.setAdapter(adapter);
        
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
        {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
            Log.d(TAG, "item click on " + id);
            // The holder is looked up by the row id passed to the listener, not by position.
            WifiSelectionAdapter.WifiSelectionHolder  holder = adapter.getHolder((int) id);
            
            selectedHolder = holder;
            
            Log.d(TAG, "view holder id = "+holder.position);
            Log.d(TAG, "view holder ssid = "+holder.ssidText.getText().toString());
            Log.d(TAG, "view holder encryption = "+holder.encryptionText.getText().toString());
            Log.d(TAG, "view holder connected = "+holder.connected);
            
            // The security type is read from the row's displayed encryption text: only an exact
            // NONE counts as open, and any other text asks for a key and connects with the WPA2PSK
            // setup.
            String securityType = holder.encryptionText.getText().toString();
            //Based on the WiFi Security type we show the appropriate dialog
            if (holder.connected)
            {
              //If it is the currently connected Access Point them go to the Connection Fragment
              callback.navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
            }
            else if (securityType.equals("NONE"))
            {
              WifiConfiguration wifiConfig = new WifiConfiguration();
              wifiConfig.SSID = String.format("\"%s\"", holder.ssidText.getText().toString());
              connectTask = new ConnectTask(wifiConfig,  "NONE");
              connectTask.execute();
            }
            else
            {
              showPresharedKeyDialog(holder.ssidText.getText().toString());
            }
          }
        };
        
        listView.setOnItemClickListener(listener);
      }
      // Cleared whatever the result, so refresh works again once the list is shown.
      AppState.isFirstRun = false;
    }
  }
  
  /**
   * Builds the static join-point parts for onResume, onBackPressed and onPause once, when the
   * class loads.
   */
  private static void initJoinPoints()
  {
    Factory factory = new Factory("WiFiSelectionFragment.java", WifiSelectionFragment.class);
    
    onResumeJoinPoint = factory.makeSJP(
        "method-execution",
        factory.makeMethodSig(
                        "1",
                        "onResume",
                        "com.telvetor.bundlefragment.WiFiSelectionFragment", "", "", "",
                        "void"), 128);
    
    onBackPressedJoinPoint = factory.makeSJP(
        "method-execution",
        factory.makeMethodSig("1", "onBackPressed",
                        "com.telvetor.bundlefragment.WiFiSelectionFragment",
                        "", "", "", "void"), 167);
    
    onPauseJoinPoint = factory.makeSJP(
        "method-execution",
        factory.makeMethodSig("1", "onPause",
                        "com.telvetor.bundlefragment.WiFiSelectionFragment", "",
                        "", "", "void"), 173);
  }
  static {    initJoinPoints(); }
  
  /**
   * These fields carry no initializer because the static block above runs first in textual order;
   * an initializer here would overwrite the values that initJoinPoints sets.
   */
  private static JoinPoint.StaticPart onBackPressedJoinPoint;
  private static JoinPoint.StaticPart onResumeJoinPoint;
  private static JoinPoint.StaticPart onPauseJoinPoint;
}
