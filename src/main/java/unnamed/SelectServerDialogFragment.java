/*
 * Shows speed test servers in a dialog and records which one the user picks. The host hands over
 * the list through setServers before onCreateView, which gives the list held at that time to a
 * SpeedTestServerAdapter. A row click stores its position in selectedIndex and
 * AppState.retryCount. The left icon resets the choice to the first entry and the right icon
 * clears AppState.isPolling; both then dismiss and navigate to the speed test fragment, but only
 * while AppState.isFirstRun is false. Any network change dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.utils.ConnectivityMonitor;

import java.util.ArrayList;

public class SelectServerDialogFragment extends BaseDialogFragment implements ConnectivityMonitor.NetworkListener {

    private static final String TAG = SelectServerDialogFragment.class.getSimpleName();

    /**
     * Replaced by setServers; index 0 is the automatic-selection entry.
     */
    private ArrayList<ServerInfo> servers = new ArrayList<>();
    /**
     * Filled in setServers in the same order as servers, one name and one city per entry.
     */
    private ArrayList<String> serverNames = new ArrayList<>();
    private ArrayList<String> serverAddresses = new ArrayList<>();
    private TextView titleView;
    private ImageButton leftIcon;
    private ImageButton rightIcon;
    private MainActivity mainActivity;
    private DeviceProfileListener fragmentSwitcher;
    private View rootView;
    private ListView serverListView;
    private ConnectivityMonitor connectivityMonitor;
    /**
     * Position of the chosen row; 0 is the first entry, relabelled as the automatic choice.
     */
    private int selectedIndex = 0;
    private Toolbar toolbar;

    // Inflates the server list dialog
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_fragment_select_server, container, false);

        titleView = (TextView) rootView.findViewById(R.id.speed_test_server_title);
        leftIcon = (ImageButton) rootView.findViewById(R.id.speed_test_server_left_icon);
        rightIcon = (ImageButton) rootView.findViewById(R.id.speed_test_server_right_icon);

        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while AppState.isFirstRun is set, which the QR dialog sets
                // during its load; otherwise the choice is reset to the automatic entry before
                // leaving.
                if(!AppState.isFirstRun) {
                    selectedIndex = 0;
                    AppState.retryCount = selectedIndex;
                    getDialog().dismiss();
                    fragmentSwitcher.navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
                }
            }
        });

        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppState.isFirstRun) {
                    // Keeps the index already stored in AppState.retryCount by the row click and
                    // only clears polling before leaving.
                    AppState.isPolling = false;
                    getDialog().dismiss();
                    fragmentSwitcher.navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
                }
            }
        });

        serverListView = (ListView) rootView.findViewById(R.id.server_list);
        final SpeedTestServerAdapter adapter = new SpeedTestServerAdapter(getActivity(), servers);
        adapter.setServers(servers);
        serverListView.setAdapter(adapter);

        serverListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // With no servers the confirm icon is disabled and shown greyed, so only the left icon
        // leads back.
        if(servers == null || servers.size() == 0) {
            rightIcon.setEnabled(false);
            rightIcon.setImageResource(R.drawable.icon_done_disable);
        }

        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.d(TAG, "ITEM SELECTED = " + position);
                // The choice is published to AppState.retryCount at once, not only on confirm;
                // notifyDataSetChanged makes the list redraw its rows.
                selectedIndex = position;
                AppState.retryCount = selectedIndex;
                adapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mainActivity = (MainActivity) activity;
        fragmentSwitcher = (DeviceProfileListener) activity;

        connectivityMonitor = new ConnectivityMonitor(activity, this);
        // The toolbar comes from PhoneMainActivity when AppState.isConfigured is true, otherwise
        // from MainActivity.
        if(AppState.isConfigured) {
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            toolbar = MainActivity.getToolbar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConnected(NetworkInfo networkInfo) {

    }

    // The first entry is relabelled as the automatic choice
    public void setServers(ArrayList<ServerInfo> servers, Activity activity) {
        this.servers = servers;
        if(this.servers != null && this.servers.size() > 0) {
            // s is the object the list already holds, so changing its city relabels entry 0 in
            // place; e.g. three servers give three names and three cities, the first city being
            // the auto-select label.
            ServerInfo s = servers.get(0);
            s.city = activity.getResources().getString(R.string.speed_test_auto_select);
            servers.set(0, s);
            for (int i = 0; i < this.servers.size(); i++) {
                serverNames.add(this.servers.get(i).name);
                serverAddresses.add(this.servers.get(i).city);
            }
        }
    }

    @Override
    public void onNetworkChanged() {
        // Dismisses on any network change; unlike the QR dialog there is no background task to
        // cancel.
        Log.d(TAG, "Network is not Available");
        if(getDialog() != null) {
            getDialog().dismiss();
        }
    }

    // Starts watching connectivity and styles the dialog
    @Override
    public void onStart() {
        super.onStart();

        connectivityMonitor.register();

        Dialog dialog = getDialog();
        // Always cancellable, since this dialog starts no background load.
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.content_bg_dark);
    }

    // Stops watching connectivity
    @Override
    public void onStop() {
        super.onStop();

        // Paired with register in onStart, so connectivity is only watched while the dialog is
        // started.
        connectivityMonitor.unregister();
    }

    // onResume
    @Override
    public void onResume() {
        super.onResume();
    }
}
