/*
 * Displays one end device's details and controls passed in through fragment arguments: its
 * profile, its position and the whole device list. onAttach runs first and, depending on
 * AppState.isConfigured, takes the gateway service and toolbar from one of two activities, then
 * builds the query scheduler. onCreateView fills the views and wires listeners, and onResume and
 * onPause start and stop that scheduler. Reboot, Wi-Fi and Wi-Fi sync actions run as AsyncTasks
 * that add a command keyed by the device MAC to the gateway service and then call sendData; while
 * they run, AppState.isFirstRun is true, which turns back navigation and menu actions into no-ops.
 * AppState.maxClients holds the selected tab (0 basic, 1 Wi-Fi), and every click handler first
 * reports an AspectJ join point to AspectTracer.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Depends on the hosting activity implementing DeviceProfileListener, and on arguments carrying
 * "device_profile", "device_position" and "device_list"; without them onAttach or onCreateView
 * throws.
 */
public class L2DeviceInfoFragment extends Fragment {
  public static final String TAG = L2DeviceInfoFragment.class.getSimpleName();
  /**
   * The hosting activity, cast in onAttach; tab, edit, unauthorized and back actions hand control
   * back to it through this interface.
   */
  private DeviceProfileListener listener;
  /**
   * Built in onAttach with the chosen gateway service; started in onResume and stopped in onPause
   * so it only runs while the fragment is in the foreground.
   */
  private QueryScheduler updater;

  private Toolbar toolbar;
  private View rootView;
  /**
   * Kept from onCreateOptionsMenu so the toggle tasks can disable and re-enable the first two menu
   * items while a request is in flight.
   */
  private MenuItem firstMenuItem, secondMenuItem;
  private Menu menu;

  /**
   * Starts as an empty profile because initViews reads it before onCreateView replaces it with the
   * "device_profile" argument.
   */
  private EndDeviceProfile deviceProfile = new EndDeviceProfile();
  private ProgressBar progressBar;

  private TextView deviceNameText, ipAddressText, macAddressText, firmwareVersionText, linkRateText;
  private TextView wifiTabTitle, basicTabTitle;
  private ImageView deviceImage, wifiTabIcon, basicTabIcon;
  private LinearLayout deviceTabLayout, wifiTabLayout, unauthorizedLayout, ipLayout, macLayout, firmwareLayout, linkRateLayout;
  private LinearLayout wifiApLayout, autoConfigLayout, basicTabLayout, neighborsLayout;
  private View wifiTabLine, basicTabLine;
  private Switch wifiSyncSwitch, wifiSwitch;

  private TextView neighborsText, neighborsTitle;
  /**
   * Written on the UI thread in each task's onPreExecute from the switch state, then read in
   * doInBackground to choose the command to send.
   */
  private boolean wifiEnabled, wifiSyncEnabled;
  /**
   * devicePosition comes from the arguments; deviceTypeIndex is the host type minus one and is
   * passed to the listener on Edit.
   */
  private int devicePosition, deviceTypeIndex;

  /**
   * Every known device, used to find the devices whose neighbor is this one; replaced by the
   * "device_list" argument.
   */
  private ArrayList<EndDeviceProfile> deviceList = new ArrayList<EndDeviceProfile>();

  private Bundle arguments;
  private Activity activity;

  /**
   * Shared by the reboot and auto-config dialogs; their button handlers dismiss whatever dialog
   * this field holds when they are clicked.
   */
  private AlertDialog.Builder dialogBuilder;
  private AlertDialog dialog;

  /**
   * Set in onAttach from PhoneMainActivity or MainActivity; every background task sends its
   * commands through it.
   */
  private ControllerRegistry gatewayService;

  /**
   * Binds every view from rootView and sets default visibility, so it must run after inflation and
   * before anything touches these fields. Because it runs before the profile argument is read, its
   * checks see the empty default profile, and onCreateView later sets the final state of the same
   * rows.
   */
  private void initViews() {
    progressBar = (ProgressBar) rootView.findViewById(R.id.l2_info_loading_progressbar);
    progressBar.setVisibility(View.GONE);

    deviceNameText = (TextView) rootView.findViewById(R.id.l2_info_device_name);
    deviceImage = (ImageView) rootView.findViewById(R.id.l2_info_device_image);
    ipAddressText = (TextView) rootView.findViewById(R.id.l2_info_ip_address);
    macAddressText = (TextView) rootView.findViewById(R.id.l2_info_mac_address);
    firmwareVersionText = (TextView) rootView.findViewById(R.id.l2_info_firmware_version);
    linkRateText = (TextView) rootView.findViewById(R.id.l2_info_link_rate);
    wifiSwitch = (Switch) rootView.findViewById(R.id.l2_info_wifi_switch);
    wifiSyncSwitch = (Switch) rootView.findViewById(R.id.l2_info_sync_wifi);
    neighborsText = (TextView) rootView.findViewById(R.id.l2_info_neighbors);

    unauthorizedLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_unauthroized_linearlayout);
    ipLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_ip_linearlayout);
    macLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_mac_linearlayout);
    firmwareLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_firmware_linearlayout);
    linkRateLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_link_rate_linearlayout);
    wifiApLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_wifi_ap_linearlayout);
    autoConfigLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_autoconfig_linearlayout);
    neighborsLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_neighbors_linearlayout);

    neighborsTitle = (TextView) rootView.findViewById(R.id.l2_info_neighbors_title);

    deviceTabLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_device_tab_linearlayout);
    basicTabLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_device_basic_tab);
    basicTabIcon = (ImageView) rootView.findViewById(R.id.l2_info_device_basic_tab_icon);
    basicTabTitle = (TextView) rootView.findViewById(R.id.l2_info_device_basic_tab_title);
    basicTabLine = rootView.findViewById(R.id.l2_info_device_basic_tab_line);
    wifiTabLayout = (LinearLayout) rootView.findViewById(R.id.l2_info_device_wifi_tab);
    wifiTabIcon = (ImageView) rootView.findViewById(R.id.l2_info_device_wifi_tab_icon);
    wifiTabTitle = (TextView) rootView.findViewById(R.id.l2_info_device_wifi_tab_title);
    wifiTabLine = rootView.findViewById(R.id.l2_info_device_wifi_tab_line);

    ipLayout.setVisibility(View.VISIBLE);
    macLayout.setVisibility(View.VISIBLE);
    firmwareLayout.setVisibility(View.VISIBLE);

    // Link rate is shown only when the connection type equals "Wi-Fi" ignoring case; onCreateView
    // re-decides this row once the real profile is loaded.
    if ("Wi-Fi".equalsIgnoreCase(deviceProfile.getConnectionType())) { // shows link rate while end device is on line
      linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
      linkRateLayout.setVisibility(View.VISIBLE);
    } else {
      linkRateLayout.setVisibility(View.GONE);
    }

    // Unauthorized and networked devices
    if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
      unauthorizedLayout.setVisibility(View.VISIBLE);
    } else {
      unauthorizedLayout.setVisibility(View.GONE);
    }
    // The Wi-Fi AP and neighbor rows belong to the Wi-Fi tab and stay hidden until that tab is
    // chosen.
    wifiApLayout.setVisibility(View.GONE);
    neighborsLayout.setVisibility(View.GONE);
  }

  /**
   * Built with the no-argument constructor, so it delivers on the looper of the thread that
   * creates the fragment. Message 0 starts a reboot, which is how the dialog's OK button triggers
   * it; other codes are ignored.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          RebootDeviceTask task = new RebootDeviceTask();
          task.execute();
          break;
        default:
          break;
      }
      super.handleMessage(msg);
    }
  };

  /**
   * Builds a non-cancelable dialog from a custom layout, so the user must press OK or Cancel. OK
   * dismisses and posts message 0 to the handler, which starts RebootDeviceTask; Cancel only
   * dismisses. Any exception while building or showing is printed and swallowed, leaving no
   * dialog.
   */
  private void showRebootDialog() {
    try {
      dialogBuilder = new AlertDialog.Builder(activity);
      dialogBuilder.setCancelable(false);
      LayoutInflater inflater = activity.getLayoutInflater();

      View v = inflater.inflate(R.layout.alertdialog_l2_reboot, null);
      TextView description = (TextView) v.findViewById(R.id.description);
      TextView ok = (TextView) v.findViewById(R.id.ok);
      TextView cancel = (TextView) v.findViewById(R.id.cancel);

      ok.setOnClickListener(new View.OnClickListener() {
        // Created once per listener class in its static initializer and reused for every click.
        private static JoinPoint.StaticPart clickPart;

        static {
          initJoinPoint();
        }

        private static void initJoinPoint() {
          Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
          clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.L2DeviceInfoFragment$8", "android.view.View", "v", "", "void"), 804);
        }

        @Override
        public void onClick(View v) {
          // Each click builds a join point with this listener as both this and target and the
          // clicked view as its argument, then logs it before doing any work.
          JoinPoint tjp = Factory.makeJP(clickPart, this, this, v);
          AspectTracer.getInstance().logCallWithArgs(tjp);
          // The dialog field is read at click time, so it must still refer to this dialog; it is
          // assigned just below, before show.
          dialog.dismiss();
          Message msg = new Message();
          msg.what = 0;
          handler.sendMessage(msg);
        }
      });

      cancel.setOnClickListener(new View.OnClickListener() {
        private static JoinPoint.StaticPart clickPart;

        static {
          initJoinPoint();
        }

        private static void initJoinPoint() {
          Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
          clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.L2DeviceInfoFragment$9", "android.view.View", "v", "", "void"), 814);
        }

        @Override
        public void onClick(View v) {
          JoinPoint tjp = Factory.makeJP(clickPart, this, this, v);
          AspectTracer.getInstance().logCallWithArgs(tjp);
          dialog.dismiss();
        }
      });

      dialogBuilder.setView(v);
      dialog = dialogBuilder.create();
      dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends a reboot command for the current device. The progress bar is shown before the background
   * call and hidden afterwards; no controls are locked and isFirstRun is not touched.
   */
  class RebootDeviceTask extends AsyncTask<Boolean, Void, Boolean> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
      ControllerRegistry jnicall = L2DeviceInfoFragment.this.gatewayService;
      // Adds a reboot request keyed by this device's MAC; sendData then transmits what was added,
      // so the add must come first.
      jnicall.getServerManager().addL2ControlReboot(L2DeviceInfoFragment.this.deviceProfile.getMAC());
      jnicall.sendData();
      // Always returns null, and onRebootDone never reads the result.
      return null;
    }

    protected void onRebootDone(final Boolean result) {
      progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      onRebootDone(result);
    }
  }

  /**
   * Called because onCreate sets setHasOptionsMenu(true). The menu resource must hold at least two
   * items, since items 0 and 1 are fetched by index.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.menu_l2_device, menu);
    this.menu = menu;
    // get menu items
    this.firstMenuItem = menu.getItem(0);
    this.secondMenuItem = menu.getItem(1);
  }

  /**
   * Order matters: inflate, toolbar, view binding, then arguments, then fill views and install
   * listeners. activity and toolbar are already set by onAttach, which the framework calls first.
   * A missing "device_list" argument makes the size log throw.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    rootView = inflater.inflate(R.layout.fragment_l2_device_info, container, false);

    setupToolbar();
    initViews();

    arguments = getArguments();
    this.deviceProfile = (EndDeviceProfile) arguments.getSerializable("device_profile");
    this.devicePosition = arguments.getInt("device_position");
    this.deviceList = (ArrayList<EndDeviceProfile>) arguments.getSerializable("device_list");

    Log.d(TAG, "Device Profile = " + deviceProfile.getName());
    Log.d(TAG, "Device Position = " + devicePosition);
    Log.d(TAG, "Device Profile List = " + deviceList.size());

    // Check the layout of un authed devices on GUI.
    if (AppState.featureInfo.getWiFiAutoCfgApprove() == 2101) {
      if (deviceProfile.getWiFiAutoConfigApprove() == 0) {
        unauthorizedLayout.setVisibility(View.VISIBLE);
      } else {
        unauthorizedLayout.setVisibility(View.GONE);
      }
    } else {
      unauthorizedLayout.setVisibility(View.GONE);
    }

    // Prefers the user-defined name and falls back to the device name when it is null or empty.
    if (deviceProfile.getUserDefineName() == null || deviceProfile.getUserDefineName().isEmpty()) {
      deviceNameText.setText(deviceProfile.getName());
    } else {
      deviceNameText.setText(deviceProfile.getUserDefineName());
    }
    Log.d(L2DeviceInfoFragment.TAG, "End Device Type = " + deviceProfile.getHostType());
    // Host types start at 1, so the index is one less, e.g. host type 7 gives index 6.
    deviceTypeIndex = deviceProfile.getHostType() - 1;

    // Host types 1 to 12 each pick an icon; any other value leaves the image from the layout
    // unchanged.
    switch (deviceProfile.getHostType()) {
    case 1:
      deviceImage.setImageResource(R.drawable.info_device_pc);
      break;
    case 2:
      deviceImage.setImageResource(R.drawable.info_device_nb);
      break;
    case 3:
      deviceImage.setImageResource(R.drawable.info_device_ap);
      break;
    case 4:
      deviceImage.setImageResource(R.drawable.info_device_nas);
      break;
    case 5:
      deviceImage.setImageResource(R.drawable.info_device_pla);
      break;
    case 6:
      deviceImage.setImageResource(R.drawable.info_device_repeater);
      break;
    case 7:
      deviceImage.setImageResource(R.drawable.info_device_smartphone);
      break;
    case 8:
      deviceImage.setImageResource(R.drawable.info_device_others);
      break;
    case 9:
      deviceImage.setImageResource(R.drawable.info_device_pad);
      break;
    case 10:
      deviceImage.setImageResource(R.drawable.info_device_router);
      break;
    case 11:
      deviceImage.setImageResource(R.drawable.info_device_watch);
      break;
    case 12:
      deviceImage.setImageResource(R.drawable.info_device_game);
      break;
    default:
      break;
    }

    Log.d(TAG, "endDevice.getConnectionType()=" + deviceProfile.getConnectionType());
    Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
    // Link rate is shown for "WiFi" and "PwrLine" connections when the rate is zero or more; a
    // rate of -1 or any other connection type hides the row. The comparison is exact and
    // case-sensitive.
    if (deviceProfile.ConnectionType.equals("WiFi")) {
      if (deviceProfile.getPhyRate() >= 0) {
        linkRateLayout.setVisibility(View.VISIBLE);
        linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
      } else {
        linkRateLayout.setVisibility(View.GONE);
      }
      Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
    } else if (deviceProfile.ConnectionType.equals("PwrLine")) { // shows link rate while a powerline connected device is on line
      if (deviceProfile.getPhyRate() >= 0) {
        linkRateLayout.setVisibility(View.VISIBLE);
        linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
      } else {
        linkRateLayout.setVisibility(View.GONE);
      }
      Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
    } else {
      linkRateLayout.setVisibility(View.GONE);
    }

    // This plain-text IP is replaced below by an HTML link built from the same value.
    ipAddressText.setText(this.deviceProfile.getIPAddress());
    Log.d(TAG, "endDevice.getIPAddress()=" + deviceProfile.getIPAddress());

    String ipAddress = deviceProfile.getIPAddress();
    Log.d(TAG, "endDevice.getHostType()=" + deviceProfile.getHostType());

    ipAddressText.setClickable(true);
    ipAddressText.setMovementMethod(LinkMovementMethod.getInstance());
    String url = "<a href='http://" + ipAddress + "'>" + ipAddress + "</a>";

    ipAddressText.setText(Html.fromHtml(url));

    macAddressText.setText(this.deviceProfile.getMAC());
    Log.d(TAG, "endDevice.getMAC()=" + deviceProfile.getMAC());

    firmwareVersionText.setText(deviceProfile.getSoftwareVersion());
    Log.d(TAG, "endDevice.getSoftwareVersion()=" + deviceProfile.getSoftwareVersion());

    Log.d(TAG, "is l2 auto config enable = " + deviceProfile.getL2AutoConfigEnable());
    // Any positive value counts as enabled; zero or a negative value counts as disabled.
    if (deviceProfile.getL2AutoConfigEnable() > 0) {
      wifiSyncEnabled = true;
    } else {
      wifiSyncEnabled = false;
    }

    // The switches use custom background drawables, so checked state and background are always set
    // together.
    wifiSyncSwitch.setChecked(wifiSyncEnabled);
    if (wifiSyncEnabled == true) {
      wifiSyncSwitch.setBackgroundResource(R.drawable.switch_on);
    } else {
      wifiSyncSwitch.setBackgroundResource(R.drawable.switch_off);
    }
    // A Switch toggles its checked state before calling its click listener, so isChecked here
    // already holds the new value. The handler only re-syncs the background; WifiSyncToggleTask
    // then reads the switch in its onPreExecute.
    wifiSyncSwitch.setOnClickListener(new View.OnClickListener() {
      private static JoinPoint.StaticPart clickPart;

      static {
        initJoinPoint();
      }

      private static void initJoinPoint() {
        Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
        clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.L2DeviceInfoFragment$2", "android.view.View", "v", "", "void"), 311);
      }

      // Call sync wifi setting when it is clicked
      @Override
      public void onClick(View view) {
        JoinPoint tjp = Factory.makeJP(clickPart, this, this, view);
        AspectTracer.getInstance().logCallWithArgs(tjp);
        if (wifiSyncSwitch.isChecked() == true) {
          wifiSyncSwitch.setChecked(true);
          wifiSyncSwitch.setBackgroundResource(R.drawable.switch_on);
        } else {
          wifiSyncSwitch.setChecked(false);
          wifiSyncSwitch.setBackgroundResource(R.drawable.switch_off);
        }
        WifiSyncToggleTask wifiSyncToggleTask = new WifiSyncToggleTask();
        wifiSyncToggleTask.execute();
      }
    });

    // Recomputes wifiSyncEnabled by the same rule as above, giving the same result.
    Log.d(TAG, "is l2 auto config enable = " + deviceProfile.getL2AutoConfigEnable());
    if (deviceProfile.getL2AutoConfigEnable() > 0) {
      wifiSyncEnabled = true;
    } else {
      wifiSyncEnabled = false;
    }
    // Any positive Wi-Fi status means the device's Wi-Fi is on.
    if (deviceProfile.getL2WifiStatus() > 0) {
      wifiEnabled = true;
    } else {
      wifiEnabled = false;
    }

    wifiSwitch.setChecked(wifiEnabled);
    if (wifiEnabled == true) {
      wifiSwitch.setBackgroundResource(R.drawable.switch_on);
    } else {
      wifiSwitch.setBackgroundResource(R.drawable.switch_off);
    }
    // As with the sync switch, the checked state has already flipped; only the background is
    // updated here, and WifiToggleTask reads the new state.
    wifiSwitch.setOnClickListener(new View.OnClickListener() {
      private static JoinPoint.StaticPart clickPart;

      static {
        initJoinPoint();
      }

      private static void initJoinPoint() {
        Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
        clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.L2DeviceInfoFragment$3", "android.view.View", "v", "", "void"), 345);
      }

      // Toggle the device's Wi-Fi when this switch is clicked
      @Override
      public void onClick(View view) {
        JoinPoint tjp = Factory.makeJP(clickPart, this, this, view);
        AspectTracer.getInstance().logCallWithArgs(tjp);
        if (wifiSwitch.isChecked() == true) {
          wifiSwitch.setBackgroundResource(R.drawable.switch_on);
        } else {
          wifiSwitch.setBackgroundResource(R.drawable.switch_off);
        }
        WifiToggleTask wifiToggleTask = new WifiToggleTask();
        wifiToggleTask.execute();
      }
    });
    Log.d(TAG, "endDevice.getL2WifiStatus()=" + deviceProfile.getL2WifiStatus());

    // Selected tab
    if (AppState.maxClients == 0) { // basic tab

      basicTabTitle.setText(activity.getResources().getString(R.string.ap_setting_basic_tab));
      // The selected tab uses color_17ffff with its underline visible; the unselected tab uses
      // color_ffffff with its underline hidden.
      basicTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
      basicTabIcon.setImageResource(R.drawable.device_basictab_selected);
      basicTabLine.setVisibility(View.VISIBLE);
      wifiTabTitle.setText(activity.getResources().getString(R.string.ap_setting_wifi_tab));
      wifiTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
      wifiTabIcon.setImageResource(R.drawable.device_wifitab_unselected);
      wifiTabLine.setVisibility(View.GONE);
      AppState.maxClients = 0;

      // Auth setting layout
      if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
        if (deviceProfile.getWiFiAutoConfigApprove() == 0) {
          unauthorizedLayout.setVisibility(View.VISIBLE);
        } else {
          unauthorizedLayout.setVisibility(View.GONE);
        }
      } else {
        unauthorizedLayout.setVisibility(View.GONE);
      }

      ipLayout.setVisibility(View.VISIBLE);
      macLayout.setVisibility(View.VISIBLE);
      firmwareLayout.setVisibility(View.VISIBLE);

      if (deviceProfile.ConnectionType.equals("WiFi")) { // shows link rate while a wifi connected device is on line
        if (deviceProfile.getPhyRate() >= 0) {
          linkRateLayout.setVisibility(View.VISIBLE);
          linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
        } else {
          linkRateLayout.setVisibility(View.GONE);
        }
        Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
      } else if (deviceProfile.ConnectionType.equals("PwrLine")) { // shows link rate while a powerline connected device is on line
        if (deviceProfile.getPhyRate() >= 0) {
          linkRateLayout.setVisibility(View.VISIBLE);
          linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
        } else {
          linkRateLayout.setVisibility(View.GONE);
        }
        Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
      } else {
        linkRateLayout.setVisibility(View.GONE);
      }

      // Auto-config, AP and neighbor rows belong to the Wi-Fi tab and are hidden here.
      this.autoConfigLayout.setVisibility(View.GONE);
      wifiApLayout.setVisibility(View.GONE);

      neighborsLayout.setVisibility(View.GONE);
    }
    else { // wifi tab

      basicTabTitle.setText(activity.getResources().getString(R.string.ap_setting_basic_tab));
      basicTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
      basicTabIcon.setImageResource(R.drawable.device_basictab_unselected);
      basicTabLine.setVisibility(View.GONE);
      wifiTabTitle.setText(activity.getResources().getString(R.string.ap_setting_wifi_tab));
      wifiTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
      wifiTabIcon.setImageResource(R.drawable.device_wifitab_selected);
      wifiTabLine.setVisibility(View.VISIBLE);
      AppState.maxClients = 1;

      // Auth setting layout 控制顯示
      unauthorizedLayout.setVisibility(View.GONE);
      // The Wi-Fi tab hides every basic-tab row, including link rate.
      ipLayout.setVisibility(View.GONE);
      macLayout.setVisibility(View.GONE);
      firmwareLayout.setVisibility(View.GONE);
      linkRateLayout.setVisibility(View.GONE);
      // The auto-config row is shown in the Wi-Fi tab unless the app version is "2.3".
      if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
        this.autoConfigLayout.setVisibility(View.GONE);
      } else {
        this.autoConfigLayout.setVisibility(View.VISIBLE);
      }

      wifiApLayout.setVisibility(View.VISIBLE);
      // Collects the user-defined names of listed devices whose neighbor equals this device's MAC
      // ignoring case, one per line; for example, two matches give "A\nB\n". With no matches the
      // row is hidden.
      StringBuilder neighborsBuffer = new StringBuilder();
      for (int i = 0; i < deviceList.size(); i++) {
        if (deviceList.get(i).getNeighbor().equalsIgnoreCase(deviceProfile.getMAC())) {
          neighborsBuffer = neighborsBuffer.append(deviceList.get(i).getUserDefineName()).append("\n");
        }
      }
      if (neighborsBuffer.length() > 0) {
        neighborsLayout.setVisibility(View.VISIBLE);
        neighborsText.setText(neighborsBuffer.toString());
      } else {
        neighborsLayout.setVisibility(View.GONE);
      }
    }

    // Unauth
    // If Click Unauth Devices
    unauthorizedLayout.setOnClickListener(new View.OnClickListener() {
      private static JoinPoint.StaticPart clickPart;

      static {
        initJoinPoint();
      }

      private static void initJoinPoint() {
        Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
        clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.L2DeviceInfoFragment$4", "android.view.View", "v", "", "void"), 452);
      }

      @Override
      public void onClick(View v) {
        JoinPoint tjp = Factory.makeJP(clickPart, this, this, v);
        AspectTracer.getInstance().logCallWithArgs(tjp);
        AppState.wifiChannel = 2;
        listener.updateDevice(deviceProfile, devicePosition, deviceList);
      }
    });

    // Basic Tab
    basicTabLayout.setOnClickListener(new View.OnClickListener() {
      private static JoinPoint.StaticPart clickPart;

      static {
        initJoinPoint();
      }

      private static void initJoinPoint() {
        Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
        clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.L2DeviceInfoFragment$5", "android.view.View", "v", "", "void"), 460);
      }

      @Override
      public void onClick(View v) {
        JoinPoint tjp = Factory.makeJP(clickPart, this, this, v);
        AspectTracer.getInstance().logCallWithArgs(tjp);

        basicTabTitle.setText(activity.getResources().getString(R.string.ap_setting_basic_tab));
        basicTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
        basicTabIcon.setImageResource(R.drawable.device_basictab_selected);
        basicTabLine.setVisibility(View.VISIBLE);
        wifiTabTitle.setText(activity.getResources().getString(R.string.ap_setting_wifi_tab));
        wifiTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        wifiTabIcon.setImageResource(R.drawable.device_wifitab_unselected);
        wifiTabLine.setVisibility(View.GONE);
        AppState.maxClients = 0;

        // Auth setting layout
        if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
          if (deviceProfile.getWiFiAutoConfigApprove() == 0) {
            unauthorizedLayout.setVisibility(View.VISIBLE);
          } else {
            unauthorizedLayout.setVisibility(View.GONE);
          }
        } else {
          unauthorizedLayout.setVisibility(View.GONE);
        }

        ipLayout.setVisibility(View.VISIBLE);
        macLayout.setVisibility(View.VISIBLE);
        firmwareLayout.setVisibility(View.VISIBLE);

        if (deviceProfile.ConnectionType.equals("WiFi")) { // shows link rate while a wifi connected device is on line
          if (deviceProfile.getPhyRate() >= 0) {
            linkRateLayout.setVisibility(View.VISIBLE);
            linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
          } else {
            linkRateLayout.setVisibility(View.GONE);
          }
          Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
        } else if (deviceProfile.ConnectionType.equals("PwrLine")) { // shows link rate while a powerline connected device is on line
          if (deviceProfile.getPhyRate() >= 0) {
            linkRateLayout.setVisibility(View.VISIBLE);
            linkRateText.setText(String.valueOf(deviceProfile.getPhyRate()));
          } else {
            linkRateLayout.setVisibility(View.GONE);
          }
          Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());
        } else {
          linkRateLayout.setVisibility(View.GONE);
        }

        autoConfigLayout.setVisibility(View.GONE);
        wifiApLayout.setVisibility(View.GONE);

        neighborsLayout.setVisibility(View.GONE);
      }
    });

    // Wifi Tab
    wifiTabLayout.setOnClickListener(new View.OnClickListener() {
      private static JoinPoint.StaticPart clickPart;

      static {
        initJoinPoint();
      }

      private static void initJoinPoint() {
        Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
        clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.L2DeviceInfoFragment$6", "android.view.View", "v", "", "void"), 517);
      }

      @Override
      public void onClick(View v) {
        JoinPoint tjp = Factory.makeJP(clickPart, this, this, v);
        AspectTracer.getInstance().logCallWithArgs(tjp);
        DeviceSettings.getInstance(activity).loadAutoConfigWalkthrough();
        if (DeviceSettings.getInstance(activity).isAutoConfigWalkthrough()) {
          AppState.maxClients = 1;
          AppState.isGuestWifiOn = true;
          listener.updateDevice(deviceProfile, devicePosition, deviceList);
        } else {
          basicTabTitle.setText(activity.getResources().getString(R.string.ap_setting_basic_tab));
          basicTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
          basicTabIcon.setImageResource(R.drawable.device_basictab_unselected);
          basicTabLine.setVisibility(View.GONE);
          wifiTabTitle.setText(activity.getResources().getString(R.string.ap_setting_wifi_tab));
          wifiTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
          wifiTabIcon.setImageResource(R.drawable.device_wifitab_selected);
          wifiTabLine.setVisibility(View.VISIBLE);
          AppState.maxClients = 1;

          // Auth setting layout
          unauthorizedLayout.setVisibility(View.GONE);

          ipLayout.setVisibility(View.GONE);
          macLayout.setVisibility(View.GONE);
          firmwareLayout.setVisibility(View.GONE);
          linkRateLayout.setVisibility(View.GONE);
          if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
            autoConfigLayout.setVisibility(View.GONE);
          } else {
            autoConfigLayout.setVisibility(View.VISIBLE);
          }

          wifiApLayout.setVisibility(View.VISIBLE);
          StringBuilder neighborsBuffer = new StringBuilder();
          for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getNeighbor().equalsIgnoreCase(deviceProfile.getMAC())) {
              neighborsBuffer = neighborsBuffer.append(deviceList.get(i).getUserDefineName()).append("\n");
            }
          }
          if (neighborsBuffer.length() > 0) {
            neighborsLayout.setVisibility(View.VISIBLE);
            neighborsText.setText(neighborsBuffer.toString());
          } else {
            neighborsLayout.setVisibility(View.GONE);
          }
        }
      }
    });
    return rootView;
  }

  /**
   * Runs before onCreateView, so activity, listener, toolbar and gatewayService are ready when
   * views are built. The cast throws if the activity does not implement DeviceProfileListener.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
    this.listener = (DeviceProfileListener) activity;
    if (AppState.isConfigured) {
      gatewayService = PhoneMainActivity.getDataManager();
      toolbar = PhoneMainActivity.getToolbar();
    } else {
      gatewayService = MainActivity.getGatewayManager();
      toolbar = MainActivity.getToolbar();
    }

    // The scheduler gets the same gateway service that the tasks use.
    this.updater = new QueryScheduler(activity, gatewayService);
  }

  /**
   * Static parts for onResume and onBackPressed, built once when the class is initialized and
   * reused on every call.
   */
  private static JoinPoint.StaticPart onResumePart;
  private static JoinPoint.StaticPart onBackPressedPart;

  static {
    initJoinPoints();
  }

  // Static join point parts reported to the call tracing aspect
  private static void initJoinPoints() {
    Factory factory = new Factory("L2DeviceInfoFragment.java", L2DeviceInfoFragment.class);
    onResumePart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.L2DeviceInfoFragment", "", "", "", "void"), 154);
    onBackPressedPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.L2DeviceInfoFragment", "", "", "", "void"), 630);
  }

  /**
   * Goes back to the home network screen unless AppState.isFirstRun is true; the toggle tasks set
   * it while a request is running, so back does nothing until they finish.
   */
  public void onBackPressed() {
    JoinPoint tjp = Factory.makeJP(onBackPressedPart, this, this);
    AspectTracer.getInstance().logCall(tjp);
    if (!AppState.isFirstRun) {
      listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, the framework would not call onCreateOptionsMenu and the menu item fields
    // would stay null.
    setHasOptionsMenu(true);

  }

  /**
   * Called from onCreateView and again on every resume, replacing the listeners on the activity's
   * shared toolbar each time; does nothing when no toolbar was found. The navigation icon behaves
   * like onBackPressed.
   */
  private void setupToolbar() {
    if (toolbar != null) {
      toolbar.setNavigationIcon(R.drawable.icon_back);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        private static JoinPoint.StaticPart clickPart;

        static {
          initJoinPoint();
        }

        private static void initJoinPoint() {
          Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
          clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.L2DeviceInfoFragment$10", "android.view.View", "v", "", "void"), 881);
        }

        @Override
        public void onClick(View v) {
          JoinPoint tjp = Factory.makeJP(clickPart, this, this, v);
          AspectTracer.getInstance().logCallWithArgs(tjp);

          if (!AppState.isFirstRun) {
            listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
          }
        }
      });

      toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        private static JoinPoint.StaticPart clickPart;

        static {
          initJoinPoint();
        }

        private static void initJoinPoint() {
          Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
          clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.L2DeviceInfoFragment$11", "android.view.MenuItem", "item", "", "boolean"), 890);
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
          JoinPoint tjp = Factory.makeJP(clickPart, this, this, item);
          AspectTracer.getInstance().logCallWithArgs(tjp);
          if (!AppState.isFirstRun) {
            // Menu actions are matched by their title text "Edit" and "Reboot"; Edit hands the
            // device to the listener's removeDevice, and Reboot asks for confirmation first. Both
            // are ignored while isFirstRun is true, and false is returned in every case.
            if (item.getTitle().equals("Edit")) {
              listener.removeDevice(deviceTypeIndex, deviceProfile, devicePosition, deviceList);
            } else if (item.getTitle().equals("Reboot")) {
              showRebootDialog();
            }
          }
          return false;
        }

      });

    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

  }

  @Override
  public void onResume() {
    JoinPoint tjp = Factory.makeJP(onResumePart, this, this);
    AspectTracer.getInstance().logCall(tjp);
    super.onResume();
    // Reapplies this fragment's icon and listeners to the activity-owned toolbar each time the
    // fragment comes back.
    setupToolbar();

    updater.start(); // Start gateway query scheduler
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the scheduler started in onResume, so no queries run while the fragment is paused.
    updater.stop();
  }

  /**
   * Shown by WifiSyncToggleTask when sync was turned on for this device while the gateway reported
   * auto-config off. It has only an OK button, which dismisses it; build errors are printed and
   * swallowed.
   */
  void showWifiAutoConfigDialog() {
    try {
      dialogBuilder = new AlertDialog.Builder(activity);
      dialogBuilder.setCancelable(false);
      LayoutInflater inflater = activity.getLayoutInflater();
      View v = inflater.inflate(R.layout.alertdialog_l2_turnon_gw_autoconfig, null);
      TextView ok = (TextView) v.findViewById(R.id.ok);

      ok.setOnClickListener(new View.OnClickListener() {
        private static JoinPoint.StaticPart clickPart;

        static {
          initJoinPoint();
        }

        private static void initJoinPoint() {
          Factory factory = new Factory("L2DeviceInfoFragment.java", MethodHandles.lookup().lookupClass());
          clickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.L2DeviceInfoFragment$7", "android.view.View", "v", "", "void"), 759);
        }

        @Override
        public void onClick(View v) {
          JoinPoint tjp = Factory.makeJP(clickPart, this, this, v);
          AspectTracer.getInstance().logCallWithArgs(tjp);
          dialog.dismiss();
        }
      });
      dialogBuilder.setView(v);
      dialog = dialogBuilder.create();
      dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the sync switch state for this device and checks the gateway's own auto-config setting.
   * While it runs, both switches and both menu items are disabled and isFirstRun is true, so
   * overlapping requests and navigation are blocked.
   */
  class WifiSyncToggleTask extends AsyncTask<Boolean, Integer, Boolean> {

    private boolean syncEnabled = false;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      AppState.isFirstRun = true;
      wifiSyncSwitch.setEnabled(false);
      wifiSwitch.setEnabled(false);
      if (secondMenuItem != null) {
        secondMenuItem.setEnabled(false);
        firstMenuItem.setEnabled(false);
      }
      // Captured on the UI thread here because doInBackground must not touch views.
      wifiSyncEnabled = wifiSyncSwitch.isChecked();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
      ControllerRegistry jnicall = gatewayService;
      // Read in the background and kept in a field so onWifiSyncDone can compare it with the
      // switch after the request.
      syncEnabled = jnicall.getDeviceManager().isWiFiAutoConfigEnabled();
      Log.d(TAG, "Is Gateway Wifi Sync Enable = " + syncEnabled);

      if (wifiSyncEnabled) {
        // Both branches send the captured switch state for this device's MAC, then sendData
        // transmits it.
        jnicall.getDeviceManager().addL2WiFiAutoConfigEnable(deviceProfile.getMAC(), wifiSyncEnabled);
      } else {
        jnicall.getDeviceManager().addL2WiFiAutoConfigEnable(deviceProfile.getMAC(), wifiSyncEnabled);
      }
      jnicall.sendData();
      // Publishes with no values; the progress callbacks only forward to the base class.
      publishProgress();
      return true;
    }

    /**
     * doInBackground always returns true, so controls are always re-enabled here. isFirstRun is
     * cleared in every case, which re-enables back and menu actions.
     */
    protected void onWifiSyncDone(final Boolean result) {
      if (result == true) {
        // if from false to true, show popup
        if (syncEnabled == false && wifiSyncSwitch.isChecked() == true) {
          Log.d(TAG, "please open wifi sync");
          showWifiAutoConfigDialog();
        }

        progressBar.setVisibility(View.GONE);
        wifiSwitch.setEnabled(true);
        wifiSyncSwitch.setEnabled(true);
        if (secondMenuItem != null) {
          secondMenuItem.setEnabled(true);
          firstMenuItem.setEnabled(true);
        }
      }
      AppState.isFirstRun = false;
    }

    protected void onWifiSyncProgress(final Integer... items) {
      super.onProgressUpdate(items);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      onWifiSyncDone(result);
    }

    @Override
    protected void onProgressUpdate(final Integer... items) {
      onWifiSyncProgress(items);
    }
  }

  /**
   * Turns the device's Wi-Fi on or off by MAC according to the switch, then re-enables the
   * controls. Both switches are locked while the request runs.
   */
  class WifiToggleTask extends AsyncTask<Boolean, Integer, Boolean> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      AppState.isFirstRun = true;
      wifiSwitch.setEnabled(false);
      wifiSyncSwitch.setEnabled(false);
      if (secondMenuItem != null) {
        secondMenuItem.setEnabled(false);
        firstMenuItem.setEnabled(false);
      }
      // Read on the UI thread before doInBackground runs; the background code relies on this
      // captured value.
      wifiEnabled = wifiSwitch.isChecked();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
      ControllerRegistry jnicall = gatewayService;
      // On sends the Wi-Fi-on command and off sends the Wi-Fi-off command, each keyed by this
      // device's MAC, then sendData transmits it.
      if (wifiEnabled) {
        jnicall.getServerManager().addL2ControlWiFiOn(deviceProfile.getMAC());
        Log.d(TAG, "jnicall.addL2ControlWiFiOnToBuffer= " + deviceProfile.getMAC());
      } else {
        jnicall.getServerManager().addL2ControlWiFiOff(deviceProfile.getMAC());
        Log.d(TAG, "jnicall.addL2ControlWiFiOffToBuffer= " + deviceProfile.getMAC());
      }
      jnicall.sendData();
      publishProgress();
      // Returns null; onToggleWifiDone ignores the result and always unlocks the controls.
      return null;
    }

    protected void onToggleWifiDone(final Boolean result) {
      progressBar.setVisibility(View.GONE);
      wifiSwitch.setEnabled(true);
      wifiSyncSwitch.setEnabled(true);
      if (secondMenuItem != null) {
        secondMenuItem.setEnabled(true);
        firstMenuItem.setEnabled(true);
      }
      // Clearing the flag re-enables back navigation and the toolbar menu actions.
      AppState.isFirstRun = false;
    }

    protected void onWifiProgress(final Integer... items) {
      super.onProgressUpdate(items);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      onToggleWifiDone(result);
    }

    @Override
    protected void onProgressUpdate(final Integer... items) {
      onWifiProgress(items);
    }
  }
}
