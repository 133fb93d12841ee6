/*
 * Shows the details of one end device passed in through the fragment arguments: its display name,
 * an icon chosen by host type, its MAC address and, when positive, its link rate. onAttach takes
 * the controller and the shared toolbar from PhoneMainActivity or MainActivity, depending on
 * AppState.isConfigured, and builds a QueryScheduler from them. onResume starts that scheduler and
 * onPause stops it. The toolbar back button and goBack both send the activity's
 * DeviceProfileListener to the home network screen. The "Edit" menu item hands the device, its
 * position and its list to removeDevice, and each handler first records a join point with
 * AspectTracer.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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
import android.widget.TextView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class PureL2DeviceInfoFragment extends Fragment{
    public static final String TAG = PureL2DeviceInfoFragment.class.getSimpleName();

    private View rootView;
    private Toolbar toolbar;
    private ImageView deviceImage;
    private TextView deviceNameView;
    private TextView macAddressView;
    private LinearLayout linkRateLayout;
    private TextView linkRateView;
    /**
     * Starts as an empty profile, but onCreateView replaces it with the "device_profile" argument;
     * the menu handler passes that replaced instance to removeDevice.
     */
    private EndDeviceProfile deviceProfile = new EndDeviceProfile();
    private int devicePosition;
    private DeviceProfileListener listener;
    private ProgressBar loadingBar;
    private QueryScheduler networkInfoHelper;
    private ControllerRegistry activityHelper;
    private Menu optionsMenu;
    private MenuItem editMenuItem;
    private ArrayList<EndDeviceProfile> deviceList = new ArrayList<>();
    private Bundle arguments;
    /**
     * Host type minus one, so host type 7 gives index 6; it is only used as the first argument of
     * removeDevice.
     */
    private int deviceTypeIndex;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DeviceProfileListener, or this cast throws
        // ClassCastException during attach.
        listener = (DeviceProfileListener) activity;
        // Both branches set activityHelper and toolbar together, so the scheduler built below
        // always gets the controller that matches the chosen activity.
        if (AppState.isConfigured) {
            activityHelper = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            activityHelper = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }

        // Built once per attach, so it already exists when onResume calls start and onPause calls
        // stop.
        networkInfoHelper  = new QueryScheduler(activity, activityHelper);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, and the edit menu would not
        // appear in the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);
        optionsMenu = menu;
        // Keeps the first item of menu_edit alongside the menu it came from.
        editMenuItem = optionsMenu.getItem(0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pure_l2_device_info, container, false);
        setupToolbar();
        bindViews();

        arguments = getArguments();
        // The arguments must carry "device_profile" and "device_list"; if either is absent, the
        // getName() or size() call in the logs below dereferences null.
        deviceProfile = (EndDeviceProfile) arguments.getSerializable("device_profile");
        devicePosition = arguments.getInt("device_position");
        deviceList = (ArrayList<EndDeviceProfile>) arguments.getSerializable("device_list");
        Log.d(TAG, "Device Profile = " + deviceProfile.getName());
        Log.d(TAG, "Device Position = " + devicePosition);
        Log.d(TAG, "Device Profile List = " + deviceList.size());

        // A user-defined name wins; a null or empty one falls back to the device's own name.
        if (deviceProfile.getUserDefineName() == null || deviceProfile.getUserDefineName().isEmpty()) {
            deviceNameView.setText(deviceProfile.getName());
        } else {
            deviceNameView.setText(deviceProfile.getUserDefineName());
        }

        Log.d(TAG, "End Device Type = " + deviceProfile.getHostType());
        deviceTypeIndex = deviceProfile.getHostType() -1;
        // Host types 1 to 12 each pick their own icon, for example 7 gives the smartphone image;
        // any other value matches no case and leaves the image the layout defines.
        switch (deviceProfile.getHostType()) {
            case 10:
                deviceImage.setImageResource(R.drawable.info_device_router);
                break;
            case 2:
                deviceImage.setImageResource(R.drawable.info_device_nb);
                break;
            case 9:
                deviceImage.setImageResource(R.drawable.info_device_pad);
                break;
            case 7:
                deviceImage.setImageResource(R.drawable.info_device_smartphone);
                break;
            case 1:
                deviceImage.setImageResource(R.drawable.info_device_pc);
                break;
            case 5:
                deviceImage.setImageResource(R.drawable.info_device_pla);
                break;
            case 3:
                deviceImage.setImageResource(R.drawable.info_device_ap);
                break;
            case 6:
                deviceImage.setImageResource(R.drawable.info_device_repeater);
                break;
            case 4:
                deviceImage.setImageResource(R.drawable.info_device_nas);
                break;
            case 8:
                deviceImage.setImageResource(R.drawable.info_device_others);
                break;
            case 11:
                deviceImage.setImageResource(R.drawable.info_device_watch);
                break;
            case 12:
                deviceImage.setImageResource(R.drawable.info_device_game);
                break;
        }

        Log.i(TAG, "endDevice.getHostType()=" + deviceProfile.getHostType());

        macAddressView.setText(deviceProfile.getMAC());
        Log.d(TAG, "endDevice.getMAC()=" + deviceProfile.getMAC());

        // A rate of 0 or below hides the whole row with GONE, so it takes no space; a rate of 54
        // shows the row with the text "54".
        if (deviceProfile.getPhyRate() > 0) {
            linkRateLayout.setVisibility(View.VISIBLE);
            linkRateView.setText(String.valueOf(deviceProfile.getPhyRate()));
        } else {
            linkRateLayout.setVisibility(View.GONE);
        }
        Log.d(TAG, "endDevice.getPhyRate()=" + deviceProfile.getPhyRate());

        return rootView;
    }

    /**
     * Looks up views inside rootView, so it only works after onCreateView has inflated it; it
     * hides the loading bar again on every call, including the repeat from onResume.
     */
    private void bindViews() {
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pure_l2_info_loading_progressbar);
        loadingBar.setVisibility(View.GONE);

        deviceNameView = (TextView) rootView.findViewById(R.id.pure_l2_info_device_name);
        deviceImage = (ImageView) rootView.findViewById(R.id.pure_l2_info_device_image);
        macAddressView = (TextView) rootView.findViewById(R.id.pure_l2_info_mac_address);
        linkRateLayout = (LinearLayout) rootView.findViewById(R.id.pure_l2_info_link_rate_linearlayout);
        linkRateView = (TextView) rootView.findViewById(R.id.pure_l2_info_link_rate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static descriptors built once by initJoinPoints; onResume and goBack pass them to
     * Factory.makeJP so that AspectTracer can log each call.
     */
    private static JoinPoint.StaticPart onResumePointcut;
    private static JoinPoint.StaticPart onBackPressedPointcut;
    private static void initJoinPoints() {
        Factory factory = new Factory("PureL2DeviceInfoFragment.java", PureL2DeviceInfoFragment.class);
        onResumePointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.PureL2DeviceInfoFragment", "", "", "", "void"), 109);
        onBackPressedPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.PureL2DeviceInfoFragment", "", "", "", "void"), 223);
    }

    public void goBack() {
        JoinPoint j = Factory.makeJP(onBackPressedPointcut, this, this);
        AspectTracer.getInstance().logCall(j);
        listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }


    @Override
    public void onResume() {
        // The call is logged before super.onResume runs.
        JoinPoint j = Factory.makeJP(onResumePointcut, this, this);
        AspectTracer.getInstance().logCall(j);

        super.onResume();

        // Repeated on every resume because the toolbar is shared: the other fragments shown here
        // also set its icon and listeners, so this puts back this screen's back button and edit
        // handler.
        setupToolbar();
        bindViews();

        // Paired with stop in onPause, so the scheduler only runs while this fragment is resumed.
        networkInfoHelper.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        networkInfoHelper.stop();
    }

    static {
        // Runs when the class is first initialized, before any instance exists, so the pointcuts
        // are set before onResume or goBack can use them.
        initJoinPoints();
    }



    private void setupToolbar(){
        // With no toolbar, nothing is configured and neither handler below is installed.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icon_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                // join point describing this handler for the tracing aspect
                private final Factory factory = new Factory("PureL2DeviceInfoFragment.java", getClass());
                private final JoinPoint.StaticPart onClickPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.PureL2DeviceInfoFragment$1", "android.view.View", "v", "", "void"), 238);

                @Override
                public void onClick(View v) {
                    JoinPoint j = Factory.makeJP(onClickPointcut, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(j);
                    // Goes to the same screen as goBack.
                    listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                // join point describing this handler for the tracing aspect
                private final Factory factory = new Factory("PureL2DeviceInfoFragment.java", getClass());
                private final JoinPoint.StaticPart onMenuItemClickPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.PureL2DeviceInfoFragment$2", "android.view.MenuItem", "item", "", "boolean"), 245);

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    JoinPoint j = Factory.makeJP(onMenuItemClickPointcut, this, this, item);
                    AspectTracer.getInstance().logCallWithArgs(j);
                    // Compares the item's title to the text "Edit" exactly; any other title skips
                    // removal.
                    if (item.getTitle().equals("Edit")) {
                        listener.removeDevice(deviceTypeIndex, deviceProfile, devicePosition, deviceList);
                    }
                // Returning false reports the click as not consumed.
                return false;
                }
            });
        }
    }
}
