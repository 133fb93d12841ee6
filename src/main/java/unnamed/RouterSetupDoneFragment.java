/*
 * Shows a setup-finished screen whose product image and next step both depend on
 * AppState.networkMode. onCreateView picks one drawable for each mode from 1 to 7 and keeps the
 * layout's own image for any other value. The action ripple sends modes 1 and 3 to
 * REPEATERINSTALLATIONFRAGMENT, mode 2 to PLASTARTHARDWAREINSTALLFRAGMENT and every mode above 3
 * to WELLDONEFRAGMENT. The toolbar's back button is hidden and inert, and onAttach must run first
 * so the toolbar and navigator are set.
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

import com.andexert.library.RippleView;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

public class RouterSetupDoneFragment extends Fragment {
    private static final String TAG = RouterSetupDoneFragment.class.getSimpleName();

    private Activity activity;
    private View fragmentView;
    private MenuItem optionsMenuItem;
    private Toolbar toolbar;
    private ControllerRegistry navigationHelper;
    private DrawerLayout drawerLayout;
    private DeviceProfileListener navigator;
    private ImageView modelImage;
    private RippleView actionButtonRipple;

    private void bindViews() {
        modelImage = (ImageView) fragmentView.findViewById(R.id.model_image);
        actionButtonRipple = (RippleView) fragmentView.findViewById(R.id.action_button_ripple);
    }

    @MethodLog
    public void onBackPressed() {

    }

    public void setupBackButton() {
        toolbar.setNavigationIcon(R.drawable.transparent);
        // The empty handler together with the transparent icon blocks back navigation through the
        // toolbar.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @MethodLog
            @Override
            public void onClick(View v) {
                // No back navigation from this screen
            }
        });
    }

    @Override
    public void onAttach(Activity ownerActivity) {
        super.onAttach(ownerActivity);
        this.activity = ownerActivity;
        // AppState.isConfigured decides which activity supplies the helper and toolbar;
        // drawerLayout is assigned only in the configured branch. The owner activity must
        // implement DeviceProfileListener for the cast to succeed.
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
        this.fragmentView = inflater.inflate(R.layout.fragment_router_setup_done, fragmentContainer, false);

        setupBackButton();
        // Must follow the inflate, because bindViews looks up modelImage and the ripple in
        // fragmentView.
        bindViews();

        // Modes pair up by image: 1 and 4 show nbg_6815_connected, 2 and 5 armor_z2_connected, 3
        // and 6 nbg_6617_connected, and 7 shows nbg_6604. Zero, negative or larger values keep the
        // image set in the layout.
        switch (AppState.networkMode) {
            case 1:
                modelImage.setImageResource(R.drawable.nbg_6815_connected);
                break;

            case 2:
                modelImage.setImageResource(R.drawable.armor_z2_connected);
                break;

            case 3:
                modelImage.setImageResource(R.drawable.nbg_6617_connected);
                break;

            case 4:
                modelImage.setImageResource(R.drawable.nbg_6815_connected);
                break;

            case 5:
                modelImage.setImageResource(R.drawable.armor_z2_connected);
                break;

            case 6:
                modelImage.setImageResource(R.drawable.nbg_6617_connected);
                break;

            case 7:
                modelImage.setImageResource(R.drawable.nbg_6604);
                break;

            default:
                break;
        }

        actionButtonRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @MethodLog
            @Override
            public void onComplete(RippleView rippleView) {

                // networkMode is read again when the ripple completes, not at view creation.
                // Trace: mode 5 shows the armor_z2 image and then opens WELLDONEFRAGMENT, while
                // mode 0 or below matches no branch, so the button does nothing.
                if (AppState.networkMode == 1) {
                    navigator.navigateTo(AppState.FragmentType.REPEATERINSTALLATIONFRAGMENT);

                } else if (AppState.networkMode == 2) {
                    navigator.navigateTo(AppState.FragmentType.PLASTARTHARDWAREINSTALLFRAGMENT);

                } else if (AppState.networkMode == 3) {
                    navigator.navigateTo(AppState.FragmentType.REPEATERINSTALLATIONFRAGMENT);

                } else if (AppState.networkMode > 3) {
                    navigator.navigateTo(AppState.FragmentType.WELLDONEFRAGMENT);

                }
            }
        });

        return fragmentView;
    }

    @MethodLog
    @Override
    public void onResume() {
        super.onResume();
    }
}
