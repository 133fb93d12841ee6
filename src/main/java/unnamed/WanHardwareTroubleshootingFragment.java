/*
 * Shows a troubleshooting screen for a failed hardware connection. It fills two text views and an
 * image according to AppState.networkMode, and offers one button that moves on to the connection
 * screen. onAttach picks the controller and toolbar from one of two host activities, based on
 * AppState.isConfigured, and keeps the host as the navigator. onCreate requests an options menu.
 * onCreateView inflates the layout, adjusts the toolbar, looks up the views and fills them,
 * reading fields that the fragment lifecycle has already set in onAttach.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import unnamed.AppState.FragmentType;

public class WanHardwareTroubleshootingFragment extends Fragment {

    private static final String TAG = WanHardwareTroubleshootingFragment.class.getSimpleName();

    /**
     * Chosen in onAttach from whichever host activity matches AppState.isConfigured.
     */
    private ControllerRegistry mainController;
    private Toolbar toolbar;
    /**
     * Set only when AppState.isConfigured is true; otherwise it stays null.
     */
    private DrawerLayout drawerLayout;
    private MenuItem menuItem;
    /**
     * The host activity cast to its navigation interface; the button's screen change goes through
     * navigateTo on it.
     */
    private DeviceProfileListener navigator;
    /**
     * Kept so onCreateView can reach the resources it needs to build the formatted strings.
     */
    private Activity activity;

    private View rootView;
    private TextView description;
    private TextView failDescription;
    private ImageView modelImage;
    private RippleView actionButtonRipple;

    /**
     * Looks up the views inside rootView, so it has to run after onCreateView inflates the layout;
     * an earlier call would dereference a null rootView.
     */
    private void initViews(){
        description = (TextView)rootView.findViewById(R.id.description);
        failDescription = (TextView)rootView.findViewById(R.id.fail_descripton);
        modelImage = (ImageView)rootView.findViewById(R.id.model_image);
        actionButtonRipple = (RippleView)rootView.findViewById(R.id.action_button_ripple);
    }

    /**
     * Uses the toolbar obtained in onAttach, swaps in a transparent navigation icon and attaches a
     * listener with an empty body, so taps on the navigation area do nothing on this screen.
     */
    public void setupToolbar(){
        toolbar.setNavigationIcon(R.drawable.transparent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @MethodLog
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // Both host activities expose the controller and toolbar through static getters, and this
        // flag decides which one to read; only the configured branch also supplies a drawer
        // layout.
        if (AppState.isConfigured) {
            mainController = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        }
        else {
            mainController = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }

        // The cast throws ClassCastException if the host activity does not implement
        // DeviceProfileListener.
        navigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        // The first item of the inflated menu is disabled so it cannot be selected while this
        // screen is shown.
        menuItem = menu.getItem(0);
        if (menuItem != null) menuItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_wan_detection, container, false);
        setupToolbar();
        initViews();

        // show the failure text and picture for the selected model
        switch (AppState.networkMode) {
            // Each case formats the same two string templates with a model name and picks a
            // matching image. Modes 1 and 4, 2 and 5, and 3 and 6 produce identical screens. A
            // networkMode outside 1 to 7 matches no case and leaves the views as the layout
            // defines them.
            case 1:
                // The model name is the only format argument, so it replaces the template's
                // placeholder; the result becomes the main description.
                String hardwareFailureZ = String.format(activity.getResources().getString(R.string.hardware_connection_failure), "NBG6815");
                description.setText(hardwareFailureZ);
                String wanInstructionZ = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6815");
                failDescription.setText(wanInstructionZ);
                modelImage.setImageResource(R.drawable.nbg_6815_internet_setup_02);
                break;
            case 2:
                hardwareFailureZ = String.format(activity.getResources().getString(R.string.hardware_connection_failure), "ARMOR Z2");
                description.setText(hardwareFailureZ);
                wanInstructionZ = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "ARMOR Z2");
                failDescription.setText(wanInstructionZ);
                modelImage.setImageResource(R.drawable.armor_z2_internet_setup_02);
                break;
            case 3:
                hardwareFailureZ = String.format(activity.getResources().getString(R.string.hardware_connection_failure), "NBG6617");
                description.setText(hardwareFailureZ);
                wanInstructionZ = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6617");
                failDescription.setText(wanInstructionZ);
                modelImage.setImageResource(R.drawable.nbg_6617_internet_setup_02);
                break;
            case 4:
                hardwareFailureZ = String.format(activity.getResources().getString(R.string.hardware_connection_failure), "NBG6815");
                description.setText(hardwareFailureZ);
                wanInstructionZ = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6815");
                failDescription.setText(wanInstructionZ);
                modelImage.setImageResource(R.drawable.nbg_6815_internet_setup_02);
                break;
            case 5:
                hardwareFailureZ = String.format(activity.getResources().getString(R.string.hardware_connection_failure), "ARMOR Z2");
                description.setText(hardwareFailureZ);
                wanInstructionZ = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "ARMOR Z2");
                failDescription.setText(wanInstructionZ);
                modelImage.setImageResource(R.drawable.armor_z2_internet_setup_02);
                break;
            case 6:
                hardwareFailureZ = String.format(activity.getResources().getString(R.string.hardware_connection_failure), "NBG6617");
                description.setText(hardwareFailureZ);
                wanInstructionZ = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6617");
                failDescription.setText(wanInstructionZ);
                modelImage.setImageResource(R.drawable.nbg_6617_internet_setup_02);
                break;
            case 7:
                hardwareFailureZ = String.format(activity.getResources().getString(R.string.hardware_connection_failure), "NBG6604");
                description.setText(hardwareFailureZ);
                wanInstructionZ = String.format(activity.getResources().getString(R.string.internet_connection_failure_instruction), "NBG6604");
                failDescription.setText(wanInstructionZ);
                modelImage.setImageResource(R.drawable.nbg_6604_internet_setup_02);
                break;
        }

        // Called when the ripple on the button completes; it always leads to the connection
        // screen, whatever the mode.
        actionButtonRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @MethodLog
            @Override
            public void onComplete(RippleView rippleView) {
                navigator.navigateTo(FragmentType.CONNECTIONFRAGMENT);

            }
        });

        return rootView;
    }

    @MethodLog
    @Override
    public void onResume() {
        super.onResume();
    }
}
