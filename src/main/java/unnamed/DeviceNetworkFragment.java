/*
 * Shows the Wi-Fi state of the network: the 2.4 GHz and 5 GHz SSIDs, the gateway host name, and
 * end devices split into an extended-network tab (L2 devices) and a connected-devices tab, each
 * paged through a ViewPager. Loading runs as a chain of AsyncTasks against the controller
 * registry: Ssid24gLoadTask starts GatewayInfoTask, while EndDeviceLoadTask fills the device lists
 * and then calls showExtendedNetwork or showConnectedNetwork. A Timer started in onResume and
 * cancelled in onPause repeats these loads, and the toolbar's Refresh item does the same on
 * demand. Shared AppState fields carry the selected tab, the auto-configuration status, the
 * gateway flag and whether a load is running.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.viewpagerindicator.IconPageIndicator;
import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.GatewayHostInfoProfile;
import com.telvetor.android.jni.model.WiFiRadioProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Must be attached to a MainActivity or PhoneMainActivity that also implements
 * DeviceProfileListener; onAttach casts the activity to both, so any other host throws
 * ClassCastException.
 */
public class DeviceNetworkFragment extends Fragment {
    public static final String TAG = DeviceNetworkFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; onPause cancels whichever Timer was stored last,
     * and a cancelled Timer cannot be scheduled again, which is why startRefreshTimer creates a
     * new one each time.
     */
    private static Timer refreshTimer = null;
    IconPageIndicator pageIndicator;
    DeviceListPagerAdapter pagerAdapter;
    private View rootView;
    private ViewPager viewPager;
    private Activity activity;
    private Context context;
    private LinearLayout plaIconLayout;
    private LinearLayout gatewayLayout;
    private TextView gatewayText;
    private LinearLayout tabLayout;
    private LinearLayout extendedNetworkTab;
    private TextView extendedNetworkTabTitle;
    private ImageView extendedNetworkTabIcon;
    private View extendedNetworkTabLine;
    private LinearLayout connectedDeviceTab;
    private TextView connectedDeviceTabTitle;
    private ImageView connectedDeviceTabIcon;
    private View connectedDeviceTabLine;
    /**
     * Mirrors AppState.uploadSpeed: 0 for the extended-network tab, 1 for the connected-devices
     * tab; the AppState copy is what the next onCreateView restores and what EndDeviceLoadTask
     * reads.
     */
    private int selectedTab;
    private LinearLayout band24gLayout;
    private LinearLayout band5gLayout;
    private TextView ssid24gText;
    private TextView ssid5gText;
    private RelativeLayout autoConfigLayout;
    private RippleView autoConfigRipple;
    private Button autoConfigButton;
    private String gatewayHostName;
    private String gatewayMac;
    /**
     * Raw auto-configuration flag from the gateway host info, copied into AppState.totalSteps;
     * EndDeviceLoadTask hides the auto-configuration row when that copy is 1.
     */
    private int autoConfigEnabled;
    private Toolbar toolbar;
    private PhoneMainActivity phoneActivity;
    private MainActivity mainActivity;
    /**
     * Obtained from the host activity in onAttach; every background task checks it for null and
     * reports failure instead of calling through it.
     */
    private ControllerRegistry jniBridge;
    /**
     * First item of menu_device_network; EndDeviceLoadTask disables it while loading and enables
     * it again when it finishes.
     */
    private MenuItem refreshItem;
    private String deviceName;
    private DeviceProfileListener flowListener;
    /**
     * Full list from the last successful device load; the extended-network adapter receives it
     * alongside the paged L2 devices.
     */
    private ArrayList<EndDeviceProfile> endDevices;
    private ProgressBar progressBar;
    private Ssid24gLoadTask ssid24gTask;
    private EndDeviceLoadTask endDeviceTask;
    /**
     * L2 devices other than the one with the gateway's MAC; only a non-empty list lets the
     * connected-devices tab be clicked and keeps the extended tab shown.
     */
    private ArrayList<EndDeviceProfile> l2Devices;
    /**
     * Every device whose capability type is not L2Device; showConnectedNetwork further keeps only
     * those with guest group 0.
     */
    private ArrayList<EndDeviceProfile> otherDevices;
    private DrawerLayout drawerLayout;
    private QueryScheduler deviceDataHelper;
    private AlertDialog applyDialog;
    private AlertDialog applyingDialog;
    private TimerTask refreshTask;

    /**
     * Must be called on the main thread, as onResume does: the Handler binds to the calling
     * thread's looper, so each tick of the Timer thread is posted back there and the AsyncTasks
     * are created and executed on the UI thread, as AsyncTask requires.
     */
    private void startRefreshTimer() {
        final Handler handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Guards ticks that arrive with no host activity; activity is set in
                        // onAttach and is not cleared anywhere here.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Each tick starts a fresh 2.4 GHz load, which in turn
                                        // starts GatewayInfoTask, and a fresh device load;
                                        // endDeviceTask keeps the newest device load so onPause
                                        // and onDestroy can cancel it.
                                        new Ssid24gLoadTask().execute();
                                        endDeviceTask = new EndDeviceLoadTask();
                                        endDeviceTask.execute();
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

        // Reload the network data every minute, starting after one second
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, (long) 1 * 1000, (long) 60 * 1000);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (AppState.isConfigured) {
            phoneActivity = (PhoneMainActivity) activity;
            jniBridge = phoneActivity.getDataManager();
            toolbar = phoneActivity.getToolbar();
            drawerLayout = phoneActivity.getDrawerLayout();
        } else {
            mainActivity = (MainActivity) activity;
            jniBridge = mainActivity.getGatewayManager();
            toolbar = mainActivity.getToolbar();
        }
        flowListener = (DeviceProfileListener) activity;
        // QueryScheduler is built from the same registry, so it has to come after the branch that
        // sets jniBridge.
        deviceDataHelper = new QueryScheduler(activity, jniBridge);
        // The application context is what the pager adapters receive in showConnectedNetwork and
        // showExtendedNetwork.
        context = activity.getApplicationContext();

        Log.d(TAG, "Permanen Menu Key = " + ViewConfiguration.get(activity).hasPermanentMenuKey());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment, leaving refreshItem
        // unset when EndDeviceLoadTask first touches it.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_device_network, menu);
        // getItem(0) relies on the refresh entry being the first item in the menu resource.
        refreshItem = menu.getItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_network, container, false);

        // The toolbar comes from the host activity set in onAttach, so this does not depend on the
        // layout inflated just above.
        setupToolbar();


        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceName = bundle.getString("device_name");
            Log.d(TAG, "Model Name = " + deviceName);
        }

        plaIconLayout = (LinearLayout) rootView.findViewById(R.id.device_network_pla_icon_linearlayout);
        gatewayLayout = (LinearLayout) rootView.findViewById(R.id.device_network_oneconnect_gateway_linearlayout);
        gatewayText = (TextView) rootView.findViewById(R.id.device_network_oneconnect_gateway_text);
        viewPager = (ViewPager) rootView.findViewById(R.id.device_network_viewpager);
        pageIndicator = (IconPageIndicator) rootView.findViewById(R.id.device_network_viewpager_icon_indicator);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progressbar);
        tabLayout = (LinearLayout) rootView.findViewById(R.id.device_network_tab_linearlayout);
        extendedNetworkTab = (LinearLayout) rootView.findViewById(R.id.device_network_extended_network_tab);
        extendedNetworkTabTitle = (TextView) rootView.findViewById(R.id.device_network_extended_network_tab_title);
        extendedNetworkTabIcon = (ImageView) rootView.findViewById(R.id.device_network_extended_network_tab_icon);
        extendedNetworkTabLine = rootView.findViewById(R.id.device_network_extended_network_tab_line);
        extendedNetworkTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
        connectedDeviceTab = (LinearLayout) rootView.findViewById(R.id.device_network_connected_device_tab);
        connectedDeviceTabTitle = (TextView) rootView.findViewById(R.id.device_network_connected_device_tab_title);
        connectedDeviceTabIcon = (ImageView) rootView.findViewById(R.id.device_network_connected_device_tab_icon);
        connectedDeviceTabLine = rootView.findViewById(R.id.device_network_connected_device_tab_line);
        selectedTab = 0;
        Log.d(TAG, "network tap = " + AppState.uploadSpeed);
        // Any stored value other than 0 selects the connected tab and is normalized: a stored 3,
        // for example, takes the else branch and is written back as 1.
        if (AppState.uploadSpeed == 0) {
            extendedNetworkTabTitle.setText(activity.getResources().getString(R.string.device_network_tab_extended_network));
            extendedNetworkTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
            extendedNetworkTabIcon.setImageResource(R.drawable.pla_extendtab_selected);
            extendedNetworkTabLine.setVisibility(View.VISIBLE);

            connectedDeviceTabTitle.setText(activity.getResources().getString(R.string.device_network_tab_connected_network));
            connectedDeviceTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
            connectedDeviceTabIcon.setImageResource(R.drawable.pla_connecttab_unselected);
            connectedDeviceTabLine.setVisibility(View.GONE);
            selectedTab = 0;
            AppState.uploadSpeed = selectedTab;
        } else {
            extendedNetworkTabTitle.setText(activity.getResources().getString(R.string.device_network_tab_extended_network));
            extendedNetworkTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
            extendedNetworkTabIcon.setImageResource(R.drawable.pla_extendtab_unselected);
            extendedNetworkTabLine.setVisibility(View.GONE);

            connectedDeviceTabTitle.setText(activity.getResources().getString(R.string.device_network_tab_connected_network));
            connectedDeviceTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
            connectedDeviceTabIcon.setImageResource(R.drawable.pla_connecttab_selected);
            connectedDeviceTabLine.setVisibility(View.VISIBLE);

            selectedTab = 1;
            AppState.uploadSpeed = selectedTab;
        }

        // Selecting this tab always re-renders from the current l2Devices; when that list is still
        // null, showExtendedNetwork leaves the pager unchanged.
        extendedNetworkTab.setOnClickListener(new View.OnClickListener() {
            // Static part describing this onClick signature, built once per listener; each click
            // wraps it with the clicked view into a JoinPoint for AspectTracer.
            private final JoinPoint.StaticPart clickJoinPoint = createJoinPoint();

            private JoinPoint.StaticPart createJoinPoint() {
                Factory factory = new Factory("DeviceNetworkFragment.java", getClass());
                return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DeviceNetworkFragment$1", "android.view.View", "v", "", "void"), 217);
            }

            @Override
            public void onClick(View v) {
                JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                extendedNetworkTabTitle.setText(activity.getResources().getString(R.string.device_network_tab_extended_network));
                extendedNetworkTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                extendedNetworkTabIcon.setImageResource(R.drawable.pla_extendtab_selected);
                extendedNetworkTabLine.setVisibility(View.VISIBLE);

                connectedDeviceTabTitle.setText(activity.getResources().getString(R.string.device_network_tab_connected_network));
                connectedDeviceTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                connectedDeviceTabIcon.setImageResource(R.drawable.pla_connecttab_unselected);
                connectedDeviceTabLine.setVisibility(View.GONE);
                selectedTab = 0;
                AppState.uploadSpeed = selectedTab;
                showExtendedNetwork(rootView);
            }
        });

        // Clicks do nothing until a device load has produced at least one L2 device, so with no
        // extended network the tab highlight never moves here.
        connectedDeviceTab.setOnClickListener(new View.OnClickListener() {
            private final JoinPoint.StaticPart clickJoinPoint = createJoinPoint();

            private JoinPoint.StaticPart createJoinPoint() {
                Factory factory = new Factory("DeviceNetworkFragment.java", getClass());
                return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DeviceNetworkFragment$2", "android.view.View", "v", "", "void"), 236);
            }

            @Override
            public void onClick(View v) {
                JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                if (l2Devices != null && l2Devices.size() > 0) {
                    extendedNetworkTabTitle.setText(activity.getResources().getString(R.string.device_network_tab_extended_network));
                    extendedNetworkTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                    extendedNetworkTabIcon.setImageResource(R.drawable.pla_extendtab_unselected);
                    extendedNetworkTabLine.setVisibility(View.GONE);

                    connectedDeviceTabTitle.setText(activity.getResources().getString(R.string.device_network_tab_connected_network));
                    connectedDeviceTabTitle.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                    connectedDeviceTabIcon.setImageResource(R.drawable.pla_connecttab_selected);
                    connectedDeviceTabLine.setVisibility(View.VISIBLE);

                    selectedTab = 1;
                    AppState.uploadSpeed = selectedTab;
                    showConnectedNetwork(rootView);
                }
            }
        });

        band24gLayout = (LinearLayout) rootView.findViewById(R.id.device_network_24g_linearlayout);
        band5gLayout = (LinearLayout) rootView.findViewById(R.id.device_network_5g_linearlayout);
        ssid24gText = (TextView) rootView.findViewById(R.id.device_network_24g_ssid_value);
        ssid5gText = (TextView) rootView.findViewById(R.id.device_network_5g_ssid_value);
        autoConfigLayout = (RelativeLayout) rootView.findViewById(R.id.device_network_autoconfiguration_relativelayout);
        autoConfigButton = (Button) rootView.findViewById(R.id.device_network_autoconfiguration_button);
        autoConfigRipple = (RippleView) rootView.findViewById(R.id.device_network_autoconfiguration);
        // The apply dialog opens when the ripple animation completes, not on the touch itself.
        autoConfigRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            private final JoinPoint.StaticPart rippleJoinPoint = createJoinPoint();

            private JoinPoint.StaticPart createJoinPoint() {
                Factory factory = new Factory("DeviceNetworkFragment.java", getClass());
                return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onComplete", "com.telvetor.fragment.DeviceNetworkFragment$3", "com.andexert.library.RippleView", "rippleView", "", "void"), 266);
            }

            @Override
            public void onComplete(RippleView rippleView) {
                JoinPoint joinPoint = Factory.makeJP(rippleJoinPoint, this, this, rippleView);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                showApplyDialog();
            }
        });
        // Both branches show the tab row whenever featureInfo is set, whatever the guest Wi-Fi
        // group; onResume hides it again right after, until a device load ends.
        if (AppState.featureInfo != null) {
            if (AppState.featureInfo.getGuestWiFiGroup() == 2001) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }
        }


        // Held in ssid24gTask so the refresh menu can replace it; only endDeviceTask is cancelled
        // on pause.
        ssid24gTask = new Ssid24gLoadTask();
        ssid24gTask.execute();

        return rootView;
    }

    // Restart the refresh timer that onPause cancelled
    @Override
    public void onResume() {
        JoinPoint joinPoint = Factory.makeJP(resumeJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        super.onResume();

        // EndDeviceLoadTask.onPostExecute is what shows the tabs again and decides whether the
        // auto-configuration row appears.
        tabLayout.setVisibility(View.GONE);
        autoConfigLayout.setVisibility(View.GONE);

        // Paired with onPause: each resume adds one Timer, and each pause cancels the one held in
        // the static field.
        startRefreshTimer();
    }

    // Stop the device loading and the refresh timer while paused
    @Override
    public void onPause() {
        JoinPoint joinPoint = Factory.makeJP(pauseJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        super.onPause();
        // cancel(true) interrupts the background work; a cancelled AsyncTask gets onCancelled
        // rather than onPostExecute, so none of the post-load UI updates run for it.
        if (endDeviceTask != null) {
            endDeviceTask.cancel(true);
        }
        // The 2.4 GHz and gateway tasks are not cancelled here and can still finish after the
        // pause.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Repeats the device-load cancellation of onPause; cancelling a task that has already
        // finished or been cancelled has no effect.
        super.onDestroy();
        if (endDeviceTask != null) {
            endDeviceTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Builds a non-cancelable confirm dialog from alertdialog_pla_ap_wifi_apply, so back and
     * outside taps do not close it and the user must pick Yes or No. An exception while building
     * is printed and no dialog appears.
     */
    private void showApplyDialog() {
        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setCancelable(false);
            View view = activity.getLayoutInflater().inflate(R.layout.alertdialog_pla_ap_wifi_apply, null);
            TextView description = (TextView) view.findViewById(R.id.description);
            TextView yes = (TextView) view.findViewById(R.id.yes);
            TextView no = (TextView) view.findViewById(R.id.no);

            yes.setOnClickListener(new View.OnClickListener() {
                private final JoinPoint.StaticPart clickJoinPoint = createJoinPoint();

                private JoinPoint.StaticPart createJoinPoint() {
                    Factory factory = new Factory("DeviceNetworkFragment.java", getClass());
                    return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DeviceNetworkFragment$5", "android.view.View", "v", "", "void"), 793);
                }

                @Override
                public void onClick(View view) {
                    JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, view);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    // Closes the confirm dialog first; ApplyConfigTask.onPreExecute then shows the
                    // separate applying dialog.
                    applyDialog.dismiss();
                    new ApplyConfigTask().execute();
                }
            });
            no.setOnClickListener(new View.OnClickListener() {
                private final JoinPoint.StaticPart clickJoinPoint = createJoinPoint();

                private JoinPoint.StaticPart createJoinPoint() {
                    Factory factory = new Factory("DeviceNetworkFragment.java", getClass());
                    return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DeviceNetworkFragment$6", "android.view.View", "v", "", "void"), 801);
                }

                @Override
                public void onClick(View view) {
                    JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, view);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    applyDialog.dismiss();
                }
            });

            adb.setView(view);
            // applyDialog is overwritten on each call, and the Yes and No listeners dismiss
            // whatever dialog the field holds when they are clicked.
            applyDialog = adb.create();
            applyDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable dialog with no buttons; only ApplyConfigTask.onPostExecute dismisses it,
     * through the applyingDialog field.
     */
    private void showApplyingDialog() {
        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setCancelable(false);
            View view = activity.getLayoutInflater().inflate(R.layout.alertdialog_pla_ap_applying, null);
            TextView description = (TextView) view.findViewById(R.id.description);

            adb.setView(view);
            applyingDialog = adb.create();
            applyingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds pages from otherDevices and installs a new pager adapter; called from the connected
     * tab click and from EndDeviceLoadTask.onPostExecute. The rootView parameter is not read.
     */
    private void showConnectedNetwork(View rootView) {

        ArrayList<List<EndDeviceProfile>> pageList = new ArrayList<List<EndDeviceProfile>>();

        // Only devices outside the guest group are listed
        ArrayList<EndDeviceProfile> tmpDevices = new ArrayList<EndDeviceProfile>();
        if (otherDevices != null) {
            for (int i = 0; i < otherDevices.size(); i++) {
                if (otherDevices.get(i).getGuestGroup() == 0) {
                    tmpDevices.add(otherDevices.get(i));
                }
            }
        }

        // Example with 10 listed devices: configured gives subLists [0,4), [4,8), [8,10), three
        // pages with the indicator shown; unconfigured gives [0,6), [6,10), two pages. The pages
        // are subList views of tmpDevices, which is not modified afterwards.
        if (tmpDevices.size() > 0) {
            if (AppState.isConfigured) {
                //Put up to four devices on each page
                for (int i = 0; i < tmpDevices.size(); i += 4) {
                    int end = Math.min(i + 4, tmpDevices.size());
                    pageList.add(tmpDevices.subList(i, end));
                }
            } else {
                //Put up to six devices on each page
                for (int i = 0; i < tmpDevices.size(); i += 6) {
                    int end = Math.min(i + 6, tmpDevices.size());
                    pageList.add(tmpDevices.subList(i, end));
                }
            }

            if (AppState.isConfigured) {
                // The adapter gets both the pages and the unfiltered otherDevices list, guest
                // devices included.
                pagerAdapter = new DeviceListPagerAdapter(this, phoneActivity, context, pageList, otherDevices, null);
            } else {
                pagerAdapter = new DeviceListPagerAdapter(this, mainActivity, context, pageList, otherDevices, null);
            }
            if (pagerAdapter == null) {
                Log.d(TAG, "phone_adapter is null");
            } else if (pageList.size() > 0) {
                viewPager.setAdapter(pagerAdapter);

                // l2Devices is non-null here: tmpDevices can only be non-empty after a device
                // load, which creates l2Devices together with otherDevices. With no L2 devices the
                // connected tab loses its highlight.
                if(l2Devices.size() <= 0) {
                    connectedDeviceTabTitle.setText(activity.getResources().getString(R.string.device_network_tab_connected_network));
                    connectedDeviceTabTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
                    connectedDeviceTabIcon.setImageResource(R.drawable.pla_connecttab_unselected);
                    connectedDeviceTabLine.setVisibility(View.GONE);
                }

                // The indicator is attached in both cases and only hidden for a single page;
                // notifyDataSetChanged rebuilds its icons for the new adapter.
                if(pageList.size() > 1) {

                    pageIndicator.setViewPager(viewPager);
                    pageIndicator.setVisibility(View.VISIBLE);
                    pageIndicator.notifyDataSetChanged();
                } else if(pageList.size() <= 1) {
                    pageIndicator.setViewPager(viewPager);
                    pageIndicator.setVisibility(View.GONE);
                    pageIndicator.notifyDataSetChanged();
                }
            }

        } else {
            // With no listed devices the pager is cleared instead of keeping the previous pages.
            viewPager.setAdapter(null);
            pageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Same paging as showConnectedNetwork over l2Devices, but four per page for either host: 5
     * devices give [0,4) and [4,5). The adapter receives the full endDevices list. A null
     * l2Devices changes nothing; an empty one clears the pager.
     */
    private void showExtendedNetwork(View rootView) {

        ArrayList<List<EndDeviceProfile>> pageList = new ArrayList<List<EndDeviceProfile>>();
        if (l2Devices != null) {
            if (l2Devices.size() > 0) {
                if (AppState.isConfigured) {
                    //Put up to four devices on each page
                    for (int i = 0; i < l2Devices.size(); i += 4) {
                        int end = Math.min(i + 4, l2Devices.size());
                        pageList.add(l2Devices.subList(i, end));
                    }
                } else {
                    //Put up to four devices on each page
                    for (int i = 0; i < l2Devices.size(); i += 4) {
                        int end = Math.min(i + 4, l2Devices.size());
                        pageList.add(l2Devices.subList(i, end));
                    }
                }


                if (AppState.isConfigured) {
                    pagerAdapter = new DeviceListPagerAdapter(this, phoneActivity, context, pageList, endDevices, null);
                } else {
                    pagerAdapter = new DeviceListPagerAdapter(this, mainActivity, context, pageList, endDevices, null);
                }
                if (pagerAdapter == null) {
                    Log.d(TAG, "phone_adapter is null");
                } else if (pageList.size() > 0) {
                    viewPager.setAdapter(pagerAdapter);
                    if(pageList.size() > 1) {
                        pageIndicator.setViewPager(viewPager);
                        pageIndicator.setVisibility(View.VISIBLE);
                        pageIndicator.notifyDataSetChanged();
                    } else if(pageList.size() <= 1) {
                        pageIndicator.setViewPager(viewPager);
                        pageIndicator.setVisibility(View.GONE);
                        pageIndicator.notifyDataSetChanged();
                    }
                }

            } else {
                viewPager.setAdapter(null);
                pageIndicator.setVisibility(View.GONE);
            }
        }
    }

    private void setupToolbar() {
        // Does nothing when the host returned no toolbar. The drawer is offered only for the
        // configured host; otherwise a transparent icon fills the slot and no navigation listener
        // is set here.
        if (toolbar != null) {
            if (AppState.isConfigured) {
                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    private final JoinPoint.StaticPart clickJoinPoint = createJoinPoint();

                    private JoinPoint.StaticPart createJoinPoint() {
                        Factory factory = new Factory("DeviceNetworkFragment.java", getClass());
                        return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DeviceNetworkFragment$7", "android.view.View", "v", "", "void"), 882);
                    }

                    @Override
                    public void onClick(View v) {
                        JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
                        AspectTracer.getInstance().logCallWithArgs(joinPoint);
                        // The walkthrough flag is loaded before it is read; while it is true the
                        // tap goes to the drawer tutorial instead of opening the drawer.
                        DeviceSettings.getInstance(activity).loadNavigationGwWalkthrough();
                        Log.d(TAG, "status = " + DeviceSettings.getInstance(activity).isNavigationGwWalkthrough());

                        if (DeviceSettings.getInstance(activity).isNavigationGwWalkthrough()) {
                            flowListener.navigateTo(AppState.FragmentType.NAVIGATIONDRAWERTUTORIAL);
                        } else {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                    }
                });
            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
            }

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                private final JoinPoint.StaticPart menuJoinPoint = createJoinPoint();

                private JoinPoint.StaticPart createJoinPoint() {
                    Factory factory = new Factory("DeviceNetworkFragment.java", getClass());
                    return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.DeviceNetworkFragment$8", "android.view.MenuItem", "item", "", "boolean"), 894);
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    JoinPoint joinPoint = Factory.makeJP(menuJoinPoint, this, this, item);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    // Refresh is ignored while a load is still running
                    if (AppState.isFirstRun == false) {
                        // The match is on the exact title text "Refresh". Clearing the adapter
                        // first empties the pager until the new device load renders.
                        if (item.getTitle().equals("Refresh")) {
                            viewPager.setAdapter(null);

                            ssid24gTask = new Ssid24gLoadTask();
                            ssid24gTask.execute();
                            endDeviceTask = new EndDeviceLoadTask();
                            endDeviceTask.execute();
                        }
                    }

                    // Returning false reports the click as not consumed, so the normal menu
                    // handling can still run.
                    return false;
                }
            });
        }
    }

    /**
     * Static initializers run in textual order: the static block below runs before the later
     * declarations, which have no initializer and so keep the values it assigns; giving them one,
     * even null, would overwrite those values.
     */
    private static JoinPoint.StaticPart pauseJoinPoint;

    static {
        initJoinPoints();
    }

    private static JoinPoint.StaticPart resumeJoinPoint;
    private static JoinPoint.StaticPart backPressJoinPoint;

    // AspectJ join points for tracing the lifecycle callbacks
    private static void initJoinPoints() {
        // Each static part records the signature of a lifecycle method; onPause and onResume wrap
        // theirs in a JoinPoint on each call and pass it to AspectTracer.
        Factory factory = new Factory("DeviceNetworkFragment.java", DeviceNetworkFragment.class);

        pauseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.fragment.DeviceNetworkFragment", "", "", "", "void"), 285);
        resumeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.DeviceNetworkFragment", "", "", "", "void"), 303);
        backPressJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.DeviceNetworkFragment", "", "", "", "void"), 310);
    }

    /**
     * Started only from Ssid24gLoadTask.onPostExecute. It reads the radio status, the 5 GHz SSID
     * and the gateway host info, stores the host name, MAC and auto-configuration flag in fields
     * that EndDeviceLoadTask and onPostExecute read, and sets AppState.totalSteps and
     * AppState.stepNumber.
     */
    class GatewayInfoTask extends AsyncTask<String, String, Boolean> {

        WiFiRadioProfile radioProfile;
        String ssid5g;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks a load as running so the refresh menu is ignored; only
            // EndDeviceLoadTask.onPostExecute clears the flag and hides the progress bar after a
            // normal load.
            AppState.isFirstRun = true;

            autoConfigLayout.setVisibility(View.GONE);
            autoConfigLayout.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean loadSuccess = false;
            if (jniBridge != null) {
                radioProfile = jniBridge.getProfileManager().getWiFiRadioProfile2();
                Log.d(TAG, "radio profile 24g = " + radioProfile.get_24gStatus());
                Log.d(TAG, "radio profile 5g = " + radioProfile.get_5gStatus());
                // The value requested with band 2 is what fills the 5 GHz SSID field, as band 1
                // fills the 2.4 GHz field in Ssid24gLoadTask.
                ssid5g = jniBridge.getNetworkManager().getWiFiSsidByBand(2);

                GatewayHostInfoProfile gatewayHost = jniBridge.getDeviceManager().getGatewayHostInfo2();
                // Written on the background thread and read later by EndDeviceLoadTask, which
                // leaves out the L2 device whose MAC matches gatewayMac.
                gatewayHostName = gatewayHost.getHostName();
                gatewayMac = gatewayHost.getHostMAC();
                autoConfigEnabled = gatewayHost.isAutoConfigEnable();
                AppState.totalSteps = autoConfigEnabled;
                Log.d(TAG, "ONE Connect GW MAC = " + gatewayMac);
                Log.d(TAG, "ONE Connect GW Auto Config Status = " + AppState.totalSteps);

                //A ONE Connect gateway exists on the network if its host name is not empty
                if (gatewayHostName.length() > 0) {
                    AppState.stepNumber = 1;
                } else {
                    AppState.stepNumber = 0;
                }

                loadSuccess = true;
            }

            return loadSuccess;
        }

        @Override
        protected void onPostExecute(Boolean loadSuccess) {
            if (loadSuccess == true) {
                // Only three status pairs are handled: (0,1) shows just 5 GHz, (1,0) just 2.4 GHz,
                // (1,1) both; any other pair, such as (0,0), leaves the rows as they were.
                if (radioProfile.get_24gStatus() == 0 && radioProfile.get_5gStatus() == 1) {
                    band24gLayout.setVisibility(View.GONE);
                    band5gLayout.setVisibility(View.VISIBLE);
                } else if (radioProfile.get_24gStatus() == 1 && radioProfile.get_5gStatus() == 0) {
                    band24gLayout.setVisibility(View.VISIBLE);
                    band5gLayout.setVisibility(View.GONE);
                } else if (radioProfile.get_24gStatus() == 1 && radioProfile.get_5gStatus() == 1) {
                    band24gLayout.setVisibility(View.VISIBLE);
                    band5gLayout.setVisibility(View.VISIBLE);
                }

                ssid5gText.setText(ssid5g);
                Log.d(TAG, "is one connect gateway exist = " + AppState.stepNumber);
                // The gateway row is made visible either way; only the label text differs.
                if (AppState.stepNumber == 1) {
                    gatewayText.setText(gatewayHostName);
                    gatewayLayout.setVisibility(View.VISIBLE);
                    gatewayText.setVisibility(View.VISIBLE);

                } else {
                    gatewayText.setText("");
                    gatewayLayout.setVisibility(View.VISIBLE);
                    gatewayText.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Runs after Yes in the apply dialog: shows the applying dialog and progress, calls
     * setApWiFiAutoConfig in the background, then closes both. The returned result does not change
     * what onPostExecute does.
     */
    class ApplyConfigTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showApplyingDialog();
            // This task leaves isFirstRun true, so the refresh menu stays ignored until the next
            // EndDeviceLoadTask finishes.
            AppState.isFirstRun = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean applySuccess = false;
            if (jniBridge != null) {
                jniBridge.getDeviceManager().setApWiFiAutoConfig();
                applySuccess = true;
            }

            return applySuccess;
        }

        @Override
        protected void onPostExecute(final Boolean applySuccess) {
            if (applySuccess) {
            }

            try {
                // The 2000 ms wait runs in onPostExecute on the UI thread, before the applying
                // dialog is dismissed.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (applyingDialog != null) {
                applyingDialog.dismiss();
            }
            progressBar.setVisibility(View.GONE);

        }

    }

    /**
     * First step of each load: fetches the band 1 SSID and, only when it is non-null, shows it and
     * starts GatewayInfoTask. A null SSID ends the chain, so the gateway info and band rows keep
     * their previous state.
     */
    class Ssid24gLoadTask extends AsyncTask<String, String, Boolean> {

        String ssid24g;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same running flag and progress setup as GatewayInfoTask; the auto-configuration row
            // stays hidden until EndDeviceLoadTask shows it again.
            AppState.isFirstRun = true;

            autoConfigLayout.setVisibility(View.GONE);
            autoConfigLayout.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean ssidExist = false;
            if (jniBridge != null) {
                ssid24g = jniBridge.getNetworkManager().getWiFiSsidByBand(1);
                if (ssid24g != null) {
                    ssidExist = true;
                }
            }

            return ssidExist;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success == true) {
                ssid24gText.setText(ssid24g);

                GatewayInfoTask getGatewayInfoTask = new GatewayInfoTask();
                getGatewayInfoTask.execute();
            }
        }

    }

    /**
     * Fetches end devices, splits them into l2Devices and otherDevices, picks the tab content from
     * AppState.uploadSpeed and the auto-configuration row from AppState.totalSteps, then restores
     * the screen, menu and tab controls.
     */
    class EndDeviceLoadTask extends AsyncTask<String, String, Boolean> {

        int loadState = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;

            // AppState.window must already be set; the keep-screen-on flag is cleared again in
            // onPostExecute.
            AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            refreshItem.setEnabled(false);
            autoConfigLayout.setEnabled(false);

            tabLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean loadSuccess = false;

            // Fresh lists are created on every run before any check, so a failed load leaves both
            // empty.
            l2Devices = new ArrayList<EndDeviceProfile>();
            otherDevices = new ArrayList<EndDeviceProfile>();

            if (jniBridge != null) {
                // When AppState.isRouterReady is true nothing is fetched and the task reports
                // failure, which sends onPostExecute to the flow selection screen.
                if (AppState.isRouterReady == false) {
                    endDevices = jniBridge.getServerManager().getEndDevices();
                    if (endDevices != null) {

                        // L2 devices other than the gateway form the extended network
                        for (int i = 0; i < endDevices.size(); i++) {
                            if (endDevices.get(i).getCapabilityType().equalsIgnoreCase("L2Device")) {
                                // gatewayMac holds what the last GatewayInfoTask stored; while it
                                // is null, equalsIgnoreCase returns false, so every L2 device is
                                // kept.
                                if (!endDevices.get(i).getMAC().equalsIgnoreCase(gatewayMac)) {
                                    l2Devices.add(endDevices.get(i));
                                }
                            } else {
                                otherDevices.add(endDevices.get(i));
                            }

                        }

                        loadSuccess = true;
                    } else {
                        Log.d(TAG, "endDeviceList is null");
                    }
                }
            } else {
                Log.d(TAG, "JNICall is null");
            }

            return loadSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Example: tab 0 with two L2 devices and totalSteps 0 shows and enables the
            // auto-configuration row and renders the extended network; the same data on tab 1
            // renders the connected devices instead, with the extended tab still shown.
            if (success == true) {
                if (endDevices != null && endDevices.size() > 0) {
                    if (AppState.uploadSpeed == 0) {
                        if (l2Devices.size() > 0) {
                            if (AppState.totalSteps == 1) {
                                autoConfigLayout.setVisibility(View.GONE);
                                autoConfigLayout.setEnabled(false);
                            } else {
                                autoConfigLayout.setVisibility(View.VISIBLE);
                                autoConfigLayout.setEnabled(true);
                            }
                            extendedNetworkTab.setVisibility(View.VISIBLE);
                            autoConfigButton.setEnabled(true);
                            autoConfigButton.setTextColor(getActivity().getResources().getColor(R.color.color_17ffff));
                            showExtendedNetwork(rootView);
                        } else {
                            extendedNetworkTab.setVisibility(View.GONE);
                            autoConfigLayout.setVisibility(View.GONE);
                            autoConfigLayout.setEnabled(false);
                            autoConfigButton.setEnabled(false);
                            autoConfigButton.setTextColor(getActivity().getResources().getColor(R.color.color_bdbdbd));
                            showConnectedNetwork(rootView);
                        }
                    } else {
                        if (l2Devices.size() > 0) {
                            // On this tab, when totalSteps is 1, the button's enabled state and
                            // color are left as they were.
                            if (AppState.totalSteps == 1) {
                                autoConfigLayout.setVisibility(View.GONE);
                                autoConfigLayout.setEnabled(false);
                            } else {
                                autoConfigLayout.setVisibility(View.VISIBLE);
                                autoConfigLayout.setEnabled(true);
                                autoConfigButton.setEnabled(true);
                                autoConfigButton.setTextColor(getActivity().getResources().getColor(R.color.color_17ffff));
                            }
                            extendedNetworkTab.setVisibility(View.VISIBLE);
                            showConnectedNetwork(rootView);
                        } else {
                            extendedNetworkTab.setVisibility(View.GONE);
                            autoConfigLayout.setVisibility(View.GONE);
                            autoConfigLayout.setEnabled(false);
                            autoConfigButton.setEnabled(false);
                            autoConfigButton.setTextColor(getActivity().getResources().getColor(R.color.color_bdbdbd));
                            showConnectedNetwork(rootView);
                        }
                    }
                } else {
                    // A successful but empty list hides only the extended tab; the pager keeps
                    // whatever it showed.
                    Log.d(TAG, "end device list is null or size less than 0");

                    extendedNetworkTab.setVisibility(View.GONE);
                }
            } else {
                Log.d(TAG, "Async Task return false");
                // Any failure, whether a null registry, a ready router or a null device list,
                // leaves this screen for the flow selection fragment.
                flowListener.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
            }

            // These steps run on success and failure alike; autoConfigLayout is re-enabled even
            // when it was hidden above, and isFirstRun is cleared so the refresh menu works again.
            loadState = 0;
            progressBar.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            AppState.isFirstRun = false;

            AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            refreshItem.setEnabled(true);
            autoConfigLayout.setEnabled(true);
        }
    }

}
