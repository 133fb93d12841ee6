/*
 * Shows a list of result records passed in through setResults, or a no-item message when that list
 * is empty. onAttach chooses the host activity type from AppState.isConfigured, takes its data
 * source and toolbar, and builds a QueryScheduler over that source. onResume starts the scheduler
 * and onPause stops it, so it runs only while the fragment is in the foreground. Both the toolbar
 * back arrow and onBackPressed return to the firmware upgrade fragment, and entry points are
 * reported to AspectTracer through static join points.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class FirmwareUpgradeResultFragment extends Fragment {

    private Toolbar toolbar;
    private Activity activity;
    private MainActivity mainActivity;
    private PhoneMainActivity phoneActivity;
    private ControllerRegistry profileSource;
    private DeviceProfileListener navigationListener;
    private ListView resultList;
    private ProgressBar loadingProgressBar;
    private List<SpeedTestRecord> results = new ArrayList<SpeedTestRecord>();
    private QueryScheduler presenter;
    private FirmwareDatabaseHelper firmwareTask = null;

    public static final String TAG = FirmwareUpgradeResultFragment.class.getSimpleName();
    private TextView noItemText;
    private LinearLayout headDivider;

    /**
     * Replaces the navigation icon and click listener on the activity's toolbar. It does nothing
     * when onAttach found no toolbar.
     */
    public void setupToolbar() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icon_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                private static JoinPoint.StaticPart clickJoinPoint = null;

                static {
                    initJoinPoints();
                }

                private static void initJoinPoints() {
                    Factory factory = new Factory("FirmwareUpgradeResultFragment.java",
                            MethodHandles.lookup().lookupClass());
                    clickJoinPoint = factory.makeSJP("method-execution",
                            factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.FirmwareUpgradeResultFragment$1",
                                    "android.view.View", "v", "", "void"), 205);
                }

                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    // Traces the click, then returns to the firmware upgrade fragment, the same
                    // target as onBackPressed.
                    navigationListener.navigateTo(AppState.FragmentType.FIRMWAREUPGRADEFRAGMENT);
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (AppState.isConfigured) {
            // The cast follows AppState.isConfigured. A host of the other activity type makes it
            // throw ClassCastException.
            phoneActivity = (PhoneMainActivity) activity;
            profileSource = phoneActivity.getDataManager();
            toolbar = phoneActivity.getToolbar();
        } else {
            mainActivity = (MainActivity) activity;
            profileSource = mainActivity.getGatewayManager();
            toolbar = mainActivity.getToolbar();
        }
        navigationListener = (DeviceProfileListener) activity;
        // Each attach builds a new scheduler over the current source, replacing any earlier one.
        // onResume and onPause depend on it being set here.
        presenter = new QueryScheduler(activity, profileSource);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_firmware_upgrade_result, container, false);
        setupToolbar();
        loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.firmware_upgrade_result_loading_progressbar);
        resultList = (ListView) rootView.findViewById(R.id.firmware_upgrade_result);
        headDivider = (LinearLayout) rootView.findViewById(R.id.firmware_upgrade_result_head_divider);
        noItemText = (TextView) rootView.findViewById(R.id.firmware_upgrade_result_no_item);
        // results is read only here, so setResults must be called before the view is created. For
        // example, calling setResults with three records after onCreateView leaves the no-item
        // message on screen.
        if (results.size() == 0) {
            headDivider.setVisibility(View.VISIBLE);
            noItemText.setVisibility(View.VISIBLE);
        } else {
            headDivider.setVisibility(View.GONE);
            noItemText.setVisibility(View.GONE);
            // The adapter is created only when records exist and is given the same list in its
            // constructor and in setItems.
            FirmwareReportAdapter adapter = new FirmwareReportAdapter(activity, results);
            adapter.setItems(results);
            resultList.setAdapter(adapter);
        }

        return rootView;
    }

    /**
     * Keeps the given list object rather than a copy, so later changes by the caller appear the
     * next time the view is created. A null argument throws NullPointerException at size().
     */
    public void setResults(List<SpeedTestRecord> results) {
        this.results = results;
        int count = this.results.size();
        Log.d(TAG, "Firmware Upgrade Results Size = " + count);
        for (int i = 0; i < this.results.size(); i++) {
            Log.d(TAG, "model = " + this.results.get(i).getDate());
            Log.d(TAG, "version = " + this.results.get(i).getTime());
            Log.d(TAG, "date = " + this.results.get(i).getDate());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static JoinPoint.StaticPart resumeJoinPoint = null;
    private static JoinPoint.StaticPart backPressedJoinPoint = null;

    // Join point metadata handed to the tracing aspect.
    private static void initJoinPoints() {
        Factory factory = new Factory("FirmwareUpgradeResultFragment.java", FirmwareUpgradeResultFragment.class);
        resumeJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.FirmwareUpgradeResultFragment", "", "", "", "void"), 115);
        backPressedJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.FirmwareUpgradeResultFragment", "", "", "", "void"), 120);
    }

    static {
        // Must follow the two join point field declarations. Static initializers run in text
        // order, and the '= null' initializers would otherwise overwrite these values.
        initJoinPoints();
    }

    @Override
    public void onResume() {
        JoinPoint joinPoint = Factory.makeJP(resumeJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        super.onResume();
        // Paired with stop in onPause, so the scheduler runs only while the fragment is resumed.
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    /**
     * Not a Fragment callback. When called directly, it traces the call and returns to the
     * firmware upgrade fragment.
     */
    public void onBackPressed() {
        JoinPoint joinPoint = Factory.makeJP(backPressedJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        navigationListener.navigateTo(AppState.FragmentType.FIRMWAREUPGRADEFRAGMENT);
    }

}
