/*
 * One step of the setup flow: it shows the hardware installation layout. The toolbar's back arrow
 * leads to PLASTARTHARDWAREINSTALLFRAGMENT and the action button to PLAWIFICLONEFRAGMENT, both
 * through the host activity's navigateTo. onAttach must run before onCreateView, because
 * setupToolbar uses the toolbar and navigator it stores. AppState.isConfigured chooses which
 * activity's static getter supplies the toolbar.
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

public class HardwareInstallFragment extends Fragment {

    private RippleView actionButton;

    private View rootView;
    private Activity activity;
    private DeviceProfileListener navigator;
    private Toolbar toolbar;

    private static final String TAG = HardwareInstallFragment.class.getSimpleName();

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            	navigator.navigateTo(AppState.FragmentType.PLASTARTHARDWAREINSTALLFRAGMENT);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if(AppState.isConfigured){
            toolbar = PhoneMainActivity.getToolbar();
        }
        else{
            toolbar = MainActivity.getToolbar();
        }
        // The host activity must implement DeviceProfileListener, or this cast throws
        // ClassCastException.
        navigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hardware_installation, container, false);
        // Needs the toolbar from onAttach. Each time the view is created, this installs the
        // listener again on the activity's toolbar, replacing the previous one.
        setupToolbar();

        actionButton = (RippleView) rootView.findViewById(R.id.action_button_ripple);
        // Navigation happens in the listener that RippleView calls when its ripple completes.
        actionButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener(){

            @Override
            public void onComplete(RippleView rippleView) {
            	 navigator.navigateTo(AppState.FragmentType.PLAWIFICLONEFRAGMENT);
            }
        });

        return rootView;
    }

}
