/*
 * Runs a gateway search as soon as its view is created, lists the supported gateways it finds, and
 * hands the chosen index to the host activity. onAttach casts the host to ValueSelectListener and
 * DeviceProfileListener and takes the data manager and toolbar according to AppState.isConfigured.
 * GatewaySearchTask filters the results, stores them in AppState.gatewayProfiles, and builds the
 * rows. With exactly one gateway it proceeds without a tap. With none it searches again, up to
 * three more times, before going to flow selection. With several it waits for a tap. LoginTask
 * then passes AppState.errorCode to the host.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class WellDoneFragment extends Fragment {

    private static final String TAG = WellDoneFragment.class.getSimpleName();
    private ControllerRegistry gatewayService;
    private Toolbar toolbar;
    private View rootView;
    private Activity activity;
    private ArrayList<String> modelNames = new ArrayList<>();
    private DeviceProfileListener navigator;
    private ValueSelectListener callback;
    ArrayList<GatewayProfile> gatewayProfiles = new ArrayList<>();
    /**
     * Set to true when any found profile has init flag 1; in this class it is only logged.
     */
    private boolean userFlagSet = false;
    /**
     * Counts searches that found no gateways; when it passes 3, searching stops and the
     * flow-selection screen opens.
     */
    private int retryCount = 0;
    private GatewayDeviceAdapter2 gatewayAdapter;
    private LinearLayout listLayout;
    private ProgressBar progressBar;
    private MenuItem menuItem;

    public WellDoneFragment() {
    }

    /**
     * Besides finding the views, this resets AppState.retryDelay and AppState.isTourShown every
     * time the view is created.
     */
    private void bindViews() {
        AppState.retryDelay = 0;
        AppState.isTourShown = false;
        listLayout = (LinearLayout) rootView.findViewById(R.id.well_done_list_linearalyout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.well_done_loading_progressbar);
    }

    /**
     * Builds one row per profile using the adapter's getView, tags each row with its index, and
     * appends it to listLayout, followed by an invisible image. It must run on the UI thread after
     * gatewayProfiles holds the filtered list.
     */
    private void populateGatewayList() {
        gatewayAdapter = new GatewayDeviceAdapter2(activity, gatewayProfiles);

        int height = 0;
        for (int i = 0; i < gatewayAdapter.getCount(); i++) {
            View item = gatewayAdapter.getView(i, null, null);
            // The tag is read back in the click handler as the index into gatewayProfiles.
            item.setTag(i);
            gatewayAdapter.getHolder(i).frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while a search is running, because AppState.isFirstRun is
                    // true from GatewaySearchTask.onPreExecute until its onPostExecute ends.
                    if (!AppState.isFirstRun) {
                        Log.d(TAG, "setNonDefaultSettingGatewayListUI item click on = " + view.getTag());
                        progressBar.setVisibility(View.VISIBLE);
                        // The tapped index is stored in AppState.errorCode, which LoginTask later
                        // passes to the callback; tapping the third row stores 2. The model name
                        // and type of that profile go to AppState.lastMessage and
                        // AppState.selectedIndex.
                        AppState.errorCode = (int) view.getTag();
                        Log.d(TAG, "device model name = " + gatewayProfiles.get(AppState.errorCode));
                        AppState.lastMessage = gatewayProfiles.get(AppState.errorCode).getModelName();
                        AppState.selectedIndex = gatewayProfiles.get(AppState.errorCode).getType();
                        new LoginTask().execute();
                    }
                }
            });
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height,
            // which is added to the running total.
            item.measure(0, 0);
            height += item.getMeasuredHeight();
            listLayout.addView(item);
        }

        LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        imgLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout.LayoutParams addImgLayoutParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        addImgLayoutParams.gravity = Gravity.BOTTOM;
        ImageView addImg = new ImageView(activity);
        addImg.setBackgroundResource(R.drawable.pack_04);
        // INVISIBLE, unlike GONE, still takes up layout space at the end of the list.
        addImg.setVisibility(View.INVISIBLE);
        int height1 = height + addImg.getMeasuredHeight();
        listLayout.addView(addImg);
    }


    public void setupNavigation() {
        toolbar.setNavigationIcon(R.drawable.transparent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Either cast throws ClassCastException if the host does not implement that interface.
        callback = (ValueSelectListener) activity;
        navigator = (DeviceProfileListener) activity;
        if (AppState.isConfigured) {
            gatewayService = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            gatewayService = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
        navigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        menuItem = menu.getItem(0);
        if (menuItem != null) {
            menuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_well_done, container, false);
        setupNavigation();
        bindViews();
        // A new search starts every time the view is created, not only on first creation.
        new GatewaySearchTask().execute();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    class GatewaySearchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // isFirstRun is set to true here, which blocks row taps until onPostExecute resets it.
            AppState.isConnected = false;
            AppState.isFirstRun = true;
            userFlagSet = false;
            listLayout.setVisibility(View.GONE);
            if (gatewayProfiles != null) {
                gatewayProfiles.clear();
            }
            // Rows from an earlier search are removed so that a retry does not show duplicates.
            listLayout.removeAllViews();
            modelNames.clear();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (gatewayService != null) {
                gatewayService.getDeviceManager().searchGateways();

                gatewayProfiles = gatewayService.getDeviceManager().getGatewayList();
                if (gatewayProfiles != null) {
                    Log.d(TAG, "Gateway profile size = " + gatewayProfiles.size());
                    for (int i = 0; i < gatewayProfiles.size(); i++) {
                        Log.d(TAG, "Gateway Profile Model Name = " + gatewayProfiles.get(i).getModelName());
                        Log.d(TAG, "Gateway Init Flag = " + gatewayProfiles.get(i).getInitFlag());
                    }
                    // Model names are collected in list order, which keeps modelNames aligned
                    // index for index with gatewayProfiles for the removal loop.
                    for (int j = 0; j < gatewayProfiles.size(); j++) {
                        modelNames.add(gatewayProfiles.get(j).getModelName());
                        if (gatewayProfiles.get(j).getInitFlag() == 1) {
                            userFlagSet = true;
                        }
                    }
                    Log.d(TAG, "User Flag Status = " + userFlagSet);

                    // walk backwards so removals keep model names and profiles aligned
                    for (int k = modelNames.size() - 1; k >= 0; k--) {
                        // The else-if chain stops at the first match. A name that hits the empty
                        // branch is kept, even if it also contains the last substring. Example:
                        // names [A, X-with-match] give k=1 removed and k=0 kept, leaving [A].
                        if (modelNames.get(k).contains("NBG6716")) {                 // remove unsupported models
                            gatewayProfiles.remove(k);
                        } else if (modelNames.get(k).contains("NBG6616")) {
                            gatewayProfiles.remove(k);
                        } else if (modelNames.get(k).contains("EMG")) {
                            gatewayProfiles.remove(k);
                        } else if (modelNames.get(k).contains("XMG")) {
                            gatewayProfiles.remove(k);
                        } else if (modelNames.get(k).contains("VMG")) {
                            gatewayProfiles.remove(k);
                        } else if (modelNames.get(k).contains("WRE6606")) {
                            // supported model, keep it
                        } else if (modelNames.get(k).contains("PLA5236")) {
                            gatewayProfiles.remove(k);
                        }
                    }

                    Log.d(TAG, "Filter Gateway profile size = " + gatewayProfiles.size());
                    AppState.gatewayProfiles = gatewayProfiles;
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "SearchTask onPostExecute");
            // Rows are built before the result is examined, so the list is filled even when the
            // search failed.
            populateGatewayList();
            if (result) {
                // With a single gateway, index 0 is selected automatically and LoginTask starts
                // without waiting for a tap.
                if (gatewayProfiles.size() == 1) {
                    progressBar.setVisibility(View.GONE);
                    AppState.errorCode = 0;
                    listLayout.setVisibility(View.VISIBLE);
                    new LoginTask().execute();
                } else if (gatewayProfiles.size() == 0) {
                    listLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    // The first empty search sets the count to 1 and searches again; the fourth
                    // consecutive empty result makes it 4, which exceeds 3 and opens flow
                    // selection.
                    retryCount++;
                    if (retryCount > 3) {
                        navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                    } else {
                        new GatewaySearchTask().execute();
                    }
                } else if (gatewayProfiles.size() > 1) {
                    listLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                Log.d(TAG, "JNICALL NULL");
                progressBar.setVisibility(View.GONE);
                // getActivity() is null if the fragment has already been detached, in which case
                // there is nothing to finish.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            // Re-enables the menu item that onCreateOptionsMenu disabled, now that a search has
            // ended.
            if (menuItem != null) {
                menuItem.setEnabled(true);
            }
            AppState.isFirstRun = false;
        }
    }

    /**
     * Shows progress and sets AppState.authState to "none", waits about 500 ms off the UI thread,
     * always reports true, and then sets AppState.isUpgradeNeeded before calling back.
     */
    class LoginTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            AppState.authState = "none";
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d(TAG, "Login Task onPostExecute");
            AppState.isUpgradeNeeded = true;
            progressBar.setVisibility(View.GONE);
            // Passes the selected index, which points into AppState.gatewayProfiles (the same list
            // as gatewayProfiles after the search), to the host activity.
            callback.onValueSelected(AppState.errorCode);
        }
    }
}
