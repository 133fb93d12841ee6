/*
 * Shows a list of saved speed test reports and lets the user delete all of them. The host supplies
 * the list through setResults. onCreateView then either binds it to a SpeedTestReportAdapter
 * together with the download and upload plan values from DeviceSettings, or shows the empty-state
 * text. The delete menu item opens a confirmation dialog whose OK handler clears the reports
 * table, re-reads it through queryReports and loadReports, and rebinds the now-empty list. Clicks,
 * resume and back presses are traced through AspectTracer with static join point parts built at
 * class load, and onResume and onPause start and stop a QueryScheduler created in onAttach.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestResultFragment extends Fragment {

    public static final String TAG = SpeedTestResultFragment.class.getSimpleName();

    /**
     * Set in onAttach. Exactly one of phoneActivity and mainActivity is also set, chosen by
     * AppState.isConfigured, and the other stays null.
     */
    private Activity activity;
    private PhoneMainActivity phoneActivity;
    private MainActivity mainActivity;

    private ListView resultList;
    /**
     * Starts as an empty list, but setResults replaces it with the caller's own list object, so
     * when loadReports clears and refills it, the caller's list changes too.
     */
    private List<SpeedTestReport> results = new ArrayList<SpeedTestReport>();
    private ProgressBar loadingBar;

    /**
     * Taken in onAttach from a static getter on whichever host type applies, and handed to the
     * QueryScheduler.
     */
    private ControllerRegistry deviceManager;
    private DeviceProfileListener listener;

    private Toolbar toolbar;
    /**
     * Read from DeviceSettings in onCreateView and passed to every SpeedTestReportAdapter built
     * here.
     */
    private int planDownload;
    private int planUpload;

    /**
     * cursor and dbHelper stay null until the user confirms a delete; onDestroy releases them only
     * when they are set.
     */
    private android.database.Cursor cursor;
    private ReportDbHelper dbHelper = null;
    private TextView noItemText;
    private LinearLayout headDivider;

    /**
     * Captured in onCreateOptionsMenu, so it is null before the menu is built; every icon change
     * checks for that.
     */
    private MenuItem deleteMenuItem;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * Created in onAttach; onResume starts it and onPause stops it, so it runs only while the
     * fragment is resumed.
     */
    private QueryScheduler bandwidthChecker;

    private void initDatabase(){
        // Builds a new helper on each call, replacing any earlier one held in dbHelper.
        dbHelper = new ReportDbHelper(activity);
    }

    /**
     * The projection order is the index order loadReports reads by position, so adding or
     * reordering a column means changing both. After startManagingCursor, the activity manages the
     * cursor's lifecycle until onDestroy unmanages and closes it.
     */
    private void queryReports(){
        cursor = dbHelper.getReadableDatabase().query("reports",
                new String[]{"_id", "date",
                        "time",
                        "c2idownload",
                        "c2iupload",
                        "c2gdownload",
                        "c2gupload",
                        "g2idownload",
                        "g2iupload",
                        "phase",
                        "bandwidthdl",
                        "bandwidthul",
                        "server",
                        "dlresult",
                        "ulresult",
                        "featurelist"
                }, null, null, null, null, null);
        activity.startManagingCursor(cursor);
    }

    private void loadReports(){
        // Clearing first keeps repeated loads from appending duplicate rows.
        results.clear();
        cursor.getColumnCount();
        // A fresh cursor sits before its first row, so this loop starts at row 0. The cursor is
        // not rewound, which is why queryReports must run again before every load. After
        // deleteAllReports the loop runs zero times and results ends empty.
        while(cursor.moveToNext()){
            // Indexes follow the projection in queryReports: 0 is _id, 3 and 4 are c2idownload and
            // c2iupload, and so on up to 15 for featurelist.
            int reportId = cursor.getInt(0);
            String date = cursor.getString(1);
            String time = cursor.getString(2);
            String c2iDownload = cursor.getString(3);
            String c2iUpload = cursor.getString(4);
            String c2gDownload = cursor.getString(5);
            String c2gUpload = cursor.getString(6);
            String g2iDownload = cursor.getString(7);
            String g2iUpload = cursor.getString(8);
            String phase = cursor.getString(9);
            String bandwidthDl = cursor.getString(10);
            String bandwidthUl = cursor.getString(11);
            String server = cursor.getString(12);
            String dlResult = cursor.getString(13);
            String ulResult = cursor.getString(14);
            String featureList = cursor.getString(15);

            SpeedTestReport report = new SpeedTestReport();
            report.setReportId(reportId);
            report.setDate(date);
            report.setTime(time);
            report.setC2iUpload(c2iUpload);
            report.setC2iDownload(c2iDownload);
            report.setC2gUpload(c2gUpload);
            report.setC2gDownload(c2gDownload);
            report.setG2iUpload(g2iUpload);
            report.setG2iDownload(g2iDownload);
            report.setPhase(phase);
            report.setBandwidthDl2(bandwidthDl);
            report.setBandwidthUl2(bandwidthUl);
            report.setServer(server);
            report.setDlResult2(dlResult);
            report.setUlResult(ulResult);
            report.setFeatureList(featureList);
            results.add(report);
        }

        Log.d(TAG, "test report item size = " + results.size());
    }

    private void deleteAllReports(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause removes every row of the reports table.
        db.delete("reports", null, null);
    }

    private void showDeleteDialog(){
        try{
            dialogBuilder = new AlertDialog.Builder(activity);
            // Not cancelable, so the back key and outside touches do nothing; only the OK or
            // Cancel view closes it.
            dialogBuilder.setCancelable(false);
            View layout = activity.getLayoutInflater().inflate(R.layout.alertdialog_speedtest_result_delete, null);
            TextView ok = (TextView) layout.findViewById(R.id.ok);
            TextView cancel = (TextView) layout.findViewById(R.id.cancel);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(deleteConfirmClickPoint, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    // dialog is assigned below before show, so by the time any click arrives it
                    // refers to the dialog being clicked.
                    dialog.dismiss();

                    // Order matters. The helper must exist before the delete, the query must
                    // follow the delete so the new cursor sees the emptied table, and loading then
                    // clears results and reads zero rows.
                    initDatabase();
                    deleteAllReports();
                    queryReports();
                    loadReports();

                    // Binding a new adapter over the now-empty list clears the visible rows, and
                    // the empty-state text replaces the header divider.
                    SpeedTestReportAdapter adapter = new SpeedTestReportAdapter(activity, results, planDownload, planUpload);
                    adapter.setItems(results);
                    resultList.setAdapter(adapter);

                    headDivider.setVisibility(View.GONE);
                    noItemText.setVisibility(View.VISIBLE);

                    if(deleteMenuItem != null){
                        deleteMenuItem.setIcon(R.drawable.icon_deletenodata);
                    }

                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(deleteCancelClickPoint, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    dialog.dismiss();
                }
            });
            dialogBuilder.setView(layout);
            dialog = dialogBuilder.create();
            dialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Without this, the framework never calls onCreateOptionsMenu and the delete item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_delete, menu);

        // Assumes the delete item is the first entry of menu_delete; its icon reflects whether
        // results is empty at the moment the menu is built.
        deleteMenuItem = menu.getItem(0);
        if(results.size() == 0){
            if(deleteMenuItem != null){
                deleteMenuItem.setIcon(R.drawable.icon_deletenodata);
            }
        }else{
            if(deleteMenuItem != null){
                deleteMenuItem.setIcon(R.drawable.icon_delete);
            }
        }
    }

    public void handleBackPressed(){
        // Traced like the other entry points, then leads to the same SPEEDTESTFRAGMENT screen as
        // the toolbar navigation icon.
        JoinPoint joinPoint = Factory.makeJP(backPressedPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        listener.navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
    }


    /**
     * These null initializers run before the static block below, because static initialization
     * follows source order; moving that block above these declarations would let the nulls
     * overwrite the built parts.
     */
    private static JoinPoint.StaticPart backPressedPoint = null;
    private static JoinPoint.StaticPart resumePoint = null;
    private static JoinPoint.StaticPart navigationClickPoint = null;
    private static JoinPoint.StaticPart menuItemClickPoint = null;
    private static JoinPoint.StaticPart deleteConfirmClickPoint = null;
    private static JoinPoint.StaticPart deleteCancelClickPoint = null;

    private static void initJoinPoints() {
        // Each makeSJP call describes one traced method: its kind, declaring type, parameter types
        // and names, and return type, with "1" as the modifiers string.
        Factory factory = new Factory("SpeedTestResultFragment.java", SpeedTestResultFragment.class);
        backPressedPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.SpeedTestResultFragment", "", "", "", "void"), 115);
        resumePoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.SpeedTestResultFragment", "", "", "", "void"), 158);
        navigationClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.SpeedTestResultFragment$1", "android.view.View", "v", "", "void"), 249);
        menuItemClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.SpeedTestResultFragment$2", "android.view.MenuItem", "item", "", "boolean"), 255);
        deleteConfirmClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.SpeedTestResultFragment$3", "android.view.View", "v", "", "void"), 276);
        deleteCancelClickPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.SpeedTestResultFragment$4", "android.view.View", "v", "", "void"), 295);
    }

    static {
        initJoinPoints();
    }

    /**
     * The list is stored by reference and must be set before onCreateView, which chooses between
     * the list and the empty-state text from its size. The loop only logs each report's feature
     * list and six throughput values.
     */
    public void setResults(List<SpeedTestReport> results){
        this.results = results;

        int size = this.results.size();
        Log.d(TAG, "Test Results Size = " + size);
        for(int i = 0; i < this.results.size(); i++){
            Log.d(TAG, "db feature list = " + this.results.get(i).getFeatureList());
            Log.d(TAG, "db c2i dl = " + this.results.get(i).getC2iDownload());
            Log.d(TAG, "db c2i ul = " + this.results.get(i).getC2iUpload());
            Log.d(TAG, "db c2g dl = " + this.results.get(i).getC2gDownload());
            Log.d(TAG, "db c2g ul = " + this.results.get(i).getC2gUpload());
            Log.d(TAG, "db g2i dl = " + this.results.get(i).getG2iDownload());
            Log.d(TAG, "db g2i ul = " + this.results.get(i).getG2iUpload());
        }
    }

    public void setupToolbar(){
        // When the host provides no toolbar, neither the back icon handler nor the delete menu
        // handler is installed.
        if(toolbar != null){
            toolbar.setNavigationIcon(R.drawable.icon_back);
            toolbar.setNavigationOnClickListener(new Toolbar.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(navigationClickPoint, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    listener.navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    JoinPoint joinPoint = Factory.makeJP(menuItemClickPoint, this, this, item);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    // With no reports the click does nothing; returning false reports the click as
                    // not handled.
                    if(results.size() > 0){
                        showDeleteDialog();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.activity = activity;

        if(AppState.isConfigured) {
            // These casts throw ClassCastException if the host is not the type isConfigured
            // implies, and the listener cast throws if the host does not implement
            // DeviceProfileListener.
            phoneActivity = (PhoneMainActivity) activity;
            deviceManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            mainActivity = (MainActivity) activity;
            deviceManager = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
        listener = (DeviceProfileListener) activity;

        bandwidthChecker = new QueryScheduler(activity, deviceManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_speed_test_result, viewGroup, false);

        setupToolbar();

        // Loading comes before the two getters so their values reflect the stored plans.
        DeviceSettings.getInstance(activity).loadBandwidthPlans();
        planDownload = DeviceSettings.getInstance(activity).getBandwidthPlanDl();
        planUpload = DeviceSettings.getInstance(activity).getBandwidthPlanUl();
        Log.d(TAG, "my Bandwidth Plan DL = " + planDownload);
        Log.d(TAG, "my Bandwidth Plan UL = " + planUpload);

        loadingBar = (ProgressBar) v.findViewById(R.id.speed_test_result_loading_progressbar);

        resultList = (ListView) v.findViewById(R.id.speed_test_result);
        headDivider = (LinearLayout) v.findViewById(R.id.speed_test_result_head_divider);
        noItemText = (TextView) v.findViewById(R.id.speed_test_result_no_item);

        // The header divider shows only when there are rows; an empty list gets the no-item text
        // and no adapter.
        if(results.size() == 0){
            headDivider.setVisibility(View.GONE);
            noItemText.setVisibility(View.VISIBLE);
        }else{
            headDivider.setVisibility(View.VISIBLE);
            noItemText.setVisibility(View.GONE);

            SpeedTestReportAdapter adapter = new SpeedTestReportAdapter(activity, results, planDownload, planUpload);
            adapter.setItems(results);
            resultList.setAdapter(adapter);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            // Unmanaging before closing keeps the activity from touching this cursor again once it
            // is closed.
            activity.stopManagingCursor(cursor);
            cursor.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @Override
    public void onResume() {
        // The trace is logged before super.onResume, and the scheduler starts only after it.
        JoinPoint joinPoint = Factory.makeJP(resumePoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        super.onResume();
        bandwidthChecker.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here pairs with the start in onResume, so queries do not keep running while the
        // fragment is paused.
        bandwidthChecker.stop();
    }
}
