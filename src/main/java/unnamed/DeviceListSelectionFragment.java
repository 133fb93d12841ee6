/*
 * Searches the network for gateways on a background task, drops several model families, and shows
 * the remaining profiles in a single-choice list. onCreateView starts SearchTask. Its onPreExecute
 * clears earlier results and starts a 60-second CountDownTimer that animates the loading text and
 * cancels the search when time runs out. doInBackground fills gatewayProfiles and publishes it to
 * AppState, and onPostExecute either builds the list or shows the no-device title. A tap copies
 * the chosen profile's fields into AppState and passes the position to the host activity, which
 * onAttach casts to both listener interfaces.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The fields below are shared by the inner tasks, the timer and the click listener, which run on
 * the main thread; the exception is SearchTask.doInBackground, which writes gatewayProfiles and
 * modelNames on a worker thread.
 */
public class DeviceListSelectionFragment extends Fragment {

    private Toolbar toolbar;
    private Activity activity;
    private ControllerRegistry profileSource;

    /**
     * Runs one gateway search. The String parameters are ignored, and the Boolean result is true
     * only when a profile source exists and its device manager returns a non-null list.
     */
    class SearchTask extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... urls) {
            // With no profile source the task returns false, and onPostExecute then treats the
            // search as failed and finishes the activity.
            if (profileSource != null) {
                // The search call blocks this worker thread first. The field then holds whatever
                // list getGatewayList returns, and the removals below act on that list.
                profileSource.getDeviceManager().searchGateways();
                gatewayProfiles = profileSource.getDeviceManager().getGatewayList();
                if (gatewayProfiles != null) {
                    Log.d(TAG, "Gateway profile size = " + gatewayProfiles.size());
                    for (int i = 0; i < gatewayProfiles.size(); i++) {
                        Log.d(TAG, "Gateway Profile Model Name = " + gatewayProfiles.get(i).getModelName());
                        Log.d(TAG, "Gateway Profile IP = " + gatewayProfiles.get(i).getIP());
                        Log.d(TAG, "Gateway Profile FW = " + gatewayProfiles.get(i).getFirmwareVersion());
                        Log.d(TAG, "Gateway Profile Serial Number = " + gatewayProfiles.get(i).getSerial());
                        Log.d(TAG, "Gateway Profile Model Type = " + gatewayProfiles.get(i).getType());
                        Log.d(TAG, "Gateway Auto Config is On = " + gatewayProfiles.get(i).getAutoConfigEnable());
                    }
                    // modelNames is filled in the same order as gatewayProfiles, so index i in one
                    // names the profile at index i in the other.
                    for (int i = 0; i < gatewayProfiles.size(); i++) {
                        modelNames.add(gatewayProfiles.get(i).getModelName());
                    }

                    // Drop unsupported models; walk backwards so removals keep the indices aligned.
                    for (int i = modelNames.size() - 1; i >= 0; i--) {
                        // Example: for models [NBG6716, WRE2206, VMG1312], index 2 is removed,
                        // index 1 is kept and index 0 is removed, leaving only the WRE2206
                        // profile.
                        if (modelNames.get(i).contains("NBG6716")) {
                                gatewayProfiles.remove(i);
                        }
                        else if (modelNames.get(i).contains("NBG6616")) {
                            gatewayProfiles.remove(i);
                        }
                        else if (modelNames.get(i).contains("EMG")) {
                            gatewayProfiles.remove(i);
                        }
                        else if (modelNames.get(i).contains("XMG")) {
                            gatewayProfiles.remove(i);
                        }
                        else if (modelNames.get(i).contains("VMG")) {
                            gatewayProfiles.remove(i);
                        }
                        else if (modelNames.get(i).contains("WRE")) {
                            // WRE models are kept.
                        }
                    }

                    Log.d(TAG, "Filter Gateway profile size = " + modelNames.size());

                    // Assigns the list object itself, so later changes to gatewayProfiles, such as
                    // the clear in the next onPreExecute, are also seen through
                    // AppState.gatewayProfiles.
                    AppState.gatewayProfiles = gatewayProfiles;
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs on the main thread. AsyncTask skips it after the timer's onFinish has cancelled the
         * task, because it calls onCancelled instead.
         */
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "SearchTask onPostExecute");
            if (result) {
                // Stops the countdown so its onFinish cannot later overwrite this screen with the
                // no-device title.
                countDownTimer.cancel();
                // gatewayProfiles holds the profiles left after filtering.
                if (gatewayProfiles.size() > 0) {
                    logoImage.setVisibility(View.GONE);
                    loadingImage.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    noDeviceText.setVisibility(View.GONE);
                    // The adapter receives the same filtered list that the click listener indexes,
                    // so a row position maps directly to gatewayProfiles.get(position).
                    deviceAdapter = new GatewayDeviceAdapter(activity, gatewayProfiles);
                    deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    deviceList.setAdapter(deviceAdapter);
                    deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View parent, int position, long rowId) {
                            // Before notifying the host, stores the position and the tapped
                            // profile's model name, type and serial in AppState, so the host can
                            // read them inside onValueSelected.
                            Log.d(TAG, "item select = " + position);
                            AppState.errorCode = position;
                            Log.d(TAG, "device model name = " + gatewayProfiles.get(position).getModelName());
                            Log.d(TAG, "device model type = " + gatewayProfiles.get(position).getType());
                            AppState.lastMessage = gatewayProfiles.get(position).getModelName();
                            AppState.selectedIndex = gatewayProfiles.get(position).getType();
                            AppState.selectedName = gatewayProfiles.get(position).getSerial();
                            deviceSelectionListener.onValueSelected(position);
                        }
                    });
                } else {
                    // Nothing survived the filter: stops the timer and shows the no-device title,
                    // but the logo and list views keep their current visibility.
                    countDownTimer.cancel();
                    loadingProgressBar.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                    loadingText.setText(activity.getResources().getString(R.string.no_device_found_fragment_title));
                }
            } else {
                // A false result finishes the host activity. The null check covers a fragment that
                // was detached while the search ran.
                Log.d(TAG, "JNICALL NULL");
                countDownTimer.cancel();
                loadingProgressBar.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                loadingText.setText(activity.getResources().getString(R.string.no_device_found_fragment_title));
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            // Clearing isFirstRun lets the Cancel menu item in setupToolbar navigate again.
            AppState.isFirstRun = false;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isConnected = false;
            AppState.isFirstRun = true;
            // The null check is needed because a previous search may have stored null from
            // getGatewayList. Both lists are cleared so a repeated search does not add to old
            // results.
            if (gatewayProfiles != null)
                gatewayProfiles.clear();
            modelNames.clear();
            // Ticks once a second for 60 seconds. Each tick rewrites the searching text and the
            // dot indicator, and the task cancels the timer when it completes first.
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "count down = " + millisUntilFinished / 1000);
                    loadingText.setText(activity.getResources().getString(R.string.no_device_found_fragment_searching));
                    // Example: at 59 s left, 59 % 4 = 3 gives no dots; at 58 s there is one dot,
                    // at 57 s two and at 56 s three. The dots grow once a second and then start
                    // again.
                    switch ((int) (millisUntilFinished / 1000) % 4) {
                        case 0:
                            loadingIndicator.setText("...");
                            break;
                        case 1:
                            loadingIndicator.setText("..");
                            break;
                        case 2:
                            loadingIndicator.setText(".");
                            break;
                        case 3:
                            loadingIndicator.setText("");
                            break;
                    }
                }

                @Override
                public void onFinish() {
                    // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute.
                    // That is why this method resets isFirstRun itself, so Cancel works again
                    // after a timeout.
                    searchTask.cancel(true);
                    loadingText.setText(activity.getResources().getString(R.string.no_device_found_fragment_title));
                    loadingProgressBar.setVisibility(View.GONE);
                    loadingText.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                    AppState.isFirstRun = false;
                }
            }.start();
            loadingText.setText(activity.getResources().getString(R.string.no_device_found_fragment_searching));
            loadingProgressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the loading views after a short delay and reports a selection to the host.
     */
    class LoginTask extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... urls) {
            try {
                // Waits half a second and always returns true. An interrupt is only printed and
                // does not change the result.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d(TAG, "Login Task onPostExecute");
            loadingProgressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.GONE);
            // Always reports position 0 to the host, whatever is shown in the list.
            deviceSelectionListener.onValueSelected(0);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Requires countDownTimer to be set, which happens only in SearchTask.onPreExecute. If
            // this runs before any search has started, it throws NullPointerException.
            countDownTimer.cancel();
            AppState.authState = "none";
        }
    }

    private RippleView refreshRipple;
    private ProgressBar loadingProgressBar;
    private TextView loadingText;
    private ImageView loadingImage;
    private TextView loadingIndicator;
    private ImageView logoImage;
    private TextView noDeviceText;
    private ListView deviceList;
    private GatewayDeviceAdapter deviceAdapter;
    private ArrayList<String> modelNames = new ArrayList<String>();
    ArrayList<GatewayProfile> gatewayProfiles = new ArrayList<GatewayProfile>();
    /**
     * Replaced with a new instance once finished. An AsyncTask instance accepts execute only
     * while PENDING.
     */
    private SearchTask searchTask = new SearchTask();
    private LoginTask loginTask = new LoginTask();
    private static JoinPoint.StaticPart resumeJoinPoint = null;
    private static JoinPoint.StaticPart backPressedJoinPoint = null;
    public static final String TAG = DeviceListSelectionFragment.class.getSimpleName();
    private boolean searchStarted = false;
    private ValueSelectListener deviceSelectionListener;
    private DeviceProfileListener navigationListener;
    private MenuItem cancelItem;
    private CountDownTimer countDownTimer;

    static {
        // This block must stay after the two join point field declarations. Java runs static
        // initializers in text order, so a later '= null' initializer would overwrite the values
        // set here.
        initJoinPoints();
    }

    // Join point metadata handed to the tracing aspect.
    private static void initJoinPoints() {
        // Builds the static join point parts once per class load. Each traced method later
        // combines its part with the current instance through Factory.makeJP and passes the result
        // to AspectTracer.
        Factory factory = new Factory("DeviceListSelectionFragment.java", DeviceListSelectionFragment.class);
        resumeJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.DeviceListSelectionFragment", "", "", "", "void"), 127);
        backPressedJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.DeviceListSelectionFragment", "", "", "", "void"), 148);
    }

    /**
     * Works only on the toolbar taken from the host activity in onAttach, and does nothing when
     * that is null. It is called again from onResume, so this fragment's icon and listeners are
     * applied again whenever it returns to the front.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.transparent);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                private static JoinPoint.StaticPart clickJoinPoint = null;

                static {
                    initJoinPoints();
                }

                private static void initJoinPoints() {
                    Factory factory = new Factory("DeviceListSelectionFragment.java",
                            MethodHandles.lookup().lookupClass());
                    clickJoinPoint = factory.makeSJP("method-execution",
                            factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DeviceListSelectionFragment$1",
                                    "android.view.View", "v", "", "void"), 157);
                }

                @Override
                public void onClick(View v) {
                    // A navigation click is only passed to the tracer. It does not navigate, and
                    // the icon is set to a transparent drawable.
                    JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                }
            });

            toolbar.setOnMenuItemClickListener(
                    new Toolbar.OnMenuItemClickListener() {
                        private static JoinPoint.StaticPart menuItemClickJoinPoint = null;

                        static {
                            initJoinPoints();
                        }

                        private static void initJoinPoints() {
                            Factory factory = new Factory("DeviceListSelectionFragment.java",
                                    MethodHandles.lookup().lookupClass());
                            menuItemClickJoinPoint = factory.makeSJP("method-execution",
                                    factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.DeviceListSelectionFragment$2",
                                            "android.view.MenuItem", "item", "", "boolean"), 163);
                        }

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            JoinPoint joinPoint = Factory.makeJP(menuItemClickJoinPoint, this, this, item);
                            AspectTracer.getInstance().logCallWithArgs(joinPoint);
                            // While a search is in progress (isFirstRun true), Cancel is ignored.
                            // Afterwards, a title equal to "Cancel" sends the host to the home
                            // network fragment.
                            if (!AppState.isFirstRun) {
                                if (item.getTitle().equals("Cancel") == true) {
                                    navigationListener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                                }
                            }
                            // Returns false, so the click is reported as not handled.
                            return false;
                        }
                    });

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The host must implement both ValueSelectListener and DeviceProfileListener, otherwise
        // these casts throw ClassCastException during attach.
        deviceSelectionListener = (ValueSelectListener) activity;
        navigationListener = (DeviceProfileListener) activity;
        // AppState.isConfigured chooses which activity's static data source and toolbar to use.
        // Both must be ready before this fragment attaches.
        if (AppState.isConfigured) {
            profileSource = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            profileSource = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not invoke onCreateOptionsMenu, and the Cancel
        // item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cancel, menu);

        cancelItem = menu.getItem(0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_device_list_selection, container, false);
        // setupToolbar runs before the views are looked up because it uses only the toolbar field
        // from onAttach.
        setupToolbar();
        deviceList = (ListView) rootView.findViewById(R.id.devices);

        refreshRipple = (RippleView) rootView.findViewById(R.id.no_device_refresh_ripple);
        logoImage = (ImageView) rootView.findViewById(R.id.telvetor_logo);
        loadingImage = (ImageView) rootView.findViewById(R.id.no_device_loading_image);
        loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.no_device_loading_progressbar);
        loadingText = (TextView) rootView.findViewById(R.id.no_device_loading_progressbar_text);
        loadingIndicator = (TextView) rootView.findViewById(R.id.no_device_loading_progressbar_indicator);
        noDeviceText = (TextView) rootView.findViewById(R.id.no_device_loading_text);
        deviceList = (ListView) rootView.findViewById(R.id.devices);

        // Starts the search unless it is already running. Calling execute on a task that has
        // FINISHED throws IllegalStateException, so a finished task is replaced first.
        if (searchTask.getStatus() == AsyncTask.Status.FINISHED) {
            searchTask = new SearchTask();
        }
        if (searchTask.getStatus() != AsyncTask.Status.RUNNING) {
            searchTask.execute();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the framework's private child fragment manager field.
        try {
            // Uses reflection to set the platform Fragment's private mChildFragmentManager to null
            // after detach. If the framework has no such field, getDeclaredField throws and the
            // exception is rethrown unchecked, so detach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        JoinPoint joinPoint = Factory.makeJP(resumeJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        // Applies the toolbar settings again after resume, because another screen may have changed
        // the shared activity toolbar in the meantime.
        super.onResume();
        setupToolbar();
    }

    /**
     * This is not a Fragment lifecycle callback. It runs only when called directly, traces the
     * call, and sends the host to the home network fragment.
     */
    public void onBackPressed() {
        JoinPoint joinPoint = Factory.makeJP(backPressedJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        navigationListener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }

}
