/*
 * Shows the troubleshooting layout with one way forward: the action button navigates to
 * PLACONNECTIONCHECKFRAGMENT through the host activity. The toolbar's navigation icon is made
 * transparent and its listener does nothing, so the toolbar offers no back navigation here.
 * onAttach must run before onCreateView, since setupToolbar and the button listener depend on the
 * toolbar and navigator it stores.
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

public class TroubleshootingFragment extends Fragment {

    private RippleView actionButton;

    private View rootView;
    private Activity activity;
    private DeviceProfileListener navigator;
    private Toolbar toolbar;

    private static final String TAG = TroubleshootingFragment.class.getSimpleName();

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.transparent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // This empty listener replaces any earlier screen's handler on the activity's toolbar,
            // so taps have no effect.
            @Override public void onClick(View v) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The configured state decides which activity's static getter supplies the toolbar.
        if(AppState.isConfigured){
            toolbar = PhoneMainActivity.getToolbar();
        }
        else{
            toolbar = MainActivity.getToolbar();
        }
        navigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pla_troubleshooting, container, false);
        setupToolbar();

        actionButton = (RippleView) rootView.findViewById(R.id.action_button_ripple);
        actionButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener(){

            @Override
            public void onComplete(RippleView rippleView) {
            	 navigator.navigateTo(AppState.FragmentType.PLACONNECTIONCHECKFRAGMENT);
            }
        });

        return rootView;
    }

}
