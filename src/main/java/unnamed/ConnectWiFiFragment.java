/*
 * Shows a connection screen whose model image and description depend on AppState.networkMode, with
 * a ripple-wrapped button that turns on repeater mode and moves to Wi-Fi selection. onAttach takes
 * the shared toolbar, and the drawer layout when configured, from whichever main activity
 * AppState.isConfigured selects, then casts the host to DeviceProfileListener. onCreateView hides
 * the toolbar's back action, binds views, resetting isRepeaterMode, registers the ripple listener
 * and then fills in the image and text.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

public class ConnectWiFiFragment extends Fragment {

    private static final String TAG = ConnectWiFiFragment.class.getSimpleName();

    private DeviceProfileListener navigationCallback;

    private Activity activity;
    private View rootView;

    private MenuItem menuItem;
    private Toolbar toolbar;
    /**
     * Assigned only when AppState.isConfigured is true; otherwise it stays null.
     */
    private DrawerLayout drawerLayout;

    private RippleView connectRipple;
    private Button connectWifiSettingButton;
    private TextView descriptionText;
    private ImageView modelImage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;

        if(AppState.isConfigured){
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        }
        else {
            toolbar = MainActivity.getToolbar();
        }

        // Throws ClassCastException during attach if the host does not implement
        // DeviceProfileListener.
        navigationCallback = (DeviceProfileListener) activity;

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
        // The first item of the inflated menu is disabled so it shows but cannot be tapped.
        menuItem = menu.getItem(0);
        if (menuItem != null) {
            menuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_connect_wifi, container, false);
        initNavigation();
        // bindViews must come before the listener setup and the switch below, which dereference
        // the fields it assigns.
        bindViews();
        // Navigation happens in the ripple-complete callback rather than a plain click listener,
        // so the ripple animation plays before the screen changes.
        connectRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // This is the only place that sets repeater mode to true; bindViews cleared it, so
                // leaving this screen without tapping keeps it false.
                AppState.isRepeaterMode = true;
                navigationCallback.navigateTo(AppState.FragmentType.WIFISELECTIONFRAGMENT);
            }
        });

        // networkMode comes from the pack list's position, 1 to 7. Values 1 and 4, 2 and 5, and 3
        // and 6 show the same image and label, and 7 has its own. For example, tapping the fourth
        // pack gives 4, which shows the same as 1. Any other value hits default and leaves the
        // layout's own image and text.
        switch (AppState.networkMode){
            case 1:
                modelImage.setImageResource(R.drawable.reconnect_nbg_6815);
                // String.format fills the model label into the format string resource, using the
                // default locale.
                String networkDescription1 = String.format(activity.getResources().getString(R.string.connection_wifi_fail_description), "NBG6815");
                descriptionText.setText(networkDescription1);
                break;
            case 2:
                modelImage.setImageResource(R.drawable.reconnect_armor_z2);
                String networkDescription2 = String.format(activity.getResources().getString(R.string.connection_wifi_fail_description), "ARMOR Z2");
                descriptionText.setText(networkDescription2);
                break;
            case 3:
                modelImage.setImageResource(R.drawable.reconnect_nbg_6617);
                String networkDescription3 = String.format(activity.getResources().getString(R.string.connection_wifi_fail_description), "NBG6617");
                descriptionText.setText(networkDescription3);
                break;
            case 4:
                modelImage.setImageResource(R.drawable.reconnect_nbg_6815);
                String networkDescription4 = String.format(activity.getResources().getString(R.string.connection_wifi_fail_description), "NBG6815");
                descriptionText.setText(networkDescription4);
                break;
            case 5:
                modelImage.setImageResource(R.drawable.reconnect_armor_z2);
                String networkDescription5 = String.format(activity.getResources().getString(R.string.connection_wifi_fail_description), "ARMOR Z2");
                descriptionText.setText(networkDescription5);
                break;
            case 6:
                modelImage.setImageResource(R.drawable.reconnect_nbg_6617);
                String networkDescription6 = String.format(activity.getResources().getString(R.string.connection_wifi_fail_description), "NBG6617");
                descriptionText.setText(networkDescription6);
                break;
            case 7:
                modelImage.setImageResource(R.drawable.reconnect_nbg_6604);
                String networkDescription7 = String.format(activity.getResources().getString(R.string.connection_wifi_fail_description), "NBG6604");
                descriptionText.setText(networkDescription7);
                break;
            default:
                break;
        }

        return rootView;
    }


    private void bindViews() {
        // Cleared each time the view is built, so a value left by an earlier visit does not carry
        // over.
        AppState.isRepeaterMode = false;
        connectRipple = (RippleView) rootView.findViewById(R.id.connect_wifi_setting_ripple);
        connectWifiSettingButton = (Button) rootView.findViewById(R.id.connect_wifi_setting);
        descriptionText = (TextView) rootView.findViewById(R.id.description);
        modelImage = (ImageView) rootView.findViewById(R.id.model_image);
    }

    public void initNavigation() {
        // A transparent icon with a no-op listener leaves the shared toolbar's navigation slot
        // blank and inert, replacing the handler an earlier screen set, so the toolbar offers no
        // way back here.
        toolbar.setNavigationIcon(R.drawable.transparent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }



}
