/*
 * Shows the location assistant layout and records in AppState.isWanConnected whether the user left
 * through the action button. The flag is cleared each time the view is created and set to true
 * just before navigating to PLACONNECTIONCHECKFRAGMENT. A later reader therefore sees true only if
 * that button was used since the last view creation. Back navigation is inert, because the toolbar
 * gets a transparent icon and an empty listener.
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
import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class LocationAssistantFragment extends Fragment {

    private RippleView actionButton;

    private View rootView;
    private Activity activity;
    private Toolbar toolbar;
    private DeviceProfileListener navigator;
    private ControllerRegistry connectionManager;
    
    ArrayList<GatewayProfile> profiles = new ArrayList<GatewayProfile>();
    private static final String TAG = LocationAssistantFragment.class.getSimpleName();
    
    /**
     * Called from onCreateView, so recreating the view, such as when returning to this screen,
     * clears the flag again.
     */
    private void resetAssistantFlag ()
	{
    	AppState.isWanConnected = false;
	}

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.transparent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The configured flag decides whether PhoneMainActivity or MainActivity supplies both the
        // manager and the toolbar.
        if(AppState.isConfigured){
            connectionManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        }
        else{
            connectionManager = MainActivity.getGatewayManager();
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
        rootView = inflater.inflate(R.layout.fragment_location_assistant, container, false);
        setupToolbar();
        resetAssistantFlag();
        actionButton = (RippleView) rootView.findViewById(R.id.action_button_ripple);
        actionButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener(){
            @Override
            public void onComplete(RippleView rippleView) {
            	// Set before navigating, so the flag is already true when the next screen is
            	// created.
            	AppState.isWanConnected =true;
                navigator.navigateTo(AppState.FragmentType.PLACONNECTIONCHECKFRAGMENT);
            }
        });

        return rootView;
    }
  
}
