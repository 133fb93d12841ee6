package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the WiFi clone screen and moves to the location assistant automatically after 5 seconds,
 * unless the user goes back first.
 */
public class WifiCloneFragment extends Fragment {

    private View rootView;
    private Activity activity;
    private DeviceProfileListener navigator;
    private Toolbar toolbar;

    private Timer timer;
    private TimerTask timerTask;

    private static final String TAG = WifiCloneFragment.class.getSimpleName();

    /**
     * The first run comes after 5000 ms. The 50000 ms period never takes effect, because run
     * cancels the timer after its first navigation. The task runs on the Timer's own thread and
     * hands the navigation to the main thread.
     */
    private void scheduleLocationAssistant(){
        timerTask = new TimerTask() {
            @Override
            public void run() {
            	 activity.runOnUiThread(new Runnable() {
            	     public void run() {
            	         navigator.navigateTo(AppState.FragmentType.PLALOCATIONASSISTANTFRAGMENT);
            	     }
            	 });
            	 timer.cancel();
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 5000, 50000);
    }

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cancels the pending automatic navigation so it cannot fire after the user has
                // already left.
                timer.cancel();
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
        navigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wifi_clone, container, false);
        setupToolbar();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a new Timer and TimerTask, replacing the fields.
        scheduleLocationAssistant();
    }

    @Override
    public void onPause() {
        super.onPause();
        // No navigation fires while the screen is away; the 5 seconds start again on resume.
        timer.cancel();
    }

}
