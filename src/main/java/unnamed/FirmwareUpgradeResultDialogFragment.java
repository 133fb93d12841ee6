/*
 * Shows a dialog that lists SpeedTestRecord results through FirmwareReportAdapter, or a header
 * divider and a "no item" text when the list is empty. The list is read only once, in
 * onCreateView, so setResults has to be called before the view is built. onAttach requires the
 * host to be both MainActivity and DeviceProfileListener, and it builds the connectivity monitor
 * and the QueryScheduler. The monitor is registered from onStart to onStop and closes the dialog
 * on any network change. The scheduler runs from onResume to onPause.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.utils.ConnectivityMonitor;

import java.util.ArrayList;
import java.util.List;

public class FirmwareUpgradeResultDialogFragment extends BaseDialogFragment
        implements ConnectivityMonitor.NetworkListener {

    public static final String TAG = FirmwareUpgradeResultDialogFragment.class.getSimpleName();

    private ConnectivityMonitor connectivityMonitor;
    private MainActivity mainActivity;
    private ControllerRegistry configStore;
    private DeviceProfileListener callbacks;

    private TextView titleText;
    private ImageButton leftIconButton;
    private ProgressBar progressBar;
    private ListView resultList;
    private LinearLayout headDivider;
    private TextView noItemText;

    private List<SpeedTestRecord> results = new ArrayList<SpeedTestRecord>();

    private QueryScheduler upgradeMonitor;
    private FirmwareDatabaseHelper resultListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This is called before the layout is inflated, because a window feature has to be
        // requested before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.dialog_fragment_firmware_upgrade_result, container, false);
        titleText = (TextView) root.findViewById(R.id.firmware_upgrade_result_title);

        leftIconButton = (ImageButton) root.findViewById(R.id.firmware_upgrade_result_left_icon);
        leftIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDialog() is null when the fragment is not being shown as a dialog.
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        progressBar = (ProgressBar) root.findViewById(R.id.firmware_upgrade_result_loading_progressbar);

        resultList = (ListView) root.findViewById(R.id.firmware_upgrade_result);

        headDivider = (LinearLayout) root.findViewById(R.id.firmware_upgrade_result_head_divider);
        noItemText = (TextView) root.findViewById(R.id.firmware_upgrade_result_no_item);

        // An empty list shows only the placeholder views, and no adapter is attached.
        if (results.size() == 0) {
            headDivider.setVisibility(View.VISIBLE);
            noItemText.setVisibility(View.VISIBLE);
        } else {
            headDivider.setVisibility(View.GONE);
            noItemText.setVisibility(View.GONE);
            FirmwareReportAdapter fwA = new FirmwareReportAdapter(getActivity(), results);
            // The same list is both passed to the constructor and set again here.
            fwA.setItems(results);
            resultList.setAdapter(fwA);
        }

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host is not a MainActivity, and the cast below does the
        // same if the host does not implement DeviceProfileListener.
        this.mainActivity = (MainActivity) activity;
        this.configStore = MainActivity.getGatewayManager();
        this.callbacks = (DeviceProfileListener) activity;

        connectivityMonitor = new ConnectivityMonitor(mainActivity, this);
        upgradeMonitor = new QueryScheduler(activity, configStore);
    }

    @Override
    public void onConnected(NetworkInfo networkInfo) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setResults(List<SpeedTestRecord> results) {
        // Keeps the caller's list reference. A view that has already been created is not
        // refreshed.
        this.results = results;

        int size = this.results.size();
        Log.d(TAG, "Firmware Upgrade Results Size = " + size);

        for (int i = 0; i < this.results.size(); i++) {
            Log.d(TAG, "model = " + this.results.get(i).getDate());
            Log.d(TAG, "version = " + this.results.get(i).getTime());
            Log.d(TAG, "date = " + this.results.get(i).getDlResult());
        }
    }

    @Override
    public void onNetworkChanged() {
        Log.d(TAG, "Network is not Available");
        // Any network change reported by the monitor closes the dialog.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with unregister in onStop, so callbacks arrive only while the fragment is
        // started.
        connectivityMonitor.register();
        Dialog dialog = getDialog();
        dialog.setCancelable(true);
        // The dialog fills the screen height and takes the width of its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.content_bg_dark);
    }

    @Override
    public void onStop() {
        super.onStop();

        connectivityMonitor.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stop in onPause, so the scheduler runs only while the dialog is in the
        // foreground.
        upgradeMonitor.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        upgradeMonitor.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
