/*
 * Shows the layout for starting the hardware install. The toolbar back arrow returns to
 * ROUTERSETUPDONEFRAGMENT and the action button advances to PLAHARDWAREINSTALLFRAGMENT, both
 * through the host activity's navigateTo. onAttach stores the toolbar and navigator that
 * setupToolbar and the button listener later use, so it has to run before onCreateView.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.andexert.library.RippleView;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

public class StartHardwareInstallFragment extends Fragment {

    private RippleView actionButton;

    private View rootView;
    private Activity activity;
    private DeviceProfileListener navigator;
    private Toolbar toolbar;

    private static final String TAG = StartHardwareInstallFragment.class.getSimpleName();

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.icon_back);
        // The toolbar belongs to the host activity, so this listener replaces whatever handler the
        // previous screen installed there.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	navigator.navigateTo(AppState.FragmentType.ROUTERSETUPDONEFRAGMENT);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // AppState.isConfigured decides whether the toolbar comes from PhoneMainActivity or
        // MainActivity.
        if(AppState.isConfigured){
            toolbar = PhoneMainActivity.getToolbar();
        }
        else{
            toolbar = MainActivity.getToolbar();
        }
        // Fails with ClassCastException unless the host activity implements DeviceProfileListener.
        navigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_start_hardware_install, container, false);
        setupToolbar();

        actionButton = (RippleView) rootView.findViewById(R.id.action_button_ripple);
        // Navigation runs when RippleView reports that its ripple is complete.
        actionButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener(){

            @Override
            public void onComplete(RippleView rippleView) {
            	 navigator.navigateTo(AppState.FragmentType.PLAHARDWAREINSTALLFRAGMENT);
            }
        });

        return rootView;
    }
}
