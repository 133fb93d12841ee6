/*
 * Runs a four-page guide for setting up a repeater next to a gateway. Pages change only through
 * the action button, which, depending on the current page, advances, starts a WPS push-button run
 * or runs a signal check. A WPS run starts with SetWpsTelnetTask, which on success starts
 * WpsCountdownTask and WpsStatusTask in parallel. Those two share the volatile wpsInProgress_ and
 * wpsSuccess_ flags, and either one clearing wpsInProgress_ ends both loops. SignalCheckTask reads
 * the RSSI the gateway reports for this phone's wlan0 MAC address and stores one of three results
 * in signalCheckResult, which the recheck link and the dialogs act on. Much of the flow lives in
 * AppState statics, so onResume and initViews can restore the page, and any task that finds
 * AppState.isRouterReady set navigates away instead.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import android.support.v4.view.PagerAdapter;

/**
 * Must be attached to an Activity that implements DeviceProfileListener and, depending on
 * AppState.isConfigured, is a PhoneMainActivity or a MainActivity, because onAttach and
 * SignalCheckTask cast it to those types.
 */
public class RepeaterInstallationFragment extends Fragment {
    private static final String TAG = RepeaterInstallationFragment.class.getSimpleName();
    /**
     * Set in onAttach and used for resources, assets and dialogs throughout; SignalCheckTask also
     * casts it to the host type.
     */
    private Activity activity = null;
    private DeviceProfileListener navigationListener;
    private InputMethodManager inputMethodManager;
    private MenuItem transparentMenuItem;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private View guide1View, guide2View, guide3View, guide4View;
    /**
     * A new instance is created on each page-1 press that starts WPS, since an AsyncTask instance
     * can be executed only once.
     */
    private SetWpsTelnetTask setWpsTask;
    /**
     * Set in onAttach from the host activity's static getter; every task checks it for null and
     * treats null as failure.
     */
    private ControllerRegistry jniCall;
    ViewPager viewPager;
    private ProgressBar loadingProgress;
    private RippleView nextButtonRipple, recheckRipple;
    private Button actionButton;
    private RelativeLayout dotsLayout, recheckLayout;
    ImageView setup1Image, setup2Image, setup3Image, setup4Image;
    /**
     * Filled in initViews with the four guide pages in order; GuidePagerAdapter hands these same
     * View objects to the pager, so the page index equals the list index.
     */
    List<View> pages = new ArrayList<>();

    /**
     * Holds the last WpsStatusTask outcome, which is mirrored into AppState.isBackPressed.
     */
    private boolean wpsComplete_ = false;
    /**
     * Written and read by the countdown and status tasks on pool threads and by onProgressUpdate
     * on the UI thread; volatile makes a clear by one thread visible to the other loop on its next
     * check.
     */
    private volatile boolean wpsInProgress_ = false;
    /**
     * Set true by WpsStatusTask only when the reported status is 2; WpsCountdownTask returns this
     * value once its loop ends, so both tasks report the same outcome.
     */
    private volatile boolean wpsSuccess_ = false;
    /**
     * Set when the user accepts the placement, through OK in either dialog or when currentFlow is
     * already 1; on page 3 it decides between leaving the guide and showing the deploy step.
     */
    private boolean signalCheckDone_ = false;

    private View rootView;
    private TextView title1Text, title2Text, title3Text, title4Text;
    private TextView description1Text, description2Text, description3Text, description4Text;
    private TextView locationDescription, recheckText, idealLocationText, wifiDeadzoneText, signalDescription;

    /**
     * Refreshed in onCreateView and again on the worker thread of each SignalCheckTask.
     */
    private String macAddress = "";
    /**
     * Shared by both signal dialogs; their click listeners dismiss whichever dialog was created
     * last.
     */
    private AlertDialog dialog;

    /**
     * Stays -1 until the first SignalCheckTask finishes, then holds 1, 0 or 2; while it is -1 the
     * recheck link does nothing.
     */
    private int signalCheckResult = -1;

    /**
     * Lights the dot for pos and sets the button label and toolbar icon for that page; a pos
     * outside 0 to 3 changes nothing. For pos 2 the label is left unchanged, so callers set it
     * themselves.
     */
    private void updateDotsForPage(int pos) {
        if (pos == 0) {
            rootView.findViewById(R.id.dot1).setBackgroundResource(R.drawable.current_page);
            rootView.findViewById(R.id.dot2).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot3).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot4).setBackgroundResource(R.drawable.other_page);
            actionButton.setText(activity.getResources().getString(R.string.bundle_button_next));
            toolbar.setNavigationIcon(R.drawable.transparent);
        } else if (pos == 1) {
            rootView.findViewById(R.id.dot1).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot2).setBackgroundResource(R.drawable.current_page);
            rootView.findViewById(R.id.dot3).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot4).setBackgroundResource(R.drawable.other_page);
            actionButton.setText(activity.getResources().getString(R.string.bundle_button_next));
            // isBackPressed is set from the WPS result by WpsStatusTask, so after a successful WPS
            // run page 1 shows no back icon.
            if (AppState.isBackPressed) {
                toolbar.setNavigationIcon(R.drawable.transparent);
            } else {
                toolbar.setNavigationIcon(R.drawable.icon_back);
            }
        } else if (pos == 2) {
            rootView.findViewById(R.id.dot1).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot2).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot3).setBackgroundResource(R.drawable.current_page);
            rootView.findViewById(R.id.dot4).setBackgroundResource(R.drawable.other_page);
            nextButtonRipple.setVisibility(View.VISIBLE);
            toolbar.setNavigationIcon(R.drawable.transparent);
        } else if (pos == 3) {
            rootView.findViewById(R.id.dot1).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot2).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot3).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot4).setBackgroundResource(R.drawable.current_page);
            actionButton.setText(activity.getResources().getString(R.string.button_text_done));
            toolbar.setNavigationIcon(R.drawable.transparent);
        }
    }

    /**
     * Inflates the four pages, looks up their views, chooses texts and images by
     * AppState.networkMode, then installs the adapter and selects the start page. Must run after
     * rootView is inflated and before any listener uses the fields it assigns.
     */
    private void initViews(){
        // Both typefaces load from asset paths held in string resources and are applied to every
        // page's title and description below.
        Typeface font_bold = Typeface.createFromAsset(
                activity.getAssets(),
                getString(R.string.font_bold));
        Typeface font_regular = Typeface.createFromAsset(
                activity.getAssets(),
                getString(R.string.font_regular));

        viewPager = (ViewPager) rootView.findViewById(R.id.view_page);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        dotsLayout = (RelativeLayout) rootView.findViewById(R.id.repeater_installation_dots);
        guide1View = LayoutInflater.from(activity).inflate(R.layout.repeater_install_guide1, null, false);
        guide2View = LayoutInflater.from(activity).inflate(R.layout.repeater_install_guide2, null, false);
        guide3View = LayoutInflater.from(activity).inflate(R.layout.repeater_install_guide3, null, false);
        guide4View = LayoutInflater.from(activity).inflate(R.layout.repeater_install_guide4, null, false);
        setup1Image = (ImageView) guide1View.findViewById(R.id.setup1_img);
        setup1Image.setImageResource(R.drawable.set_up_wre6606);
        setup2Image = (ImageView) guide2View.findViewById(R.id.setup2_img);
        setup2Image.setImageResource(R.drawable.copy_wifi_nbg6815);
        nextButtonRipple = (RippleView) rootView.findViewById(R.id.action_button_ripple);
        actionButton = (Button) rootView.findViewById(R.id.action_button);
        setup3Image = (ImageView) guide3View.findViewById(R.id.setup3_img);
        // Only networkMode 1 and 3 select an image variant here; any other value keeps the image
        // defined in the layout.
        if (AppState.networkMode == 1) {
            setup3Image.setImageResource(R.drawable.nbg_6815_location_01);
        } else if (AppState.networkMode == 3) {
            setup3Image.setImageResource(R.drawable.nbg_6617_location_01);
        }
        locationDescription = (TextView) guide3View.findViewById(R.id.description);
        recheckLayout = (RelativeLayout) guide3View.findViewById(R.id.recheck_relativelayout);
        recheckRipple = (RippleView) guide3View.findViewById(R.id.recheck_ripple);
        signalDescription = (TextView) guide3View.findViewById(R.id.location_description);
        idealLocationText = (TextView) guide3View.findViewById(R.id.ideal_location_text);
        wifiDeadzoneText = (TextView) guide3View.findViewById(R.id.wifi_deadzone_text);
        // The recheck row stays hidden until SignalCheckTask produces a result.
        recheckLayout.setVisibility(View.INVISIBLE);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.repeater_installation_loading_progressbar);
        loadingProgress.setVisibility(View.GONE);
        recheckText = (TextView) guide3View.findViewById(R.id.recheck_textView);
        setup4Image = (ImageView) guide4View.findViewById(R.id.setup4_img);
        setup4Image.setImageResource(R.drawable.deploy_wre6606);

        title1Text = (TextView) guide1View.findViewById(R.id.title);
        description1Text = (TextView) guide1View.findViewById(R.id.description);

        title1Text.setTypeface(font_bold);
        description1Text.setTypeface(font_regular);

        if (AppState.networkMode == 1) {
            // The resource is a format string, and the model name is passed as its argument; with
            // a networkMode other than 1 or 3 the layout text is kept.
            String des = String.format(activity.getResources().getString(R.string.wre6606_installation_setup_wre6606_description), "NBG6815");
            description1Text.setText(des);
        } else if (AppState.networkMode == 3) {
            String des = String.format(activity.getResources().getString(R.string.wre6606_installation_setup_wre6606_description), "NBG6617");
            description1Text.setText(des);
        }
        title2Text = (TextView) guide2View.findViewById(R.id.title);
        description2Text = (TextView) guide2View.findViewById(R.id.description);

        title2Text.setTypeface(font_bold);
        description2Text.setTypeface(font_regular);

        // Page 1 title and image follow the same networkMode rule; the WPS tasks restore these
        // same values when a run fails.
        if (AppState.networkMode == 1) {
            String title = String.format(activity.getResources().getString(R.string.wre6606_installation_copy_wifi_title), "NBG6815");
            title2Text.setText(title);
            setup2Image.setImageResource(R.drawable.copy_wifi_nbg6815);
        } else if (AppState.networkMode == 3) {
            String title = String.format(activity.getResources().getString(R.string.wre6606_installation_copy_wifi_title), "NBG6617");
            title2Text.setText(title);
            setup2Image.setImageResource(R.drawable.copy_wifi_nbg6617);
        }
        title3Text = (TextView) guide3View.findViewById(R.id.title);
        description3Text = (TextView) guide3View.findViewById(R.id.description);

        title3Text.setTypeface(font_bold);
        description3Text.setTypeface(font_regular);

        title4Text = (TextView) guide4View.findViewById(R.id.title);
        description4Text = (TextView) guide4View.findViewById(R.id.description);

        title4Text.setTypeface(font_bold);
        description4Text.setTypeface(font_regular);

        pages.add(guide1View);
        pages.add(guide2View);
        pages.add(guide3View);
        pages.add(guide4View);
        viewPager.setAdapter(new GuidePagerAdapter(pages, viewPager));
        // retryDelay 8 is what SignalCheckTask stores before navigating away when isRouterReady is
        // set, so a guide rebuilt after that opens straight at page 2, the signal-check page.
        if (AppState.retryDelay == 8) {
            viewPager.setCurrentItem(2);
            updateDotsForPage(2);
        } else {
            viewPager.setCurrentItem(0);
            updateDotsForPage(0);
        }
    }

    /**
     * Moves to page 3 and also rewrites the page-2 views from guide3View with the deploy texts and
     * image, hiding the recheck row and signal text. Clearing isQrVisible makes onResume skip its
     * page-restore block.
     */
    private void showDeployStep() {
        AppState.isQrVisible = false;
        updateDotsForPage(3);
        viewPager.setCurrentItem(3);
        title3Text.setText(activity.getResources().getString(R.string.wre6606_installation_deploy_title));
        description3Text.setText(activity.getResources().getString(R.string.wre6606_installation_deploy_description));
        setup3Image.setImageResource(R.drawable.deploy_wre6606);
        recheckLayout.setVisibility(View.INVISIBLE);
        signalDescription.setVisibility(View.GONE);
        actionButton.setText(activity.getResources().getString(R.string.button_text_done));
    }

    /**
     * Builds the MAC address of the interface named wlan0 as lowercase hex pairs joined by colons.
     * Returns "" if that interface has no hardware address, and the initial default string if no
     * such interface is listed or any exception is thrown; SignalCheckTask treats both as no
     * address.
     */
    private String getWifiMacAddress() {
        String mac = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF maps a negative byte into 0 to 255 before formatting, so
                    // byte -1 becomes 255 and gives "ff" rather than "ffffffff".
                    String hex = Integer.toHexString(b & 0xFF);
                    // Single-digit values are padded so every byte has two digits: 0x0A gives "a",
                    // padded to "0a", and the bytes {0x0A, 0xFF} end up as "0a:ff".
                    if (hex.length() == 1){
                        hex = "0"+hex;
                    }
                    res1.append(hex + ":");
                }
                Log.d(TAG, "mobile device mac hex = " + res1.toString());
                // Drops the colon appended after the last byte; the length check keeps an empty
                // byte array from failing here.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                mac = res1.toString();
                break;
            }
        } catch (Exception ex) {}
        return mac;
    }

    /**
     * Non-cancelable dialog opened from the recheck link when signalCheckResult is 2. The user
     * leaves it only through recheck, which runs a new SignalCheckTask, or OK, which accepts the
     * placement and moves to page 3.
     */
    private void showStrongSignalDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            View weakSignalView = inflater.inflate(R.layout.alertdialog_strong_location, null);
            TextView description = (TextView) weakSignalView.findViewById(R.id.description);
            TextView recheckText = (TextView) weakSignalView.findViewById(R.id.recheck);
            TextView okText = (TextView) weakSignalView.findViewById(R.id.ok);
            recheckText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // A new task object is created per click because an AsyncTask instance can run
                    // only once.
                    new SignalCheckTask().execute();
                }
            });
            okText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    signalCheckDone_ = true;
                    // signalCheckDone_ is set before the move, so the next action press on page 3
                    // leaves the guide instead of showing the deploy step.
                    viewPager.setCurrentItem(3, true);
                    updateDotsForPage(3);
                }
            });
            dialogBuilder.setView(weakSignalView);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same structure as showStrongSignalDialog but with the weak-location layout; the recheck link
     * opens it when signalCheckResult is 0.
     */
    private void showWeakSignalDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            View weakSignalView = inflater.inflate(R.layout.alertdialog_weak_location, null);
            TextView description = (TextView) weakSignalView.findViewById(R.id.description);
            TextView recheckText = (TextView) weakSignalView.findViewById(R.id.recheck);
            TextView okText = (TextView) weakSignalView.findViewById(R.id.ok);
            recheckText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    new SignalCheckTask().execute();
                }
            });
            okText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    signalCheckDone_ = true;
                    viewPager.setCurrentItem(3, true);
                    updateDotsForPage(3);
                }
            });
            dialogBuilder.setView(weakSignalView);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the data manager and toolbar from PhoneMainActivity when AppState.isConfigured is set,
     * else from MainActivity; drawerLayout is only set in the first case. These fields must be set
     * before onCreateView, whose initNavigation uses toolbar.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (AppState.isConfigured) {
            jniCall = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            jniCall = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
        // Throws ClassCastException if the host does not implement DeviceProfileListener, so a
        // wrong host fails at attach time rather than on the first navigation.
        navigationListener = (DeviceProfileListener) activity;
        final InputMethodManager inputMgr = (InputMethodManager) getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager = inputMgr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        // Only the first item of the inflated menu is kept and disabled; getItem(0) needs the menu
        // resource to define at least one item.
        transparentMenuItem = menu.getItem(0);
        if(transparentMenuItem != null) {
            transparentMenuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: rootView must exist before initNavigation and initViews, and initViews
        // assigns nextButtonRipple, viewPager and recheckRipple before the listeners below are
        // attached.
        rootView = inflater.inflate(R.layout.fragment_repeater_installation, container, false);
        initNavigation();
        initViews();
        // Action button handler. It stores the page index in AppState.wanType before branching and
        // again afterwards, so wanType holds the page the pager shows when the handler returns.
        // Page 0 moves to page 1; page 1 either moves on or starts WPS; page 2 acts on the last
        // signal result; page 3 finishes or shows the deploy step.
        nextButtonRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                AppState.wanType = viewPager.getCurrentItem();
                Log.d(TAG, "installation index = " + AppState.wanType);
                Log.d(TAG, "AppConfig installation index = " + AppState.wanType);
                Log.d(TAG, "WPS Process Complete = " + AppState.isBackPressed);
                Log.d(TAG, "Signal Check Complete = " + signalCheckDone_);
                if (AppState.wanType == 0) {
                    viewPager.setCurrentItem(1, true);
                    updateDotsForPage(1);
                } else if (AppState.wanType == 1) {
                    // isQrVisible is set true by WpsStatusTask on status 2, so after a successful
                    // run the next press skips WPS and opens the signal step with the check-signal
                    // label.
                    if (AppState.isQrVisible) {
                        dotsLayout.setVisibility(View.VISIBLE);
                        actionButton.setText(activity.getResources().getString(R.string.button_text_check_signal));
                        viewPager.setCurrentItem(2, true);
                        updateDotsForPage(2);
                    } else {
                        // executeOnExecutor puts the task on the thread pool, so it does not queue
                        // behind other tasks on the serial executor.
                        setWpsTask = new SetWpsTelnetTask();
                        setWpsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (AppState.wanType == 2) {
                    dotsLayout.setVisibility(View.VISIBLE);
                    // currentFlow holds the last signalCheckResult. 1 accepts the location and
                    // moves to page 3, while 0, 2 and -1 run another check; any other value makes
                    // the press do nothing.
                    if (AppState.currentFlow == 1) {
                        signalCheckDone_ = true;
                        viewPager.setCurrentItem(3, true);
                        updateDotsForPage(3);
                    } else if (AppState.currentFlow == 0) {
                        new SignalCheckTask().execute();
                    } else if (AppState.currentFlow == 2) {
                        new SignalCheckTask().execute();
                    } else if (AppState.currentFlow == -1) {
                        new SignalCheckTask().execute();
                    }
                } else if (AppState.wanType == 3) {
                    // signalCheckDone_ is set by either dialog's OK or by the currentFlow 1
                    // branch; while it is false the press calls showDeployStep instead of
                    // navigating.
                    if (signalCheckDone_) {
                        navigationListener.navigateTo(AppState.FragmentType.WELLDONEFRAGMENT);
                    } else {
                        dotsLayout.setVisibility(View.VISIBLE);
                        showDeployStep();
                    }
                }
                AppState.wanType = viewPager.getCurrentItem();
                Log.d(TAG, "current index = " + AppState.wanType);
            }
        });

        // pages are changed by the action button only, swiping is blocked
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // After a good result (1) the link reads recheck and runs a new check; after 2 or 0 it
        // reads skip and opens the matching dialog; at -1 it does nothing.
        recheckRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (signalCheckResult == 1) {
                    new SignalCheckTask().execute();
                } else if (signalCheckResult == 2) {
                    showStrongSignalDialog();
                } else if (signalCheckResult == 0) {
                    showWeakSignalDialog();
                }
            }
        });

        // SignalCheckTask later reads AppState.gatewayProfiles.get(0), so a search runs here when
        // the list is null or empty.
        if (AppState.gatewayProfiles == null || AppState.gatewayProfiles.size() <= 0) {
           new DeviceSearchTask().execute();
        }
        // Computed on the UI thread here; SignalCheckTask computes it again before each query.
        macAddress = getWifiMacAddress();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Restores labels when the fragment comes back, using only AppState statics and
     * signalCheckDone_; onCreateView has already rebuilt the pages by this point in the lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "installation index = " + AppState.wanType);
        Log.d(TAG, "WPS Process Complete = " + AppState.isBackPressed);
        Log.d(TAG, "Signal Check Complete = " + signalCheckDone_);
        // isBackPressed is true after a successful WPS run, so the page-2 dot is lit and the
        // button shows the success text.
        if (AppState.isBackPressed) {
            rootView.findViewById(R.id.dot1).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot2).setBackgroundResource(R.drawable.other_page);
            rootView.findViewById(R.id.dot3).setBackgroundResource(R.drawable.current_page);
            rootView.findViewById(R.id.dot4).setBackgroundResource(R.drawable.other_page);
            nextButtonRipple.setVisibility(View.VISIBLE);
            actionButton.setText(activity.getResources().getString(R.string.wre6606_installation_success));
            toolbar.setNavigationIcon(R.drawable.transparent);
        }
        // The restore below runs only while isQrVisible is set, which WpsStatusTask does on
        // success and which showDeployStep or a new WpsStatusTask clears.
        if (AppState.isQrVisible) {
            if (AppState.wanType == 3) {
                updateDotsForPage(3);
            } else if (AppState.wanType == 2) {
                if (signalCheckDone_) {
                    viewPager.setCurrentItem(3, true);
                    updateDotsForPage(3);
                } else {
                    // These labels match the ones SignalCheckTask sets for each result: 1 gives
                    // next, 0 and 2 give recheck, and -1 gives the check-signal label. Any other
                    // value leaves the label unchanged.
                    switch(AppState.currentFlow) {
                        case 1:
                            actionButton.setText(activity.getResources().getString(R.string.bundle_button_next));
                            break;
                        case 0:
                            actionButton.setText(activity.getResources().getString(R.string.wre6606_installation_recheck));
                            break;
                        case 2:
                            actionButton.setText(activity.getResources().getString(R.string.wre6606_installation_recheck));
                            break;
                        case -1:
                            actionButton.setText(activity.getResources().getString(R.string.button_text_check_signal));
                            break;
                    }
                    updateDotsForPage(2);
                }
            } else if (AppState.wanType == 1) {
                updateDotsForPage(1);
            }
        }
    }

    /**
     * Hides the back icon at start and installs the toolbar click handler. Must run after onAttach
     * has set toolbar, and the handler uses views that initViews assigns.
     */
    public void initNavigation() {
        toolbar.setNavigationIcon(R.drawable.transparent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "repeater installation index = " + AppState.wanType);
                // Acts only on page 1 (wanType 1), and only while no task holds
                // AppState.isFirstRun, no WPS run is in progress and retryDelay is not 7, the
                // value stored after WPS success. It then restores the page 0 texts and image and
                // shows page 0.
                if (!AppState.isFirstRun && !wpsInProgress_ && AppState.retryDelay != 7 && AppState.wanType == 1) {
                    updateDotsForPage(0);
                    title1Text.setText(activity.getResources().getString(R.string.wre6606_installation_setup_wre6606_title));
                    if (AppState.networkMode == 1) {
                        String des = String.format(activity.getResources().getString(R.string.wre6606_installation_setup_wre6606_description), "NBG6815");
                        description1Text.setText(des);
                    } else if (AppState.networkMode == 3) {
                        String des = String.format(activity.getResources().getString(R.string.wre6606_installation_setup_wre6606_description), "NBG6617");
                        description1Text.setText(des);
                    }
                    setup1Image.setImageResource(R.drawable.set_up_wre6606);
                    viewPager.setCurrentItem(0);
                }
            }
        });
    }

    /**
     * Queries the RSSI for this phone and sorts it into signalCheckResult, which is also copied to
     * AppState.currentFlow for the action button and onResume.
     */
    class SignalCheckTask extends AsyncTask<String, Integer, Boolean> {
        String gatewayPassword2;
        int signalRssi = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks the toolbar back handler, which requires isFirstRun to be false.
            AppState.isFirstRun = true;
            loadingProgress.setVisibility(View.VISIBLE);
            // Keeps the screen on while the check runs; onPostExecute clears the flag before
            // choosing any branch.
            AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (AppState.isConfigured) {
                Log.d(TAG, "get gateway password from db with model -->" + AppState.lastMessage);
                // Needs at least one entry in AppState.gatewayProfiles; the cast matches the host
                // type chosen by the same isConfigured test in onAttach.
                gatewayPassword2 = ((PhoneMainActivity) activity).getPasswordStore().getPasswordForSerial(AppState.gatewayProfiles.get(0).getSerial());
            } else {
                Log.d(TAG, "get gateway password from db with model -->" + AppState.lastMessage);
                gatewayPassword2 = ((MainActivity) activity).getDeviceManager().getPasswordForSerial(AppState.gatewayProfiles.get(0).getSerial());
            }
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            if (jniCall != null) {
                macAddress = getWifiMacAddress();
                Log.d(TAG, "mobile device mac = " + macAddress);
                // With no usable address the query is skipped and signalRssi stays 0, which
                // onPostExecute sees as 0 - 95 = -95, below -65, so the result is weak (0).
                if (macAddress.equalsIgnoreCase("") || macAddress.equalsIgnoreCase("02:00:00:00:00:00")) {
                } else {
                    if (jniCall != null) {
                        signalRssi = jniCall.getDeviceManager().getGateway2ClientRssi(macAddress);
                    } else {
                        signalRssi = 0;
                    }
                }
                try {
                    // The one-second pause runs on the worker thread after the query, so the
                    // spinner stays visible for at least that long.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // true means the check ran, even when the address was missing; false is returned
                // only when jniCall is null.
                return true;
            } else {
                Log.d(TAG, "JNICall is null");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // isRouterReady takes precedence over the result; initViews opens page 2 when it later
            // finds retryDelay 8.
            if (AppState.isRouterReady) {
                AppState.retryDelay = 8;
                navigationListener.navigateTo(AppState.FragmentType.CONNECTWIFIFRAGMENT);
            } else {
                if (result) {
                    idealLocationText.setVisibility(View.GONE);
                    wifiDeadzoneText.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.GONE);
                    // Worked numbers: signalRssi 35 gives -60, inside -65 to -55, so the result is
                    // 1; 25 gives -70, so 0; 45 gives -50, so 2. The three ranges cover every int,
                    // so exactly one branch runs.
                    Log.d(TAG, "rssi = " + (signalRssi - 95));
                    // classify the signal as good (1), weak (0) or too close (2)
                    if (signalRssi - 95 <= -55 && signalRssi - 95 >= -65) {
                        signalCheckResult = 1;
                        AppState.currentFlow = signalCheckResult;
                        actionButton.setText(activity.getString(R.string.bundle_button_next));
                        SpannableString recheck = new SpannableString(activity.getResources().getString(R.string.wre6606_installation_recheck));
                        // The span covers the whole text, so the entire link is underlined.
                        recheck.setSpan(new UnderlineSpan(), 0, recheck.length(), 0);
                        recheckText.setText(recheck);
                        recheckLayout.setVisibility(View.VISIBLE);
                        if (AppState.networkMode == 1) {
                            setup3Image.setImageResource(R.drawable.nbg_6815_location_02);
                        } else if (AppState.networkMode == 3) {
                            setup3Image.setImageResource(R.drawable.nbg_6617_location_02);
                        }
                        signalDescription.setText(activity.getResources().getString(R.string.wre6606_installation_signal_description_good));
                        locationDescription.setVisibility(View.VISIBLE);
                        locationDescription.setText(activity.getResources().getString(R.string.wre6606_installation_location_description));
                    } else if (signalRssi - 95 < -65) {
                        signalCheckResult = 0;
                        AppState.currentFlow = signalCheckResult;
                        actionButton.setText(activity.getResources().getString(R.string.wre6606_installation_recheck));
                        SpannableString skip = new SpannableString(activity.getResources().getString(R.string.wre6606_installation_skip));
                        skip.setSpan(new UnderlineSpan(), 0, skip.length(), 0);
                        recheckText.setText(skip);
                        recheckLayout.setVisibility(View.VISIBLE);
                        if (AppState.networkMode == 1) {
                            setup3Image.setImageResource(R.drawable.nbg_6815_location_04);
                        } else if (AppState.networkMode == 3) {
                            setup3Image.setImageResource(R.drawable.nbg_6617_location_04);
                        }
                        signalDescription.setText(activity.getResources().getString(R.string.wre6606_installation_signal_description_weak));
                        locationDescription.setVisibility(View.VISIBLE);
                        locationDescription.setText(activity.getResources().getString(R.string.wre6606_installation_location_description_weak));
                    } else if (signalRssi - 95 > -55) {
                        signalCheckResult = 2;
                        AppState.currentFlow = signalCheckResult;
                        actionButton.setText(activity.getResources().getString(R.string.wre6606_installation_recheck));
                        SpannableString skip = new SpannableString(activity.getResources().getString(R.string.wre6606_installation_skip));
                        skip.setSpan(new UnderlineSpan(), 0, skip.length(), 0);
                        recheckText.setText(skip);
                        recheckLayout.setVisibility(View.VISIBLE);
                        if (AppState.networkMode == 1) {
                            setup3Image.setImageResource(R.drawable.nbg_6815_location_03);
                        } else if (AppState.networkMode == 3) {
                            setup3Image.setImageResource(R.drawable.nbg_6617_location_03);
                        }
                        signalDescription.setText(activity.getResources().getString(R.string.wre6606_installation_signal_description_close));
                        locationDescription.setVisibility(View.VISIBLE);
                        locationDescription.setText(activity.getResources().getString(R.string.wre6606_installation_location_description_close));
                    }
                } else {
                    // Reached only when jniCall is null: no result is stored, the spinner is
                    // hidden and page 2 is shown again with signalCheckResult unchanged.
                    loadingProgress.setVisibility(View.GONE);
                    viewPager.setCurrentItem(2, true);
                    updateDotsForPage(2);
                }
            }
        }
    }

    class WpsCountdownTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Decremented once per published progress step; starting at 120, the display begins at
         * 1:59 and reaches 0 after 120 updates.
         */
        private int secondsLeft = 120;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loop below runs until wpsInProgress_ is cleared, either by this task at zero or
            // by WpsStatusTask when a final status arrives.
            wpsInProgress_ = true;
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            // The loop only sleeps and publishes, so progress steps come roughly once a second.
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            while (wpsInProgress_) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // secondsLeft is passed, but onProgressUpdate ignores the argument and decrements
                // the field itself on the UI thread.
                publishProgress(secondsLeft);
            }
            // The result comes from wpsSuccess_, written by WpsStatusTask, so both tasks end with
            // the same outcome.
            if (wpsSuccess_)
                return true;
            else
                return false;
        }

        @Override
        protected void onProgressUpdate(Integer... countTime) {
            super.onProgressUpdate(countTime);
            // Decrements first, then splits into minutes and seconds: 119 gives {1, 59}, 60 gives
            // {1, 0}, 5 gives {0, 5}.
            secondsLeft--;
            int[] time = {secondsLeft / 60, secondsLeft % 60};
            String head = activity.getResources().getString(R.string.wre6606_wps_count_down_description_head);
            String tail = activity.getResources().getString(R.string.wre6606_wps_count_down_description_tail);
            String min = activity.getResources().getString(R.string.wre6606_wps_count_down_time);
            // The time resource takes minutes and seconds as two arguments; head and tail are
            // joined around it and the result is parsed as HTML.
            String body = String.format(min, String.valueOf(time[0]), String.valueOf(time[1]));
            description2Text.setText(Html.fromHtml(head + body + tail));
            AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Reaching zero clears wpsInProgress_, which ends both this task's loop and the
            // WpsStatusTask polling loop; the latter then returns its current wpsSuccess_.
            if (secondsLeft == 0) {
                wpsInProgress_ = false;
            } else if (!wpsInProgress_) {
                wpsInProgress_ = false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clears the keep-screen-on flag added during the countdown, whatever the result.
            AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // On failure page 1 gets its copy-wifi title and image back for networkMode 1 or 3,
            // and the back icon returns so the user can go back to page 0.
            if (result) {
                dotsLayout.setVisibility(View.INVISIBLE);
                title2Text.setText(activity.getResources().getString(R.string.wre6606_installation_success));
                description1Text.setVisibility(View.GONE);
                description2Text.setText("");
                setup2Image.setImageResource(R.drawable.success);
                actionButton.setText(activity.getResources().getString(R.string.bundle_button_next));
                nextButtonRipple.setVisibility(View.VISIBLE);
            } else {
                if (AppState.networkMode == 1) {
                    String title = String.format(activity.getResources().getString(R.string.wre6606_installation_copy_wifi_title), "NBG6815");
                    title2Text.setText(title);
                    setup2Image.setImageResource(R.drawable.copy_wifi_nbg6815);
                } else if (AppState.networkMode == 3) {
                    String title = String.format(activity.getResources().getString(R.string.wre6606_installation_copy_wifi_title), "NBG6617");
                    title2Text.setText(title);
                    setup2Image.setImageResource(R.drawable.copy_wifi_nbg6617);
                }
                viewPager.setCurrentItem(1);
                description2Text.setText(activity.getResources().getString(R.string.wre6606_installation_copy_wifi_description));
                actionButton.setText(activity.getResources().getString(R.string.bundle_button_next));
                nextButtonRipple.setVisibility(View.VISIBLE);
                toolbar.setNavigationIcon(R.drawable.icon_back);
            }
        }
    }

    /**
     * Polls the device's WPS push-button status once a second while wpsInProgress_ is set: status
     * 2 ends with success, 4 with failure, and any other value keeps polling.
     */
    class WpsStatusTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            wpsInProgress_ = true;
            // Resets the outcome before polling so a result from an earlier run is not reused;
            // isQrVisible mirrors wpsSuccess_ throughout.
            wpsSuccess_ = false;
            AppState.isQrVisible = wpsSuccess_;
            AppState.isFirstRun = true;
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            // setThreadPriority with one argument changes the calling thread, here the pool thread
            // running doInBackground.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            if (jniCall != null) {
                while (wpsInProgress_) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // isRouterReady ends polling with a failure result; onPostExecute then
                    // navigates instead of updating the page.
                    if (AppState.isRouterReady) {
                        wpsInProgress_ = false;
                        wpsSuccess_ = false;
                        AppState.isQrVisible = wpsSuccess_;
                        return false;
                    } else {
                        if (jniCall != null) {
                            Log.d(TAG, "WPS progress status = " + jniCall.getDeviceManager().getWpsWithPbcStatus());
                            if (jniCall.getDeviceManager().getWpsWithPbcStatus() == 2) {
                                wpsSuccess_ = true;
                                wpsInProgress_ = false;
                                AppState.isQrVisible = wpsSuccess_;
                                return true;
                            } else if (jniCall.getDeviceManager().getWpsWithPbcStatus() == 4) {
                                wpsInProgress_ = false;
                                wpsSuccess_ = false;
                                AppState.isQrVisible = wpsSuccess_;
                                return false;
                            }
                        }
                    }
                }
                // Reached when the countdown cleared wpsInProgress_ before a final status arrived;
                // wpsSuccess_ is then still false from onPreExecute.
                if (wpsSuccess_)
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "Get WPS Status on Post Execute = " + result);
            Log.d(TAG, "WPS Status = " + wpsSuccess_);
            // retryDelay is set to 6 before navigating; the failure branch below restores page 1
            // the same way WpsCountdownTask does.
            if (AppState.isRouterReady) {
                AppState.retryDelay = 6;
                navigationListener.navigateTo(AppState.FragmentType.CONNECTWIFIFRAGMENT);
            } else {
                if (result) {
                    // retryDelay 7 disables the toolbar back handler, and isBackPressed true makes
                    // updateDotsForPage(1) hide the back icon and onResume show the success label.
                    AppState.retryDelay = 7;
                    wpsComplete_ = true;
                    AppState.isBackPressed = wpsComplete_;
                    dotsLayout.setVisibility(View.INVISIBLE);
                    title2Text.setText(activity.getResources().getString(R.string.wre6606_installation_success));
                    description1Text.setVisibility(View.GONE);
                    description2Text.setText("");
                    setup2Image.setImageResource(R.drawable.success);
                    actionButton.setText(activity.getResources().getString(R.string.bundle_button_next));
                    nextButtonRipple.setVisibility(View.VISIBLE);
                } else {
                    wpsComplete_ = false;
                    AppState.isBackPressed = wpsComplete_;
                    viewPager.setCurrentItem(1);
                    if (AppState.networkMode == 1) {
                        String title = String.format(activity.getResources().getString(R.string.wre6606_installation_copy_wifi_title), "NBG6815");
                        title2Text.setText(title);
                        setup2Image.setImageResource(R.drawable.copy_wifi_nbg6815);
                    } else if (AppState.networkMode == 3) {
                        String title = String.format(activity.getResources().getString(R.string.wre6606_installation_copy_wifi_title), "NBG6617");
                        title2Text.setText(title);
                        setup2Image.setImageResource(R.drawable.copy_wifi_nbg6617);
                    }
                    description2Text.setText(activity.getResources().getString(R.string.wre6606_installation_copy_wifi_description));
                    actionButton.setText(activity.getResources().getString(R.string.bundle_button_next));
                    nextButtonRipple.setVisibility(View.VISIBLE);
                    toolbar.setNavigationIcon(R.drawable.icon_back);
                }
            }
            // Runs on every path, so the spinner is hidden and the back handler is unblocked.
            loadingProgress.setVisibility(View.GONE);
            AppState.isFirstRun = false;
        }
    }

    /**
     * Filters the known gateway profiles by the model that matches AppState.networkMode, hiding
     * the action button while it runs so the guide cannot advance.
     */
    class DeviceSearchTask extends AsyncTask<String, Void, Boolean> {
        GatewayFilter deviceSearcher;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            nextButtonRipple.setVisibility(View.GONE);
            AppState.isFirstRun = true;
            // GatewayFilter is built here on the UI thread and used on the worker thread in
            // doInBackground.
            deviceSearcher = new GatewayFilter(activity, navigationListener, jniCall);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            if (jniCall != null) {
                // networkMode 1, 2 and 3 each add one model string; any other value passes an
                // empty list to filterGatewayProfiles.
                ArrayList<String> model = new ArrayList<String>();
                switch(AppState.networkMode) {
                    case 1:
                        model.add("NBG6815");
                        break;
                    case 2:
                        model.add("NBG6817");
                        break;
                    case 3:
                        model.add("NBG6617");
                        break;
                }
                // The true returned afterwards only records that jniCall was present, not what the
                // filter found.
                deviceSearcher.filterGatewayProfiles(model);
            }
            else
                return false;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Log.d(TAG, "SearchTask onPostExecute");
            // false only when jniCall was null, in which case the user is sent to
            // CONNECTIONFRAGMENT; the action button is shown again either way.
            if (!success) {
                navigationListener.navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
                Log.d(TAG, "JNICALL NULL");
            }
            nextButtonRipple.setVisibility(View.VISIBLE);
            AppState.isFirstRun = false;
        }
    }

    /**
     * Turns on WPS push-button mode on the device. On result 1 it switches page 1 to the
     * creating-wifi state and starts the countdown and status tasks together.
     */
    class SetWpsTelnetTask extends AsyncTask<String, Integer, Boolean> {
        private int wpsResult = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            AppState.isFirstRun = true;
            nextButtonRipple.setVisibility(View.GONE);
            toolbar.setNavigationIcon(R.drawable.transparent);
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            if (jniCall != null) {
                // Runs on the worker thread; the argument 0 is passed unchanged to
                // setWpsWithPbcByBand.
                wpsResult = jniCall.getDeviceManager().setWpsWithPbcByBand(0);
                Log.d(TAG, "telnet set wps = " + wpsResult);
                // Only a return value of 1 from setWpsWithPbcByBand counts as success. Any other
                // value, or a null jniCall, resets the guide to page 0.
                if (wpsResult == 1) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Log.d(TAG, "SetWPSWithTelnet onPostExecute");
            loadingProgress.setVisibility(View.GONE);
            // retryDelay 5 is stored before navigating when isRouterReady is set.
            if (AppState.isRouterReady) {
                AppState.retryDelay = 5;
                navigationListener.navigateTo(AppState.FragmentType.CONNECTWIFIFRAGMENT);
            } else {
                if (success) {
                    // Page 1 switches to the creating-wifi texts and image; the action button and
                    // back icon stay hidden until a WPS task's onPostExecute shows them again.
                    title2Text.setText(activity.getResources().getString(R.string.wre6606_installation_creating_wifi_title));
                    description2Text.setText(activity.getResources().getString(R.string.wre6606_installation_creating_wifi_description));
                    setup2Image.setImageResource(R.drawable.creating_wifi);
                    nextButtonRipple.setVisibility(View.GONE);
                    toolbar.setNavigationIcon(R.drawable.transparent);
                    // Both tasks go to THREAD_POOL_EXECUTOR so they run at the same time; on the
                    // default serial executor the status task would wait for the countdown loop to
                    // end.
                    new WpsCountdownTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    new WpsStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Log.d(TAG, "set wps with telent fail");
                    // On failure the guide returns to page 0 with its original texts and image,
                    // and the action button is shown again.
                    updateDotsForPage(0);
                    title1Text.setText(activity.getResources().getString(R.string.wre6606_installation_setup_wre6606_title));
                    if (AppState.networkMode == 1) {
                        String des = String.format(activity.getResources().getString(R.string.wre6606_installation_setup_wre6606_description), "NBG6815");
                        description1Text.setText(des);
                    } else if (AppState.networkMode == 3) {
                        String des = String.format(activity.getResources().getString(R.string.wre6606_installation_setup_wre6606_description), "NBG6617");
                        description1Text.setText(des);
                    }
                    setup1Image.setImageResource(R.drawable.set_up_wre6606);
                    viewPager.setCurrentItem(0);
                    actionButton.setText(activity.getResources().getString(R.string.bundle_button_next));
                    nextButtonRipple.setVisibility(View.VISIBLE);
                }
            }
            // Cleared on both paths, which re-enables the toolbar back handler that onPreExecute
            // blocked.
            AppState.isFirstRun = false;
        }
    }

    /**
     * Serves the four prebuilt views from pages; no view is created here, views are only attached
     * and detached.
     */
    class GuidePagerAdapter extends PagerAdapter {
        List<View> pages = null;
        ViewPager viewPager = null;

        GuidePagerAdapter(List<View> pages, ViewPager viewPager) {
            this.pages = pages;
            this.viewPager = viewPager;
        }
        @Override
        public int getCount() {
            // Fixed at 4 to match the four views initViews adds; pages.get would fail for any
            // position past the list size.
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View curView = pages.get(position);
            // Each view's id is replaced by its position, 0 to 3.
            curView.setId(position);
            // A view can have only one parent, so destroyItem must detach it before the pager
            // requests the same position again; addView would otherwise throw
            // IllegalStateException.
            container.addView(curView);
            return curView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == o;
        }
    }
}
