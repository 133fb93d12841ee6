/*
 * Shows a dialog that lists speed test reports and lets the user wipe them all. The list is read
 * once, in onCreateView, to build the adapter and to choose between the header divider and the
 * no-item text, so setReports has to run before the view is created. The delete path clears that
 * same list object in place and then tells the adapter it changed. onAttach creates a
 * ConnectivityMonitor with this fragment as its listener, onStart registers it and onStop
 * unregisters it, and any network change closes the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import com.telvetor.oneconnect.R;
import com.telvetor.utils.ConnectivityMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The tablet's speed test history. Lists the reports handed over by setReports, rated against the
 * bandwidth plan, and offers a delete that empties the "reports" table after a confirmation.
 */
public class SpeedTestResultDialogFragment extends BaseDialogFragment
        implements ConnectivityMonitor.NetworkListener {

    public static final String TAG = SpeedTestResultDialogFragment.class.getSimpleName();

    /**
     * Registered only between onStart and onStop, so network callbacks reach this fragment only
     * while it is started.
     */
    private ConnectivityMonitor connectivityMonitor;

    private ImageButton leftIconButton;
    private ImageButton deleteButton;
    private ListView resultList;
    private LinearLayout headDivider;
    private TextView noItemText;
    /**
     * Kept in a field so that the ok and cancel handlers inside its own layout can dismiss it;
     * each call to showDeleteDialog builds a new one.
     */
    private AlertDialog deleteDialog;

    private SpeedTestReportAdapter adapter;
    /**
     * Starts as an empty list, so the view can be built even if setReports is never called; in
     * that case the dialog shows the empty state.
     */
    private List<SpeedTestReport> reports = new ArrayList<SpeedTestReport>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A window feature has to be requested before the dialog's content is set, and that
        // happens after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.dialog_fragment_speed_test_result, container, false);

        leftIconButton = (ImageButton) root.findViewById(R.id.speed_test_result_left_icon);
        leftIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        // With no reports, delete does nothing.
        deleteButton = (ImageButton) root.findViewById(R.id.speed_test_result_right_icon);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reports.size() > 0) {
                    showDeleteDialog();
                }
            }
        });

        // The adapter compares each report against the plan values.
        DeviceSettings.getInstance(getActivity()).loadBandwidthPlans();
        int planDownload = DeviceSettings.getInstance(getActivity()).getBandwidthPlanDl();
        int planUpload = DeviceSettings.getInstance(getActivity()).getBandwidthPlanUl();

        resultList = (ListView) root.findViewById(R.id.speed_test_result);
        headDivider = (LinearLayout) root.findViewById(R.id.speed_test_result_head_divider);
        noItemText = (TextView) root.findViewById(R.id.speed_test_result_no_item);

        adapter = new SpeedTestReportAdapter(getActivity(), reports, planDownload, planUpload);
        // The adapter gets the same list object as this field, so clearing the list in place is
        // enough for notifyDataSetChanged to show the change.
        adapter.setItems(reports);
        resultList.setAdapter(adapter);

        // The empty or filled state is chosen only here and is changed again only by the delete's
        // ok handler.
        if (reports.size() == 0) {
            headDivider.setVisibility(View.GONE);
            noItemText.setVisibility(View.VISIBLE);
            deleteButton.setImageResource(R.drawable.icon_deletenodata);
        } else {
            headDivider.setVisibility(View.VISIBLE);
            noItemText.setVisibility(View.GONE);
            deleteButton.setImageResource(R.drawable.icon_delete);
        }

        return root;
    }

    /**
     * The confirmation is not cancelable, so only ok or cancel closes it. Ok deletes every row of
     * the "reports" table and empties the list in place, as the phone's result screen does.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        View layout = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_speedtest_result_delete, null);
        TextView ok = (TextView) layout.findViewById(R.id.ok);
        TextView cancel = (TextView) layout.findViewById(R.id.cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteDialog is assigned before show(), so it is already set when either button
                // can be clicked.
                deleteDialog.dismiss();

                ReportDbHelper dbHelper = new ReportDbHelper(getActivity());
                try {
                    // A null where clause deletes every row. If the delete throws, the finally
                    // block still closes the helper, and the list and views below are left as they
                    // were.
                    dbHelper.getWritableDatabase().delete("reports", null, null);
                } finally {
                    dbHelper.close();
                }
                // Clearing in place instead of assigning a new list keeps the object the adapter
                // was given.
                reports.clear();
                adapter.notifyDataSetChanged();

                headDivider.setVisibility(View.GONE);
                noItemText.setVisibility(View.VISIBLE);
                deleteButton.setImageResource(R.drawable.icon_deletenodata);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        builder.setView(layout);
        deleteDialog = builder.create();
        deleteDialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        connectivityMonitor = new ConnectivityMonitor(activity, this);
    }

    /**
     * Left empty: only onNetworkChanged acts on connectivity.
     */
    @Override
    public void onConnected(NetworkInfo networkInfo) {

    }

    /**
     * Stores the list reference and does not copy it; it must be called before the dialog shows.
     */
    public void setReports(List<SpeedTestReport> reports) {
        this.reports = reports;
        // A null argument throws here on size(), before it could be used anywhere else.
        Log.d(TAG, "Test Results Size = " + this.reports.size());
    }

    @Override
    public void onNetworkChanged() {
        Log.d(TAG, "Network is not Available");
        // getDialog() can be null while no dialog exists, so the dismiss is guarded.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        connectivityMonitor.register();
        Dialog dialog = getDialog();
        // The list dialog itself can be cancelled, while its delete confirmation cannot.
        dialog.setCancelable(true);
        // Wraps content in width and fills the window's height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.content_bg_dark);
    }

    @Override
    public void onStop() {
        super.onStop();

        connectivityMonitor.unregister();
    }
}
