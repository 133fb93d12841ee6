/*
 * Finds gateways on the local network in a background search and shows them as a tappable list,
 * then logs in to the chosen gateway or, for certain firmware, offers a telnet-driven firmware
 * upgrade. onAttach takes the controller registry and toolbar from one of two host activities, and
 * onCreateView binds the views and starts GatewaySearchTask. That task resets the screen and
 * starts a 60-second countdown, searches and filters profiles in the background, then builds one
 * of two list layouts. A tap on a gateway starts TelnetLoginTask or LoginTask, and a successful
 * telnet login leads through confirm, upgrade and result dialogs back to a new search. The tasks
 * share gatewayProfiles, the timer and static AppState fields: isFirstRun acts as a busy flag and
 * errorCode holds the selected list index.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Shows the gateways found on the local network together with the installation packs
 * the user can start a setup from.
 */
public class DeviceListFragment extends Fragment {
    /**
     * Log tag used by every Log.d call in this class and its inner tasks.
     */
    public final static String TAG = DeviceListFragment.class.getSimpleName();

    /**
     * Holds the most recently built dialog; each of the three show methods overwrites it, and
     * their button handlers dismiss through this field, so they close whichever dialog was created
     * last.
     */
    private AlertDialog upgradeDialog;
    private TextView txtTitle;
    private TextView txtProductTour;
    private TextView txtLoadingIndicator;
    private TextView loadingText;
    private TextView txtLoadingProgress;
    private Toolbar toolbar;
    private ValueSelectListener listener;
    private DeviceProfileListener navigationListener;
    private ImageView imageLoading;
    private ProgressBar progressBar;
    private LinearLayout llDevice;
    private LinearLayout llInstallation;
    private RippleView rippleRefresh;
    private RippleView rippleStartInstallation;
    private ImageView imageTelvetorLogo;
    private MenuItem menuItem;
    /**
     * Model names copied from the unfiltered search result in list order; cleared in each search's
     * onPreExecute and used only to decide which profiles to remove.
     */
    private ArrayList<String> modelNames = new ArrayList<String>();
    /**
     * Current filtered gateway list; it is replaced by the device manager's list in each search,
     * and an item's position in it is the index that tapped items write into AppState.errorCode.
     */
    ArrayList<GatewayProfile> gatewayProfiles = new ArrayList<GatewayProfile>();
    private GatewayDeviceAdapter2 gatewayDeviceAdapter;
    /**
     * Created anew in every search's onPreExecute; LoginTask and onPostExecute cancel it, so a
     * search must have started before either runs, which holds because gateway items only exist
     * after a search.
     */
    private CountDownTimer timer;
    private Activity activity;
    private View rootView;
    /**
     * True when any profile left after filtering has init flag 1; onPostExecute uses it to choose
     * between the non-default and default list layouts.
     */
    private boolean hasUserFlag = false;

    /**
     * Pack image views, recreated every time buildDefaultDeviceList runs; each carries a click
     * handler that selects a network mode and navigates.
     */
    private ImageView setting01;
    private ImageView setting02;
    private ImageView setting03;
    private ImageView nbg6815Setting;
    private ImageView armorSetting;
    private ImageView nbg6617Setting;
    private ImageView setting07;
    private ControllerRegistry deviceManager;

    /**
     * Created up front so onCreateView can check its status; an AsyncTask instance can execute
     * only once, so every later run creates a new instance before executing it.
     */
    private GatewaySearchTask searchTask = new GatewaySearchTask();
    private LoginTask loginTask = new LoginTask();

    private boolean isLoading = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        listener = (ValueSelectListener) activity;
        navigationListener = (DeviceProfileListener) activity;

        // AppState.isConfigured selects which host activity's static registry and toolbar this
        // fragment drives; both later searches and telnet calls go through the chosen
        // deviceManager.
        if (AppState.isConfigured) {
            deviceManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            deviceManager = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
    }

    @Override
    public void onDetach() {
        // Reflection failure is rethrown as an unchecked RuntimeException, so a platform without
        // this private field makes detaching fail loudly rather than be ignored.
        super.onDetach();

        // Drop the framework's child fragment manager so it is not reused after detaching
        try {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not invoke onCreateOptionsMenu, and the refresh
        // item used by the search tasks would never exist.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The first menu item is the refresh action; it stays transparent while a search runs and
        // onPostExecute swaps in the refresh icon when results arrive.
        inflater.inflate(R.menu.menu_refresh, menu);
        menuItem = menu.getItem(0);
        menuItem.setIcon(R.drawable.transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_device_list, container, false);

        // The toolbar comes from the host activity and does not depend on the layout, while
        // bindViews must run before the listeners below because they use the fields it fills.
        setupToolbar();
        bindViews();

        // The refresh ripple is disabled in the search's onPreExecute and re-enabled when the
        // search ends or times out, which keeps taps from starting overlapping searches.
        rippleRefresh.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                searchTask = new GatewaySearchTask();
                searchTask.execute();
            }
        });

        // PENDING means the initial instance has not run yet, FINISHED needs a fresh instance, and
        // RUNNING is left alone; a running task reads the fragment fields at run time, so it
        // updates the views just rebound by bindViews.
        if (searchTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (searchTask.getStatus() == AsyncTask.Status.FINISHED) {
                searchTask = new GatewaySearchTask();
            }
            searchTask.execute();
        }

        rippleStartInstallation.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // Opens the bundle selection screen through the host's navigation interface; this
                // fragment keeps no state about the choice.
                navigationListener.navigateTo(AppState.FragmentType.BUNDLESELECTIONFRAGMENT);
            }
        });

        txtProductTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationListener.navigateTo(AppState.FragmentType.PRODUCTTOURFRAGMENT);
            }
        });

        return rootView;
    }

    /**
     * Called on view creation and on every resume, because the toolbar object belongs to the host
     * activity and its handlers must be reapplied whenever this fragment is shown.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.transparent);

            // An empty handler replaces any earlier navigation action, so tapping the transparent
            // navigation icon does nothing on this screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // isFirstRun is true from a search's or login's onPreExecute until it ends, so
                    // refresh taps during that time are ignored; returning false reports the item
                    // click as not consumed.
                    if (AppState.isFirstRun) {
                        //do nothing
                    } else {
                        searchTask = new GatewaySearchTask();
                        searchTask.execute();
                    }
                    return false;
                }
            });
        }
    }

    private void bindViews() {
        rippleRefresh = (RippleView) rootView.findViewById(R.id.no_device_refresh_ripple);
        imageTelvetorLogo = (ImageView) rootView.findViewById(R.id.telvetor_logo);
        imageLoading = (ImageView) rootView.findViewById(R.id.no_device_loading_image);
        progressBar = (ProgressBar) rootView.findViewById(R.id.no_device_loading_progressbar);
        txtLoadingProgress = (TextView) rootView.findViewById(R.id.no_device_loading_progressbar_text);
        txtLoadingIndicator = (TextView) rootView.findViewById(R.id.no_device_loading_progressbar_indicator);
        loadingText = (TextView) rootView.findViewById(R.id.no_device_loading_text);
        txtTitle = (TextView) rootView.findViewById(R.id.login_title);
        txtProductTour = (TextView) rootView.findViewById(R.id.no_device_product_tour_link);
        llDevice = (LinearLayout) rootView.findViewById(R.id.gateway_list_linearalyout);
        llInstallation = (LinearLayout) rootView.findViewById(R.id.installation_linearlayout);
        rippleStartInstallation = (RippleView) rootView.findViewById(R.id.installation_button_ripple);

        // The installation section stays hidden until onPostExecute of a search makes it visible.
        llInstallation.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
    }

    /**
     * The Boolean result means only that the device manager returned a non-null list; whether any
     * gateway survived filtering is decided later from the list size.
     */
    class GatewaySearchTask extends AsyncTask {

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean deviceFound = false;

            // With no device manager the result stays false, which sends onPostExecute into its
            // failure branch and finishes the host activity.
            if (deviceManager != null) {
                // Runs on the background thread; the list is read only after the search call
                // returns, so it reflects that search.
                deviceManager.getDeviceManager().searchGateways();

                gatewayProfiles = deviceManager.getDeviceManager().getGatewayList();

                if (gatewayProfiles != null) {
                    deviceFound = true;
                    Log.d(TAG, "Gateway profile size = " + gatewayProfiles.size());
                    for (int i = 0; i < gatewayProfiles.size(); i++) {
                        Log.d(TAG, "Gateway Profile Model Name = " + gatewayProfiles.get(i).getModelName());
                        Log.d(TAG, "Gateway Init Flag = " + gatewayProfiles.get(i).getInitFlag());
                    }
                    // Filled in the same order as gatewayProfiles, so index i here names the
                    // profile at index i before any removal.
                    for (int i = 0; i < gatewayProfiles.size(); i++) {
                        modelNames.add(gatewayProfiles.get(i).getModelName());
                    }
                    // Walk backwards so removals do not shift the indices still to be checked
                    for(int i = modelNames.size() - 1; i >= 0; i--) {
                        // Trace for [A "EMG", B, C "VMG"]: i=2 removes C, i=1 keeps B, i=0 removes
                        // A, leaving [B]; modelNames itself is never shortened, so its indices
                        // stay valid for the whole loop.
                        if(modelNames.get(i).contains("NBG6716")) {
                            gatewayProfiles.remove(i);
                        } else if(modelNames.get(i).contains("NBG6616")) {
                            gatewayProfiles.remove(i);
                        } else if(modelNames.get(i).contains("EMG")) {
                            gatewayProfiles.remove(i);
                        } else if(modelNames.get(i).contains("XMG")) {
                            gatewayProfiles.remove(i);
                        } else if(modelNames.get(i).contains("VMG")) {
                            gatewayProfiles.remove(i);
                        } else if(modelNames.get(i).contains("WRE6606")) {
                        }
                    }
                    Log.d(TAG, "Filter Gateway profile size = " + gatewayProfiles.size());
                    // A single profile with init flag 1 is enough to switch to the non-default
                    // layout.
                    for (int i = 0; i < gatewayProfiles.size(); i++) {
                        if(gatewayProfiles.get(i).getInitFlag() == 1) {
                            hasUserFlag = true;
                        }
                    }
                    Log.d(TAG, "User Flag Status = " + hasUserFlag);
                    // Publishes the filtered list so other screens read the same gateways this
                    // fragment shows.
                    AppState.gatewayProfiles = gatewayProfiles;
                }
            }
            return deviceFound;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background search; setting isFirstRun here blocks
            // toolbar refresh and plain gateway logins until the search ends.
            AppState.isConnected = false;
            AppState.isFirstRun = true;

            if (menuItem != null) {
                menuItem.setIcon(R.drawable.transparent);
            }

            // Reset so a flag found by the previous search cannot pick the layout for this one.
            hasUserFlag = false;

            imageTelvetorLogo.setVisibility(View.VISIBLE);
            llDevice.setVisibility(View.GONE);
            llInstallation.setVisibility(View.GONE);
            rippleRefresh.setEnabled(false);

            // Clearing the old list and views before the rebuild matters: without removeAllViews a
            // second search would append a second copy of every item and spacer to llDevice.
            if (gatewayProfiles != null) {
                gatewayProfiles.clear();
            }

            txtTitle.setVisibility(View.GONE);
            txtProductTour.setVisibility(View.GONE);

            llDevice.removeAllViews();
            modelNames.clear();

            // A 60,000 ms countdown with 1,000 ms ticks gives about one onTick per second for a
            // minute unless a result cancels it first.
            final long searchTimeout = 60000;
            final long oneSecond = 1000;

            timer = new CountDownTimer(searchTimeout, oneSecond) {
                @Override
                public void onFinish() {
                    // Reached only when the search has not delivered a result within 60 seconds;
                    // shows the no-device retry state.
                    llDevice.setVisibility(View.VISIBLE);
                    rippleRefresh.setEnabled(true);
                    imageTelvetorLogo.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    txtLoadingIndicator.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    txtLoadingProgress.setText(activity.getResources().getString(R.string.no_device_found_fragment_title));
                    txtLoadingProgress.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.GONE);
                    rippleRefresh.setEnabled(true);
                    // Cancelling with interrupt means AsyncTask will not call onPostExecute for
                    // this run, so this handler must itself re-enable refresh and clear
                    // isFirstRun.
                    searchTask.cancel(true);
                    imageLoading.setImageResource(R.drawable.retry_device);
                    imageLoading.setVisibility(View.VISIBLE);

                    AppState.isFirstRun = false;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // millisUntilFinished    The amount of time until finished.
                    Log.d(TAG, "count down = " + millisUntilFinished / oneSecond);
                    // Example: 58,700 ms left gives 58 seconds, and 58 % 4 = 2 shows "."; from 59
                    // down to 56 the text goes "", ".", "..", "...", so one dot is added each
                    // second and the cycle restarts every four seconds.
                    int secondsLeft = (int) (millisUntilFinished / oneSecond);

                    txtLoadingProgress.setText(activity.getResources().getString(R.string.no_device_found_fragment_searching));

                    switch (secondsLeft % 4) {
                        case 0:
                            txtLoadingIndicator.setText("...");
                            break;
                        case 1:
                            txtLoadingIndicator.setText("..");
                            break;
                        case 2:
                            txtLoadingIndicator.setText(".");
                            break;
                        case 3:
                            txtLoadingIndicator.setText("");
                            break;
                        default:
                            break;
                    }
                }
            };

            timer.start();

            imageLoading.setImageResource(R.drawable.search_device);
            imageLoading.setVisibility(View.VISIBLE);
            // The searching text is set here as well as in onTick, so it appears before the first
            // tick arrives.
            txtLoadingProgress.setText(activity.getResources().getString(R.string.no_device_found_fragment_searching));

            progressBar.setVisibility(View.VISIBLE);
            txtLoadingProgress.setVisibility(View.VISIBLE);
            txtLoadingIndicator.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            Log.d(TAG, "SearchTask onPostExecute");

            // Runs on the UI thread after a successful background search and makes the
            // installation section visible before the list is rebuilt.
            llInstallation.setVisibility(View.VISIBLE);

            // The list is built before the visibility changes below, so llDevice already holds its
            // children when it is shown.
            if (hasUserFlag) {
                buildNonDefaultDeviceList();
            } else {
                buildDefaultDeviceList();
            }

            if (menuItem != null) {
                menuItem.setIcon(R.drawable.icon_refresh);
            }

            // A non-null list cancels the countdown so its onFinish cannot overwrite the result
            // screen; the three branches then cover one, zero and several gateways.
            if ((Boolean) result) {
                timer.cancel();
                if (gatewayProfiles.size() == 1) {
                    imageLoading.setVisibility(View.GONE);
                    txtLoadingProgress.setText("");
                    progressBar.setVisibility(View.GONE);
                    txtLoadingIndicator.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    // Select the only gateway found
                    AppState.errorCode = 0;
                    llDevice.setVisibility(View.VISIBLE);
                    imageTelvetorLogo.setVisibility(View.GONE);
                    txtProductTour.setVisibility(View.GONE);
                    txtTitle.setVisibility(View.VISIBLE);
                } else if (gatewayProfiles.size() == 0) {
                    // No gateway passed the filter: the retry image and the product tour link are
                    // offered instead of a list.
                    llDevice.setVisibility(View.VISIBLE);
                    rippleRefresh.setEnabled(true);
                    imageTelvetorLogo.setVisibility(View.VISIBLE);
                    imageLoading.setImageResource(R.drawable.retry_device);
                    imageLoading.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    txtLoadingIndicator.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    txtLoadingProgress.setText(activity.getResources().getString(R.string.no_device_found_fragment_title));
                    txtLoadingProgress.setVisibility(View.VISIBLE);
                    txtProductTour.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.GONE);
                } else if (gatewayProfiles.size() > 1) {
                    // Several gateways: loading elements are hidden and the title above the list
                    // is shown so the user can pick one.
                    llDevice.setVisibility(View.VISIBLE);
                    imageTelvetorLogo.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    txtLoadingIndicator.setVisibility(View.GONE);
                    txtLoadingProgress.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    imageLoading.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    txtProductTour.setVisibility(View.GONE);
                    txtTitle.setVisibility(View.VISIBLE);
                }
            } else {
                // The device manager was missing or returned no list; after resetting the loading
                // views the host activity is closed.
                Log.d(TAG, "JNICALL NULL");
                timer.cancel();
                rippleRefresh.setEnabled(true);
                imageLoading.setImageResource(R.drawable.retry_device);
                imageLoading.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                txtLoadingIndicator.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                txtLoadingProgress.setText(activity.getResources().getString(R.string.no_device_found_fragment_title));
                txtProductTour.setVisibility(View.GONE);
                txtTitle.setVisibility(View.GONE);
                // getActivity returns null once the fragment is detached, so the guard avoids
                // calling finish on nothing.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            if (menuItem != null) {
                menuItem.setEnabled(true);
            }
            // Clearing the busy flag lets item taps start LoginTask and the toolbar refresh start
            // a new search.
            AppState.isFirstRun = false;
        }
    }

    /**
     * Prepares seven pack image views with shared layout parameters and click handlers, then fills
     * llDevice with one view per gateway followed by an invisible spacer.
     */
    private void buildDefaultDeviceList() {
        ViewGroup.LayoutParams layoutParams;
        int totalListHeight = 0;
        final float scale = activity.getResources().getDisplayMetrics().density;
        // 15 dp converted to pixels: at density 2.0 this gives 30 px above and below each pack
        // view.
        int pixelsMargin = (int) (15 * scale);

        // One LayoutParams instance is shared by all seven pack views, so changing it later
        // changes all of them.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) layoutParams).setMargins(0, pixelsMargin, 0, pixelsMargin);
        ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_HORIZONTAL;

        setting01 = new ImageView(activity);
        setting02 = new ImageView(activity);
        setting03 = new ImageView(activity);
        nbg6815Setting = new ImageView(activity);
        armorSetting = new ImageView(activity);
        nbg6617Setting = new ImageView(activity);
        setting07 = new ImageView(activity);
        ImageView setting08 = new ImageView(activity);

        setting01.setBackgroundResource(R.drawable.pack_01);
        setting02.setBackgroundResource(R.drawable.pack_02);
        setting03.setBackgroundResource(R.drawable.pack_03);
        nbg6815Setting.setBackgroundResource(R.drawable.pack_background);
        nbg6815Setting.setImageResource(R.drawable.nbg_6815);

        armorSetting.setBackgroundResource(R.drawable.pack_background);
        armorSetting.setImageResource(R.drawable.armor_z2);
        nbg6617Setting.setBackgroundResource(R.drawable.pack_background);
        nbg6617Setting.setImageResource(R.drawable.nbg_6617);

        setting07.setBackgroundResource(R.drawable.pack_04);
        setting08.setBackgroundResource(R.drawable.pack_04);
        setting08.setVisibility(View.INVISIBLE);

        setting01.setLayoutParams(layoutParams);
        setting02.setLayoutParams(layoutParams);
        setting03.setLayoutParams(layoutParams);
        nbg6815Setting.setLayoutParams(layoutParams);
        armorSetting.setLayoutParams(layoutParams);
        nbg6617Setting.setLayoutParams(layoutParams);
        setting07.setLayoutParams(layoutParams);

        // measure(0, 0) passes MeasureSpec mode UNSPECIFIED with size 0, so each view reports its
        // natural size from its drawable.
        setting01.measure(0, 0);
        setting02.measure(0, 0);
        setting03.measure(0, 0);
        nbg6815Setting.measure(0, 0);
        armorSetting.measure(0, 0);
        nbg6617Setting.measure(0, 0);
        setting07.measure(0, 0);

        gatewayDeviceAdapter = new GatewayDeviceAdapter2(activity, gatewayProfiles);
        if (gatewayDeviceAdapter != null) {
            for (int i = 0; i < gatewayDeviceAdapter.getCount(); i++) {
                // Passing null as convertView makes the adapter build a fresh view for each index;
                // the index i is stored as the view's tag to identify its profile.
                View deviceView = gatewayDeviceAdapter.getView(i, null, null);
                deviceView.setTag(i);
                View itemView = gatewayDeviceAdapter.getHolder(i).frame;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "setDefaultSettingGatewayListUI item click on = " + v.getTag());
                        txtLoadingProgress.setText(activity.getResources().getString(R.string.no_device_found_fragment_login));
                        txtLoadingProgress.setText("");
                        txtLoadingProgress.setVisibility(View.VISIBLE);
                        txtLoadingIndicator.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        // The clicked view's tag is taken as the profile index; errorCode,
                        // lastMessage and selectedIndex are then read by TelnetLoginTask, the
                        // confirm dialog and LoginTask.
                        AppState.errorCode = (int) v.getTag();
                        Log.d(TAG, "device model name = " + gatewayProfiles.get(AppState.errorCode));
                        AppState.lastMessage = gatewayProfiles.get(AppState.errorCode).getModelName();
                        AppState.selectedIndex = gatewayProfiles.get(AppState.errorCode).getType();
                        // Profiles whose firmware version contains one of four listed strings go
                        // to telnet login regardless of isFirstRun; all other profiles log in only
                        // when no search or login is running.
                        if (gatewayProfiles.get(AppState.errorCode).getFirmwareVersion().contains("V1.00(AAWB.0)")) {
                            new TelnetLoginTask().execute();
                        } else if (gatewayProfiles.get(AppState.errorCode).getFirmwareVersion().contains("V1.00(AAWB.1)")) {
                            new TelnetLoginTask().execute();
                        } else if (gatewayProfiles.get(AppState.errorCode).getFirmwareVersion().contains("V1.00(AAKG.8)")) {
                            new TelnetLoginTask().execute();
                        } else if (gatewayProfiles.get(AppState.errorCode).getFirmwareVersion().contains("V1.00(ABBP.0)")) {
                            new TelnetLoginTask().execute();
                        } else {
                            if (AppState.isFirstRun) {
                                // Ignore clicks while a search or login is running
                            } else {
                                new LoginTask().execute();
                            }
                        }
                    }
                });
                deviceView.measure(0, 0);
                totalListHeight += deviceView.getMeasuredHeight();
                llDevice.addView(deviceView);
            }
        }

        // INVISIBLE, unlike GONE, keeps the spacer's layout space, so the list ends with an empty
        // pack-sized gap.
        llDevice.addView(setting08);
        totalListHeight += setting08.getMeasuredHeight();

        // Every pack handler sets isRebooting, clears isTourShown and stores its own networkMode
        // from 1 to 7; only setting02 opens the hardware install screen, and the others open the
        // start install screen.
        setting01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.networkMode = 1;
                navigationListener.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        setting02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.networkMode = 2;
                navigationListener.navigateTo(AppState.FragmentType.PLASTARTHARDWAREINSTALLFRAGMENT);
            }
        });

        setting03.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.networkMode = 3;
                navigationListener.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        nbg6815Setting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.networkMode = 4;

                navigationListener.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        armorSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.networkMode = 5;

                navigationListener.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        nbg6617Setting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.networkMode = 6;

                navigationListener.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        setting07.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.networkMode = 7;

                navigationListener.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

    }

    /**
     * Builds the same gateway rows as the default layout with identical click handling, then adds
     * a retry image when the list is empty and an invisible spacer at the end.
     */
    private void buildNonDefaultDeviceList() {
        int totalListHeight = 0;

        gatewayDeviceAdapter = new GatewayDeviceAdapter2(activity, gatewayProfiles);
        if (gatewayDeviceAdapter != null) {
            for (int i = 0; i < gatewayDeviceAdapter.getCount(); i++) {
                View deviceView = gatewayDeviceAdapter.getView(i, null, null);
                deviceView.setTag(i);
                View itemView = gatewayDeviceAdapter.getHolder(i).frame;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The logic here matches the default layout's handler, so a change to
                        // login routing has to be made in both places.
                        Log.d(TAG, "setNonDefaultSettingGatewayListUI item click on = " + v.getTag());
                        txtLoadingProgress.setText(activity.getResources().getString(R.string.no_device_found_fragment_login));
                        txtLoadingProgress.setText("");
                        txtLoadingProgress.setVisibility(View.VISIBLE);
                        txtLoadingIndicator.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        AppState.errorCode = (int) v.getTag();
                        Log.d(TAG, "device model name = " + gatewayProfiles.get(AppState.errorCode));
                        AppState.lastMessage = gatewayProfiles.get(AppState.errorCode).getModelName();
                        AppState.selectedIndex = gatewayProfiles.get(AppState.errorCode).getType();
                        if (gatewayProfiles.get(AppState.errorCode).getFirmwareVersion().contains("V1.00(AAWB.0)")) {
                            new TelnetLoginTask().execute();
                        } else if (gatewayProfiles.get(AppState.errorCode).getFirmwareVersion().contains("V1.00(AAWB.1)")) {
                            new TelnetLoginTask().execute();
                        } else if (gatewayProfiles.get(AppState.errorCode).getFirmwareVersion().contains("V1.00(AAKG.8)")) {
                            new TelnetLoginTask().execute();
                        } else if (gatewayProfiles.get(AppState.errorCode).getFirmwareVersion().contains("V1.00(ABBP.0)")) {
                            new TelnetLoginTask().execute();
                        } else {
                            if (AppState.isFirstRun) {
                                // Ignore clicks while a search or login is running
                            } else {
                                new LoginTask().execute();
                            }
                        }
                    }
                });
                deviceView.measure(0, 0);
                totalListHeight += deviceView.getMeasuredHeight();
                llDevice.addView(deviceView);
            }
        }

        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollViewParams.gravity = Gravity.CENTER_HORIZONTAL;

        // retryDevicesParams and totalRefreshHeight are computed locally and are not read after
        // this method returns.
        LinearLayout.LayoutParams retryDevicesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        retryDevicesParams.gravity = Gravity.BOTTOM;
        int totalRefreshHeight = 0;

        if (gatewayProfiles.size() == 0) {
            ImageView imageViewNoDevice = new ImageView(activity);
            imageViewNoDevice.setImageResource(R.drawable.retry_device);
            imageViewNoDevice.setLayoutParams(scrollViewParams);
            imageViewNoDevice.measure(0, 0);
            totalListHeight += imageViewNoDevice.getMeasuredHeight();
            llDevice.addView(imageViewNoDevice);
        }

        // The invisible spacer uses the pack background so it takes the same space as a pack image
        // at the end of the list.
        ImageView imageViewCoveringLayout = new ImageView(activity);
        imageViewCoveringLayout.setBackgroundResource(R.drawable.pack_04);
        imageViewCoveringLayout.setVisibility(View.INVISIBLE);
        totalRefreshHeight += imageViewCoveringLayout.getMeasuredHeight() + totalListHeight;
        llDevice.addView(imageViewCoveringLayout);
    }

    /**
     * Performs no network work: it pauses 500 ms in the background and then hands the selected
     * index to the host, which carries out the actual login.
     */
    class LoginTask extends AsyncTask {

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean success = true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the app busy so further plain gateway taps and toolbar refreshes are ignored
            // until onPostExecute clears the flag.
            AppState.isFirstRun = true;
            progressBar.setVisibility(View.VISIBLE);
            // Stops any countdown still running so its timeout handler cannot show the retry
            // screen during the login.
            timer.cancel();
            AppState.authState = "none";
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Log.d(TAG, "Login Task onPostExecute");
            txtLoadingProgress.setVisibility(View.GONE);
            txtLoadingIndicator.setVisibility(View.GONE);
            AppState.isFirstRun = false;
            llInstallation.setVisibility(View.GONE);
            // The host activity receives the index stored in AppState.errorCode by the item click.
            listener.onValueSelected(AppState.errorCode);
        }
    }

    /**
     * Telnet login to the selected gateway; a success leads to the firmware upgrade offer and a
     * failure sends the user to the login screen.
     */
    class TelnetLoginTask extends AsyncTask {
        private String ip;
        private String password;
        private int loginStatus = 0;

        private TelnetLoginTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Password and IP are captured on the UI thread before the background work starts, so
            // doInBackground uses the selection made at tap time.
            password = DeviceSettings.getInstance(activity).getPassword();
            ip = gatewayProfiles.get(AppState.errorCode).getIP();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Port 23 is the standard telnet port; only a status of 1 counts as success.
            loginStatus = deviceManager.getSocketManager().loginTelnet(ip, 23, "root", password);
            Log.d(TAG, "login status with telnet = " + loginStatus);
            if (loginStatus == 1) {
                String modelName = AppState.lastMessage;
                // The socket manager's model-name query is called here only so its result can be
                // logged.
                Log.d(TAG, "telnet get model name = " + deviceManager.getSocketManager().getModelName(modelName));
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Both branches hide the loading views; success opens the upgrade confirmation,
            // failure marks setup done and navigates to the login fragment.
            if ((Boolean) result) {
                progressBar.setVisibility(View.GONE);
                txtLoadingProgress.setVisibility(View.GONE);
                txtLoadingIndicator.setVisibility(View.GONE);
                showUpgradeConfirmDialog();
            } else {
                progressBar.setVisibility(View.GONE);
                txtLoadingProgress.setVisibility(View.GONE);
                txtLoadingIndicator.setVisibility(View.GONE);

                AppState.isSetupDone = true;
                navigationListener.navigateTo(AppState.FragmentType.LOGINFRAGMENT);
            }
        }
    }

    /**
     * Starts a firmware download over the socket manager, checks its status after one second,
     * starts the upgrade, then reports progress once a second until onProgressUpdate ends the
     * wait.
     */
    class FirmwareUpgradeTask extends AsyncTask {
        private int progressCount = 0;
        private int telnetStatus = 0;
        private int downloadStatus = 0;  // 1 on success
        private int state;
        private int resultCode = 0; // 1 success, 2 download failed, 3 upgrade failed

        @Override
        protected Boolean doInBackground(Object[] params) {
            telnetStatus = deviceManager.getSocketManager().startNewFirmwareDownload();
            Log.d(TAG, "set new firmware download status with telnet = " + telnetStatus);
            // Any failure to start the download or a download status other than 1 sets state -1
            // and resultCode 2, which skips the wait loop and reports a download failure.
            if (telnetStatus == 1) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                downloadStatus = deviceManager.getSocketManager().getNewFirmwareDownloadStatus();
                Log.d(TAG, "get new firmware download status with telnet = " + downloadStatus);
                if (downloadStatus == 1) {
                    deviceManager.getSocketManager().startNewFirmwareUpgrade();
                } else {
                    state = -1;
                    resultCode = 2;
                }
            } else {
                state = -1;
                resultCode = 2;
            }
            // state stays 0 after a started upgrade, so this loop keeps publishing until
            // onProgressUpdate sets it to -1 on the UI thread.
            while (state != -1) {
                publishProgress(state);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            txtLoadingProgress.setText(activity.getResources().getString(R.string.firmware_upgrade_status_downloading));
            txtLoadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            progressCount = progressCount + 1;
            // Float division keeps the fraction: progressCount 1 gives 0.29, shown as 0%; 175
            // gives 50%; 349 gives 99%; 350 gives 100%.
            int progress = (int) (progressCount * 100.0f / 350.0f);
            txtLoadingProgress.setText(String.valueOf(progress) + "%");
            // After 350 updates, about 350 seconds at one per second, the upgrade is treated as
            // successful and the background loop ends.
            if (progressCount == 350) {
                resultCode = 1; // success
                state = -1;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs after the loop ends; resultCode 1 shows the success dialog and 2 shows the
            // failure dialog with a download message.
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (resultCode == 1) {
                Log.d(TAG, "complete firmware upgrade with telnet");
                txtLoadingProgress.setVisibility(View.GONE);
                showUpgradeSuccessDialog();
            } else if (resultCode == 2) {
                txtLoadingProgress.setText("Download Firmware Fail");
                showUpgradeFailedDialog();
            } else if (resultCode == 3) {
                txtLoadingProgress.setText("Upgrade Firmware Fail");
                showUpgradeFailedDialog();
            }
        }
    }

    /**
     * Non-cancelable dialog that names the model from AppState.lastMessage; OK dismisses it and
     * starts a new FirmwareUpgradeTask, while cancel closes the host activity; any exception while
     * building or showing it is printed and no dialog appears.
     */
    private void showUpgradeConfirmDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            View v = activity.getLayoutInflater().inflate(R.layout.alertdialog_auto_firmware_upgrade, null);
            final TextView txtDescription = (TextView) v.findViewById(R.id.description);
            final TextView txtOk = (TextView) v.findViewById(R.id.ok);
            final TextView txtCancel = (TextView) v.findViewById(R.id.cancel);
            txtDescription.setText(String.format(activity.getResources().getString(R.string.auto_firmware_upgrade_confirm_message1), AppState.lastMessage));
            txtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upgradeDialog.dismiss();
                    FirmwareUpgradeTask upgradeTask = new FirmwareUpgradeTask();
                    upgradeTask.execute();
                }
            });
            txtCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            builder.setView(v);
            upgradeDialog = builder.create();
            upgradeDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the upgrade dialog layout with relabeled buttons; retry needs a new task instance
     * because an AsyncTask runs only once, and try later dismisses the dialog and closes the host
     * activity.
     */
    private void showUpgradeFailedDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            View v = activity.getLayoutInflater().inflate(R.layout.alertdialog_auto_firmware_upgrade, null);
            final TextView txtDescription = (TextView) v.findViewById(R.id.description);
            final TextView txtOk = (TextView) v.findViewById(R.id.ok);
            final TextView txtCancel = (TextView) v.findViewById(R.id.cancel);
            txtDescription.setText(activity.getResources().getString(R.string.auto_firmware_upgrade_failed_message));
            txtOk.setText(activity.getResources().getString(R.string.alertdialog_upgrade_again));
            txtCancel.setText(activity.getResources().getString(R.string.alertdialog_try_it_later));
            txtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upgradeDialog.dismiss();
                    new FirmwareUpgradeTask().execute();
                }
            });
            txtCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upgradeDialog.dismiss();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            builder.setView(v);
            upgradeDialog = builder.create();
            upgradeDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the OK button is shown; it dismisses the dialog and starts a fresh search so the list
     * reflects the gateways after the upgrade.
     */
    private void showUpgradeSuccessDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            View v = activity.getLayoutInflater().inflate(R.layout.alertdialog_auto_firmware_upgrade, null);
            final TextView txtDescription = (TextView) v.findViewById(R.id.description);
            final TextView txtOk = (TextView) v.findViewById(R.id.ok);
            final TextView txtCancel = (TextView) v.findViewById(R.id.cancel);
            txtDescription.setText(activity.getResources().getString(R.string.auto_firmware_upgrade_successful_message));
            txtOk.setText(activity.getResources().getString(R.string.alertdialog_ok));
            txtCancel.setVisibility(View.GONE);
            txtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upgradeDialog.dismiss();
                    searchTask = new GatewaySearchTask();
                    searchTask.execute();
                }
            });
            builder.setView(v);
            upgradeDialog = builder.create();
            upgradeDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
