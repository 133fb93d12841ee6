/*
 * Runs a five-step network diagnostic on screen and shows each result as it arrives: system time,
 * uptime, attached devices, routing table and trace-route hops, then a completion marker. A tap on
 * the run button resets the views and calls startTask(0). Each AsyncTask gathers its data off the
 * main thread, writes it into a static text field, updates its own section in onPostExecute and
 * then starts the next step. Static fields and flags in AppState carry a report across pause, view
 * destruction and resume, so onResume can choose to restore or reset it. The toolbar menu either
 * mails the report or clears it.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.IPV4ForwardingProfile;
import com.telvetor.android.jni.model.RouteHopProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Must be attached to an activity that implements DeviceProfileListener. When
 * AppState.isConfigured is true that activity must be a PhoneMainActivity, otherwise a
 * MainActivity. onAttach casts to these classes and throws ClassCastException if the host is
 * anything else.
 */
public class DiagnosticFragment extends Fragment {

    public static final String TAG = DiagnosticFragment.class.getSimpleName();
    /**
     * The step results are static, so they outlive any single fragment instance; background tasks
     * write them and the main thread reads them. resetReport replaces all five with new empty
     * objects rather than clearing the existing ones.
     */
    private static String systemTimeText = new String();
    private static String uptimeText = new String();
    /**
     * Each of the three builders grows by one entry per item while its task runs. Every append,
     * and every read of a builder into a TextView, happens under a lock on that builder object.
     */
    private static StringBuilder deviceListText = new StringBuilder();
    private static StringBuilder routingTableText = new StringBuilder();
    private static StringBuilder tracerouteText = new StringBuilder();

    // Join points reported to the tracing aspect
    private static JoinPoint.StaticPart resumeJoinPoint;
    private static JoinPoint.StaticPart pauseJoinPoint;
    private static JoinPoint.StaticPart backPressedJoinPoint;

    private ImageView tracerouteIcon;
    private ImageView routingTableIcon;
    private ImageView deviceListIcon;
    private ImageView uptimeIcon;
    private ImageView systemIcon;
    private ImageView doneIcon;
    private TextView startTitle;
    private TextView progressDescription;
    private TextView tracerouteTitle;
    private TextView routingTableTitle;
    private TextView deviceListTitle;
    private TextView uptimeTitle;
    private TextView systemTitle;
    private TextView tracerouteContent;
    private TextView routingTableContent;
    private TextView deviceListContent;
    private TextView uptimeContent;
    private TextView systemContent;
    private TextView doneTitle;

    private LinearLayout tracerouteLayout;
    private LinearLayout routingTableLayout;
    private LinearLayout deviceListLayout;
    private LinearLayout uptimeLayout;
    private LinearLayout systemLayout;
    private LinearLayout doneLayout;

    /**
     * Source of all device, routing and server data for the tasks; onAttach sets it from whichever
     * activity class hosts the fragment.
     */
    private ControllerRegistry agent;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    /**
     * Kept from onCreateOptionsMenu so that finishRun, showReport and resetReport can enable or
     * hide sharing and deleting. They stay null until the menu has been created, which is why
     * those methods check deleteItem first.
     */
    private MenuItem shareItem;
    private MenuItem deleteItem;

    private AlertDialog.Builder dialogBuilder;
    /**
     * Holds whichever dialog was created last, either delete or email; the button listeners
     * dismiss the dialog through this field.
     */
    private AlertDialog dialog;
    private DeviceProfileListener host;
    /**
     * Built in onAttach with the same agent the tasks use, started in onResume and stopped in
     * onPause.
     */
    private QueryScheduler statusController;
    private boolean isStarted = false;
    private Activity activity;
    private PhoneMainActivity phoneActivity;
    private MainActivity mainActivity;

    private Button runButton;
    private RippleView runRipple;
    private ScrollView scrollView;
    private ProgressBar loadingBar;
    private ImageView tracerouteLinkIcon;
    private ImageView routingTableLinkIcon;
    private ImageView deviceListLinkIcon;
    private ImageView uptimeLinkIcon;
    private ImageView systemLinkIcon;
    /**
     * System font scale read in onCreateView and copied to AppState.scaleFactor, which showDevices
     * logs.
     */
    private float fontScale;

    /**
     * Each step's task is kept so onDestroyView can cancel it. Cancelling a task that has already
     * finished has no effect.
     */
    private UptimeTask uptimeTask;
    private SystemTimeTask systemTimeTask;
    private TracerouteTask tracerouteTask;
    private RoutingTableTask routingTableTask;
    private DeviceListTask deviceListTask;

    static {
        // Builds the join-point descriptors in the static initializer, so they exist before any
        // instance method hands them to the tracing aspect.
        ajc$preClinit();
    }

    /**
     * Logs the call to the tracing aspect, then asks the host activity to switch to the home
     * network fragment.
     */
    public void goHome() {
        JoinPoint joinPoint = Factory.makeJP(backPressedJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        host.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }

    /**
     * Does nothing when onAttach found no toolbar. The navigation button depends on
     * AppState.isConfigured: when true it opens the drawer from the start edge; otherwise its icon
     * is a transparent drawable and a click is only traced.
     */
    public void setupToolbar() {
        if (toolbar != null) {
            if (AppState.isConfigured) {
                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    private static JoinPoint.StaticPart staticPart;

                    static {
                        ajc$preClinit();
                    }

                    // Each anonymous listener builds its own static join-point descriptor once,
                    // when its class is initialised, and every later click reuses it.
                    private static void ajc$preClinit() {
                        Factory factory = new Factory("DiagnosticFragment.java", MethodHandles.lookup().lookupClass());
                        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DiagnosticFragment$11", "android.view.View", "v", "", "void"), 1074);
                    }

                    @Override
                    public void onClick(View view) {
                        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, view);
                        AspectTracer.getInstance().logCallWithArgs(joinPoint);

                        // Loads the walkthrough flag from DeviceSettings and logs it before
                        // opening the drawer. drawerLayout is set in onAttach under the same
                        // AppState.isConfigured condition that selects this branch.
                        DeviceSettings.getInstance(activity).loadNavigationGwWalkthrough();
                        Log.d(TAG, "status = " + DeviceSettings.getInstance(activity).isNavigationGwWalkthrough());
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                });
            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    private static JoinPoint.StaticPart staticPart;

                    static {
                        ajc$preClinit();
                    }

                    private static void ajc$preClinit() {
                        Factory factory = new Factory("DiagnosticFragment.java", MethodHandles.lookup().lookupClass());
                        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DiagnosticFragment$12", "android.view.View", "v", "", "void"), 1084);
                    }

                    @Override
                    public void onClick(View view) {
                        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, view);
                        AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    }
                });
            }
            // Menu clicks are matched by title text, not by id, so the titles in the menu resource
            // must be exactly "Share" and "Delete"; any other item is ignored. Returning false
            // reports every click as not handled.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                private static JoinPoint.StaticPart staticPart;

                static {
                    ajc$preClinit();
                }

                private static void ajc$preClinit() {
                    Factory factory = new Factory("DiagnosticFragment.java", MethodHandles.lookup().lookupClass());
                    staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.DiagnosticFragment$13", "android.view.MenuItem", "item", "", "boolean"), 1090);
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, item);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);

                    if (item.getTitle().equals("Share")) {
                        // Scans every device account and keeps the last one whose name matches the
                        // email address pattern. If two accounts match, the one later in the
                        // returned array wins.
                        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                        AccountManager accountManager = AccountManager.get(activity.getApplicationContext());
                        Account[] accounts = accountManager.getAccounts();
                        String email = "";
                        for (Account account : accounts) {
                            if (emailPattern.matcher(account.name).matches()) {
                                email = account.name;
                                Log.d(TAG, "possible email account = " + email);
                            }
                        }

                        // The report is sent only when at least one account name matched;
                        // otherwise the email dialog is shown in place of the chooser.
                        if (email.length() != 0 && !email.equalsIgnoreCase("")) {
                            // Builds the report from what the views show right now, not from the
                            // static text fields. It starts with the report title, then gives each
                            // section's title, a newline and its content, with a blank line
                            // between sections. The order is system, uptime, devices, routing
                            // table, trace route.
                            StringBuilder report = new StringBuilder();
                            report.append(activity.getResources().getString(R.string.diagnostic_page_report_content_title)).append(systemTitle.getText().toString()).append("\n").append(systemContent.getText().toString()).append("\n\n").append(uptimeTitle.getText().toString()).append("\n").append(uptimeContent.getText().toString()).append("\n\n").append(deviceListTitle.getText().toString()).append("\n").append(deviceListContent.getText().toString()).append("\n\n").append(routingTableTitle.getText().toString()).append("\n").append(routingTableContent.getText().toString()).append("\n\n").append(tracerouteTitle.getText().toString()).append("\n").append(tracerouteContent.getText().toString());
                            Log.d(TAG, "report content = " + report);
                            // ACTION_SEND with the message/rfc822 type limits the chooser to apps
                            // that handle mail. The subject is the mail title, a space and
                            // AppState.lastMessage; the chooser title joins the same two parts
                            // with no space.
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("message/rfc822");
                            intent.putExtra("android.intent.extra.TEXT", report.toString());
                            intent.putExtra("android.intent.extra.SUBJECT", activity.getResources().getString(R.string.diagnostic_page_report_mail_title) + " " + AppState.lastMessage);
                            startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.diagnostic_page_report_mail_title) + AppState.lastMessage));
                        } else {
                            showEmailDialog();
                        }
                    } else if (item.getTitle().equals("Delete")) {
                        showDeleteDialog();
                    }

                    return false;
                }
            });
        }
    }

    @Override
    @TargetApi(value = 17)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupToolbar needs the toolbar that onAttach took from the activity, and the fragment
        // lifecycle runs onAttach before onCreateView.
        View view = inflater.inflate(R.layout.fragment_diagnostic, container, false);
        setupToolbar();

        // Reads the system font scale, defaulting to 1.0 when the setting is missing, and
        // publishes it to AppState.scaleFactor.
        this.fontScale = Settings.System.getFloat(activity.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
        AppState.scaleFactor = this.fontScale;

        this.loadingBar = (ProgressBar) view.findViewById(R.id.diagnostic_page_loading_progressbar);
        this.startTitle = (TextView) view.findViewById(R.id.diagnostic_page_start_title);
        this.progressDescription = (TextView) view.findViewById(R.id.diagnostic_page_progress_description);
        this.runButton = (Button) view.findViewById(R.id.diagnostic_page_run_button);
        this.runRipple = (RippleView) view.findViewById(R.id.diagnostic_page_run_button_ripple);
        // The run starts only when the ripple animation completes, not on the raw click.
        this.runRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

            private static JoinPoint.StaticPart staticPart;

            static {
                ajc$preClinit();
            }

            private static void ajc$preClinit() {
                Factory factory = new Factory("DiagnosticFragment.java", MethodHandles.lookup().lookupClass());
                staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onComplete", "com.telvetor.fragment.DiagnosticFragment$1", "com.andexert.library.RippleView", "rippleView", "", "void"), 197);
            }

            @Override
            public void onComplete(RippleView rippleView) {
                JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, rippleView);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);

                // A run needs at least one entry from queryDeviceList2("All"). With none, only a
                // log line is written and the screen stays as it is.
                if (agent.getDeviceManager().queryDeviceList2("All").length >= 1) {
                    // resetReport sets AppState.isMeshMode to false and AppState.isBusy to true,
                    // so the two flags must be overwritten after it returns. In the reverse order,
                    // isMeshMode would stay false during the run, and onPause and onDestroyView
                    // would skip copying the results into AppState.
                    resetReport();
                    startTitle.setVisibility(View.GONE);
                    runButton.setVisibility(View.GONE);
                    progressDescription.setVisibility(View.VISIBLE);
                    AppState.isMeshMode = true;
                    AppState.isBusy = false;
                    // Starts the chain at step 0; the previous task's onPostExecute starts each
                    // later step.
                    startTask(0);
                } else {
                    Log.d(TAG, "no app agent");
                }
            }
        });
        this.scrollView = (ScrollView) view.findViewById(R.id.diagnostic_scroll);
        // Any scroll brings the five section layouts back to full visibility through fadeView with
        // fade set to true.
        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                fadeView(systemLayout, true);
                fadeView(uptimeLayout, true);
                fadeView(deviceListLayout, true);
                fadeView(routingTableLayout, true);
                fadeView(tracerouteLayout, true);
            }
        });
        this.scrollView.setOnDragListener(new View.OnDragListener() {

            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                // A drag over the scroll view restores the sections the same way a scroll does.
                fadeView(systemLayout, true);
                fadeView(uptimeLayout, true);
                fadeView(deviceListLayout, true);
                fadeView(routingTableLayout, true);
                fadeView(tracerouteLayout, true);

                // Returning true accepts every drag event, so the scroll view keeps receiving the
                // later events of each drag.
                return true;
            }
        });
        this.systemTitle = (TextView) view.findViewById(R.id.diagnostic_page_system_title);
        this.uptimeTitle = (TextView) view.findViewById(R.id.diagnostic_page_uptime_title);
        this.deviceListTitle = (TextView) view.findViewById(R.id.diagnostic_page_device_list_title);
        this.routingTableTitle = (TextView) view.findViewById(R.id.diagnostic_page_routing_table_title);
        this.tracerouteTitle = (TextView) view.findViewById(R.id.diagnostic_page_traceroute_title);
        this.doneTitle = (TextView) view.findViewById(R.id.diagnostic_page_done_title);
        this.systemIcon = (ImageView) view.findViewById(R.id.diagnostic_page_system_img);
        this.uptimeIcon = (ImageView) view.findViewById(R.id.diagnostic_page_uptime_img);
        this.deviceListIcon = (ImageView) view.findViewById(R.id.diagnostic_page_device_list_img);
        this.routingTableIcon = (ImageView) view.findViewById(R.id.diagnostic_page_routing_table_img);
        this.tracerouteIcon = (ImageView) view.findViewById(R.id.diagnostic_page_traceroute_img);
        this.doneIcon = (ImageView) view.findViewById(R.id.diagnostic_page_done_img);
        this.systemContent = (TextView) view.findViewById(R.id.diagnostic_page_system_content);
        this.uptimeContent = (TextView) view.findViewById(R.id.diagnostic_page_uptime_content);
        this.deviceListContent = (TextView) view.findViewById(R.id.diagnostic_page_device_list_content);
        this.routingTableContent = (TextView) view.findViewById(R.id.diagnostic_page_routing_table_content);
        this.tracerouteContent = (TextView) view.findViewById(R.id.diagnostic_page_traceroute_content);
        this.systemLayout = (LinearLayout) view.findViewById(R.id.diagnostic_page_system_linearlayout);
        this.uptimeLayout = (LinearLayout) view.findViewById(R.id.diagnostic_page_uptime_linearlayout);
        this.deviceListLayout = (LinearLayout) view.findViewById(R.id.diagnostic_page_device_list_linearlayout);
        this.routingTableLayout = (LinearLayout) view.findViewById(R.id.diagnostic_page_routing_table_linearlayout);
        this.tracerouteLayout = (LinearLayout) view.findViewById(R.id.diagnostic_page_traceroute_linearlayout);
        this.doneLayout = (LinearLayout) view.findViewById(R.id.diagnostic_page_done_linearlayout);
        // The completion section stays hidden until CompletionTask or showReport makes it visible.
        this.doneLayout.setVisibility(View.GONE);
        this.systemLinkIcon = (ImageView) view.findViewById(R.id.diagnostic_page_system_linking);
        this.uptimeLinkIcon = (ImageView) view.findViewById(R.id.diagnostic_page_uptime_linking);
        this.deviceListLinkIcon = (ImageView) view.findViewById(R.id.diagnostic_page_device_list_linking);
        this.routingTableLinkIcon = (ImageView) view.findViewById(R.id.diagnostic_page_routing_table_linking);
        this.tracerouteLinkIcon = (ImageView) view.findViewById(R.id.diagnostic_page_traceroute_linking);
        this.tracerouteLinkIcon.setVisibility(View.GONE);
        // The link icons start INVISIBLE rather than GONE, so they keep their place in the layout
        // until their step finishes.
        this.systemLinkIcon.setVisibility(View.INVISIBLE);
        this.uptimeLinkIcon.setVisibility(View.INVISIBLE);
        this.deviceListLinkIcon.setVisibility(View.INVISIBLE);
        this.routingTableLinkIcon.setVisibility(View.INVISIBLE);
        this.tracerouteLinkIcon.setVisibility(View.INVISIBLE);

        // measure(0, 0) passes an UNSPECIFIED spec in both directions, so each view works out the
        // size its content wants before any layout pass. Later code reads getMeasuredHeight from
        // such calls to size the link icons.
        this.scrollView.measure(0, 0);
        this.tracerouteLayout.measure(0, 0);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onAttach(Activity activity) {
        // Wires the fragment to its host before any view exists. When AppState.isConfigured is
        // true, the activity is cast to PhoneMainActivity and also supplies the drawer. Otherwise
        // it is cast to MainActivity and drawerLayout stays null.
        super.onAttach(activity);
        this.activity = activity;
        if (AppState.isConfigured) {
            this.phoneActivity = (PhoneMainActivity) activity;
            this.agent = PhoneMainActivity.getDataManager();
            this.toolbar = PhoneMainActivity.getToolbar();
            this.drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            this.mainActivity = (MainActivity) activity;
            this.agent = MainActivity.getGatewayManager();
            this.toolbar = MainActivity.getToolbar();
        }
        // The host receives the navigation requests from goHome and from a failed trace route.
        this.host = (DeviceProfileListener) activity;
        this.statusController = new QueryScheduler(activity, this.agent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never gets onCreateOptionsMenu, and shareItem and
        // deleteItem are never set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_diagonstic, menu);
        // Items are taken by position, so the menu resource must list share first and delete
        // second.
        this.shareItem = menu.getItem(0);
        this.deleteItem = menu.getItem(1);
        // Sharing and deleting are offered only when AppState.isMeshMode is true and
        // AppState.isBusy is false; the run button sets that pair and resetReport reverses it.
        // When they are off, the share icon becomes a transparent drawable.
        if ((AppState.isMeshMode) && (!AppState.isBusy)) {
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(true);
                this.shareItem.setIcon(R.drawable.icon_share);
                this.deleteItem.setEnabled(true);
                this.shareItem.setEnabled(true);
            }
        } else {
            this.shareItem.setIcon(R.drawable.transparent);
            this.deleteItem.setVisible(false);
            this.deleteItem.setEnabled(false);
            this.shareItem.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel(true) interrupts a running background step. A cancelled AsyncTask does not call
        // onPostExecute, so the chain of startTask calls stops here.
        if (this.systemTimeTask != null) {
            this.systemTimeTask.cancel(true);
        }

        if (this.uptimeTask != null) {
            this.uptimeTask.cancel(true);
        }

        if (this.deviceListTask != null) {
            this.deviceListTask.cancel(true);
        }

        if (this.routingTableTask != null) {
            this.routingTableTask.cancel(true);
        }

        if (this.tracerouteTask != null) {
            this.tracerouteTask.cancel(true);
        }

        // isFirstRun is still true if a step was running when the view went away, so the
        // keep-screen-on flag set by startTask is cleared here.
        if (AppState.isFirstRun) {
            AppState.isFirstRun = false;
            AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Log.d(TAG, "clean report flag = " + AppState.isBusy);
        // Copies the results into AppState only when AppState.isMeshMode is true. The three
        // builders are assigned by reference, so AppState shares them with this class until
        // resetReport replaces the static fields with new builders.
        if (AppState.isMeshMode) {
            AppState.firmwareVersion = systemTimeText;
            AppState.hostName = uptimeText;
            AppState.requestLog = deviceListText;
            AppState.responseLog = routingTableText;
            AppState.eventLog = tracerouteText;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Traces the call, stops the status scheduler, and saves the current results the same way
        // onDestroyView does.
        JoinPoint joinPoint = Factory.makeJP(pauseJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        super.onPause();
        statusController.stop();
        Log.d(TAG, "onPause");

        Log.d(TAG, "clean report flag = " + AppState.isBusy);
        if (AppState.isMeshMode) {
            AppState.firmwareVersion = systemTimeText;
            AppState.hostName = uptimeText;
            AppState.requestLog = deviceListText;
            AppState.responseLog = routingTableText;
            AppState.eventLog = tracerouteText;
        }
    }

    @Override
    public void onResume() {
        JoinPoint joinPoint = Factory.makeJP(resumeJoinPoint, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        super.onResume();

        Log.d(TAG, "clean report flag = " + AppState.isBusy);
        Log.d(TAG, "run report flag = " + AppState.isMeshMode);
        Log.d(TAG, "is processing = " + AppState.isFirstRun);
        // With AppState.isMeshMode true, isBusy true resets the views; otherwise, isFirstRun false
        // restores the saved report through showReport. While a step is still running (isFirstRun
        // true), the views are left as they are. With isMeshMode false the views are reset.
        if (AppState.isMeshMode) {
            if (AppState.isBusy) {
                resetReport();
            } else if (!AppState.isFirstRun) {
                showReport();
            }
        } else if (!AppState.isMeshMode) {
            resetReport();
        }

        // Started on every resume and stopped again in onPause.
        this.statusController.start();
    }

    // Runs one diagnostic step; each task starts the next step when it finishes
    private void startTask(int num) {
        // Each step sets the keep-screen-on flag on the shared AppState.window. finishRun, a
        // failed trace route and onDestroyView clear it.
        AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        switch (num) {
            case 0:
                // This stays true from the first step until finishRun, a failed traceroute or
                // onDestroyView sets it back to false. While it is true, onResume neither restores
                // nor resets the views.
                AppState.isFirstRun = true;
                this.systemTimeTask = new SystemTimeTask();
                // execute is given a String array because each doInBackground casts its Object[]
                // parameter to String[]. With the raw AsyncTask type, an array of any other type
                // would make that cast throw ClassCastException.
                this.systemTimeTask.execute(new String[0]);
                break;
            case 1:
                AppState.isFirstRun = true;
                this.uptimeTask = new UptimeTask();
                this.uptimeTask.execute(new String[0]);
                break;
            case 2:
                AppState.isFirstRun = true;
                this.deviceListTask = new DeviceListTask();
                this.deviceListTask.execute(new String[0]);
                break;
            case 3:
                AppState.isFirstRun = true;
                this.routingTableTask = new RoutingTableTask();
                this.routingTableTask.execute(new String[0]);
                break;
            case 4:
                AppState.isFirstRun = true;
                this.tracerouteTask = new TracerouteTask();
                this.tracerouteTask.execute(new String[0]);
                break;
            case 5:
                AppState.isFirstRun = true;
                new CompletionTask().execute(new String[0]);
                break;
            // Numbers outside 0 to 5 start nothing, which ends the chain.
            default:
                break;
        }
    }

    /**
     * Step 0: reads the system time text from the device manager and replaces English weekday and
     * month abbreviations with string resources.
     */
    class SystemTimeTask extends AsyncTask {

        /**
         * Each abbreviation found is replaced everywhere it appears, weekdays first, then months;
         * text containing both "Mon" and "Jan" has both swapped. Any exception is printed and
         * leaves systemTimeText with the replacements made so far; one example is getActivity()
         * returning null after the fragment detaches. The method returns null in every case.
         */
        protected Boolean collectSystemTime(String[] params) {
            try {
                systemTimeText = agent.getDeviceManager().getDeviceInfo2().getSystemTime();
                if (systemTimeText.contains("Mon")) {
                    systemTimeText = systemTimeText.replace("Mon", getActivity().getResources().getString(R.string.schedule_mon_low));
                }
                if (systemTimeText.contains("Tue")) {
                    systemTimeText = systemTimeText.replace("Tue", getActivity().getResources().getString(R.string.schedule_tue_low));
                }
                if (systemTimeText.contains("Wed")) {
                    systemTimeText = systemTimeText.replace("Wed", getActivity().getResources().getString(R.string.schedule_wed_low));
                }
                if (systemTimeText.contains("Thu")) {
                    systemTimeText = systemTimeText.replace("Thu", getActivity().getResources().getString(R.string.schedule_thu_low));
                }
                if (systemTimeText.contains("Fri")) {
                    systemTimeText = systemTimeText.replace("Fri", getActivity().getResources().getString(R.string.schedule_fri_low));
                }
                if (systemTimeText.contains("Sat")) {
                    systemTimeText = systemTimeText.replace("Sat", getActivity().getResources().getString(R.string.schedule_sat_low));
                }
                if (systemTimeText.contains("Sun")) {
                    systemTimeText = systemTimeText.replace("Sun", getActivity().getResources().getString(R.string.schedule_sun_low));
                }
                if (systemTimeText.contains("Jan")) {
                    systemTimeText = systemTimeText.replace("Jan", getActivity().getResources().getString(R.string.diagnostic_page_uptime_jan));
                }
                if (systemTimeText.contains("Feb")) {
                    systemTimeText = systemTimeText.replace("Feb", getActivity().getResources().getString(R.string.diagnostic_page_uptime_feb));
                }
                if (systemTimeText.contains("Mar")) {
                    systemTimeText = systemTimeText.replace("Mar", getActivity().getResources().getString(R.string.diagnostic_page_uptime_mar));
                }
                if (systemTimeText.contains("Apr")) {
                    systemTimeText = systemTimeText.replace("Apr", getActivity().getResources().getString(R.string.diagnostic_page_uptime_apr));
                }
                if (systemTimeText.contains("May")) {
                    systemTimeText = systemTimeText.replace("May", getActivity().getResources().getString(R.string.diagnostic_page_uptime_may));
                }
                if (systemTimeText.contains("Jun")) {
                    systemTimeText = systemTimeText.replace("Jun", getActivity().getResources().getString(R.string.diagnostic_page_uptime_jun));
                }
                if (systemTimeText.contains("Jul")) {
                    systemTimeText = systemTimeText.replace("Jul", getActivity().getResources().getString(R.string.diagnostic_page_uptime_jul));
                }
                if (systemTimeText.contains("Aug")) {
                    systemTimeText = systemTimeText.replace("Aug", getActivity().getResources().getString(R.string.diagnostic_page_uptime_aug));
                }
                if (systemTimeText.contains("Sep")) {
                    systemTimeText = systemTimeText.replace("Sep", getActivity().getResources().getString(R.string.diagnostic_page_uptime_sep));
                }
                if (systemTimeText.contains("Oct")) {
                    systemTimeText = systemTimeText.replace("Oct", getActivity().getResources().getString(R.string.diagnostic_page_uptime_oct));
                }
                if (systemTimeText.contains("Nov")) {
                    systemTimeText = systemTimeText.replace("Nov", getActivity().getResources().getString(R.string.diagnostic_page_uptime_nov));
                }
                if (systemTimeText.contains("Dec")) {
                    systemTimeText = systemTimeText.replace("Dec", getActivity().getResources().getString(R.string.diagnostic_page_uptime_dec));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void showSystemTime(Boolean result) {
            // Shows the text, stretches the link icon to the content's measured height and starts
            // step 1, whether or not collecting succeeded.
            systemContent.setText(systemTimeText);
            systemLinkIcon.setMinimumHeight(systemContent.getMeasuredHeight());
            systemLinkIcon.setVisibility(View.VISIBLE);
            systemContent.setVisibility(View.VISIBLE);
            startTask(1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            systemIcon.setBackgroundResource(R.drawable.diagnostic_step1ing);
            systemTitle.setTextColor(activity.getResources().getColor(R.color.processing));
            systemContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
            uptimeContent.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Receives the String[] given to execute, typed as Object[] because the task uses the
            // raw AsyncTask type.
            return collectSystemTime((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSystemTime((Boolean) result);
        }
    }

    /**
     * Step 1: turns the uptime, a count of seconds, into days, hours, minutes and seconds.
     */
    class UptimeTask extends AsyncTask {

        protected Boolean collectUptime(String[] params) {
            try {
                // Each part is the total converted to that unit, minus the whole count of the next
                // larger unit. For 90061 seconds: 1 day; 25 hours minus 24 gives 1 hour; 1501
                // minutes minus 25 times 60 gives 1 minute; 90061 minus 1501 times 60 gives 1
                // second. Text that Long.valueOf cannot parse throws NumberFormatException, which
                // is caught and leaves uptimeText unchanged.
                long time = Long.valueOf(agent.getDeviceManager().getDeviceInfo2().getUpTime());
                int day = (int) TimeUnit.SECONDS.toDays(time);
                long hours = TimeUnit.SECONDS.toHours(time) - (day * 24);
                long minute = TimeUnit.SECONDS.toMinutes(time) - (TimeUnit.SECONDS.toHours(time) * 60);
                long second = TimeUnit.SECONDS.toSeconds(time) - (TimeUnit.SECONDS.toMinutes(time) * 60);
                // Each number is followed by its unit's string resource, with a space between the
                // four parts.
                uptimeText = String.valueOf(day + getActivity().getResources().getString(R.string.diagnostic_page_uptime_day) + " " + hours + getActivity().getResources().getString(R.string.diagnostic_page_uptime_hour) + " " + minute + getActivity().getResources().getString(R.string.diagnostic_page_uptime_minute) + " " + second + getActivity().getResources().getString(R.string.diagnostic_page_uptime_second));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void showUptime(Boolean result) {
            // Displays the text and starts step 2 regardless of the outcome.
            uptimeContent.setText(uptimeText);
            uptimeLinkIcon.setMinimumHeight(uptimeContent.getMeasuredHeight());
            uptimeLinkIcon.setVisibility(View.VISIBLE);
            uptimeContent.setVisibility(View.VISIBLE);
            startTask(2);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            uptimeIcon.setBackgroundResource(R.drawable.diagnostic_step2ing);
            uptimeTitle.setTextColor(activity.getResources().getColor(R.color.processing));
            uptimeContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
            deviceListContent.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return collectUptime((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showUptime((Boolean) result);
        }
    }


    /**
     * Step 2: lists the end devices that the server manager reports, publishing progress after
     * each one so the list grows on screen.
     */
    class DeviceListTask extends AsyncTask {

        protected Boolean collectDevices(String[] params) {
            // The list is fetched outside the try block, so only errors while formatting entries
            // are caught. Such an error stops the loop and keeps the entries appended so far.
            ArrayList<EndDeviceProfile> devices = agent.getServerManager().getEndDevices();
            try {
                for (int i = 0; i < devices.size(); i++) {
                    synchronized (deviceListText) {
                        // Each device adds its name, a newline, the MAC address, a space and a
                        // slash, the IP address, and a blank line.
                        deviceListText.append(devices.get(i).getName()).append("\n").append(devices.get(i).getMAC()).append(" /").append(devices.get(i).getIPAddress()).append("\n\n");
                    }
                    publishProgress(new Integer[]{0});
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void showDevices(Boolean result) {
            // Stretches the link icon to the list's measured height plus 100 pixels, then starts
            // step 3.
            scrollView.measure(0, 0);
            deviceListContent.measure(0, 0);
            Log.d(TAG, "device list font scale = " + AppState.scaleFactor);
            deviceListLinkIcon.setMinimumHeight(deviceListContent.getMeasuredHeight() + 100);
            deviceListLinkIcon.setVisibility(View.VISIBLE);
            deviceListContent.setVisibility(View.VISIBLE);
            // Posting defers fullScroll until after the pending layout, so the scroll reaches the
            // newly added text.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
            startTask(3);
        }

        /**
         * Runs on the main thread for each published item and shows the whole builder so far,
         * under the same lock the background thread appends with.
         */
        protected void showDevicesProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            scrollView.measure(0, 0);
            scrollView.getMeasuredHeight();
            synchronized (deviceListText) {
                deviceListContent.setText(deviceListText);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            deviceListIcon.setBackgroundResource(R.drawable.diagnostic_step3ing);
            deviceListTitle.setTextColor(activity.getResources().getColor(R.color.processing));
            deviceListContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
            routingTableContent.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
            scrollView.measure(0, 0);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return collectDevices((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showDevices((Boolean) result);
        }

        /**
         * The cast to Integer[] holds because publishProgress is only ever given an Integer array
         * in this task.
         */
        @Override
        protected void onProgressUpdate(Object[] progress) {
            showDevicesProgress((Integer[]) progress);
        }
    }

    /**
     * Step 3: lists the IPv4 forwarding entries, publishing one update per entry.
     */
    class RoutingTableTask extends AsyncTask {

        protected Boolean collectRoutes(String[] params) {
            ArrayList<IPV4ForwardingProfile> arrlist = agent.getDeviceManager().getIpv4ForwardingList();
            try {
                for (int i = 0; i < arrlist.size(); i++) {
                    synchronized (routingTableText) {
                        // Each entry is destination, gateway, subnet mask and interface separated
                        // by spaces, then a blank line.
                        routingTableText.append(arrlist.get(i).getDestIPAddress()).append(" ").append(arrlist.get(i).getGatewayIPAddress()).append(" ").append(arrlist.get(i).getDestSubnetMask()).append(" ").append(arrlist.get(i).getInterface()).append("\n\n");
                    }
                    publishProgress(new Integer[]{0});
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Returns true both when the loop completes and when it throws, so showRoutes carries
            // on to step 4 once this method returns.
            return true;
        }

        protected void showRoutes(Boolean result) {
            if (result.booleanValue()) {
                routingTableContent.measure(0, 0);
                // Adds the same 100 extra pixels as the device list step.
                routingTableLinkIcon.setMinimumHeight(routingTableContent.getMeasuredHeight() + 100);
                routingTableLinkIcon.setVisibility(View.VISIBLE);
                routingTableContent.setVisibility(View.VISIBLE);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                startTask(4);
            }
        }

        protected void showRoutesProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            scrollView.measure(0, 0);
            scrollView.getMeasuredHeight();
            synchronized (routingTableText) {
                routingTableContent.setText(routingTableText);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            routingTableIcon.setBackgroundResource(R.drawable.diagnostic_step4ing);
            routingTableTitle.setTextColor(activity.getResources().getColor(R.color.processing));
            routingTableContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
            tracerouteContent.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
            scrollView.measure(0, 0);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return collectRoutes((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showRoutes((Boolean) result);
        }


        @Override
        protected void onProgressUpdate(Object[] progress) {
            showRoutesProgress((Integer[]) progress);
        }
    }

    /**
     * Step 4: reads the trace-route hops. Unlike the earlier steps, a failure here ends the run.
     */
    class TracerouteTask extends AsyncTask {

        protected Boolean traceRoute(String[] params) {
            ArrayList<RouteHopProfile> arrlist = agent.getDeviceManager().getTraceRouteHops();
            try {
                for (int i = 0; i < arrlist.size(); i++) {
                    synchronized (tracerouteText) {
                        // Each hop adds its host, host address and round-trip times separated by
                        // spaces, then a blank line. The whole text so far is logged after each
                        // hop.
                        tracerouteText.append(arrlist.get(i).getHost()).append(" ").append(arrlist.get(i).getHostAddress()).append(" ").append(arrlist.get(i).getRTTimes()).append("\n\n");
                        Log.d(TAG, "trace route result string = " + tracerouteText.toString());
                    }
                    publishProgress(new Integer[]{1});
                }
            } catch (Exception ex) {
                // An exception in the loop returns false, and showTraceResult turns that into
                // leaving the screen.
                ex.printStackTrace();
                Log.d(TAG, "time out trace route");
                return false;
            }
            return true;
        }

        protected void showTraceResult(Boolean result) {
            if (result.booleanValue()) {
                scrollView.measure(0, 0);
                tracerouteContent.measure(0, 0);
                // The link icon gets 100 extra pixels when AppState.isConfigured is true and 30
                // otherwise.
                if (AppState.isConfigured) {
                    tracerouteLinkIcon.setMinimumHeight(tracerouteContent.getMeasuredHeight() + 100);
                } else {
                    tracerouteLinkIcon.setMinimumHeight(tracerouteContent.getMeasuredHeight() + 30);
                }
                tracerouteLinkIcon.setVisibility(View.VISIBLE);
                tracerouteContent.setVisibility(View.VISIBLE);
                startTask(5);
            } else {
                // On failure the run ends without the completion step. The in-progress flag and
                // the keep-screen-on flag are cleared, and the host switches to the flow selection
                // fragment.
                AppState.isFirstRun = false;
                AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                host.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
            }
        }

        protected void showTraceProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            synchronized (tracerouteText) {
                tracerouteContent.setText(tracerouteText);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            tracerouteIcon.setBackgroundResource(R.drawable.diagnostic_step5ing);
            tracerouteTitle.setTextColor(activity.getResources().getColor(R.color.processing));
            tracerouteContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
            scrollView.measure(0, 0);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return traceRoute((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showTraceResult((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            showTraceProgress((Integer[]) progress);
        }
    }

    /**
     * Step 5: shows the completion marker after a one-second pause; its background work returns
     * null at once.
     */
    class CompletionTask extends AsyncTask {

        protected Boolean waitInBackground(String[] params) {
            return null;
        }

        protected void finishRun(Boolean result) {
            // Shows the done section, hides the spinner, enables sharing and deleting, turns the
            // run button into a run-again button and scrolls to the bottom.
            super.onPostExecute(result);
            doneLayout.setVisibility(View.VISIBLE);
            doneTitle.setVisibility(View.VISIBLE);
            doneIcon.setVisibility(View.VISIBLE);
            doneTitle.setTextColor(activity.getResources().getColor(R.color.processing));
            loadingBar.setVisibility(View.GONE);
            if (deleteItem != null) {
                deleteItem.setVisible(true);
                shareItem.setIcon(R.drawable.icon_share);
                deleteItem.setEnabled(true);
                shareItem.setEnabled(true);
            }
            startTitle.setVisibility(View.VISIBLE);
            progressDescription.setVisibility(View.GONE);
            runButton.setBackgroundResource(R.drawable.button_grey_bg);
            runButton.setText(activity.getResources().getString(R.string.button_text_run_again));
            runButton.setVisibility(View.VISIBLE);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
            // Only the two String results are copied here; onPause and onDestroyView copy the
            // three builders when AppState.isMeshMode is true. Clearing isFirstRun lets the next
            // onResume restore the report.
            AppState.firmwareVersion = systemTimeText;
            AppState.hostName = uptimeText;
            AppState.isFirstRun = false;
            AppState.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // onPreExecute runs on the thread that called execute, which here is the main
                // thread, so this one-second sleep pauses the screen before the background step
                // starts.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return waitInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishRun((Boolean) result);
        }
    }

    /**
     * Creates the three join-point descriptors for the tracing aspect. The descriptor that goHome
     * uses carries an onBackPressed signature.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("DiagnosticFragment.java", DiagnosticFragment.class);
        resumeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.DiagnosticFragment", "", "", "", "void"), 136);
        backPressedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.DiagnosticFragment", "", "", "", "void"), 284);
        pauseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.fragment.DiagnosticFragment", "", "", "", "void"), 290);
    }

    /**
     * Rebuilds a finished report from the copies kept in AppState, giving every section its
     * in-progress colours and step icons, showing the run-again button and scrolling to the
     * bottom. AppState's five result fields must already be set, which finishRun, onPause or
     * onDestroyView do.
     */
    private void showReport() {
        Log.d(TAG, "restore report");
        this.systemLayout.setVisibility(View.VISIBLE);
        this.uptimeLayout.setVisibility(View.VISIBLE);
        this.deviceListLayout.setVisibility(View.VISIBLE);
        this.routingTableLayout.setVisibility(View.VISIBLE);
        this.tracerouteLayout.setVisibility(View.VISIBLE);
        this.doneLayout.setVisibility(View.VISIBLE);
        this.startTitle.setVisibility(View.VISIBLE);
        this.runButton.setVisibility(View.VISIBLE);
        this.progressDescription.setVisibility(View.GONE);
        if (this.deleteItem != null) {
            this.deleteItem.setVisible(true);
            this.shareItem.setIcon(R.drawable.icon_share);
            this.deleteItem.setEnabled(true);
            this.shareItem.setEnabled(true);
        }

        this.systemTitle.setTextColor(activity.getResources().getColor(R.color.processing));
        this.uptimeTitle.setTextColor(activity.getResources().getColor(R.color.processing));
        this.deviceListTitle.setTextColor(activity.getResources().getColor(R.color.processing));
        this.routingTableTitle.setTextColor(activity.getResources().getColor(R.color.processing));
        this.tracerouteTitle.setTextColor(activity.getResources().getColor(R.color.processing));
        this.doneTitle.setTextColor(activity.getResources().getColor(R.color.processing));
        this.systemContent.setText(AppState.firmwareVersion);
        this.uptimeContent.setText(AppState.hostName);
        this.deviceListContent.setText(AppState.requestLog.toString());
        this.routingTableContent.setText(AppState.responseLog.toString());
        this.tracerouteContent.setText(AppState.eventLog.toString());
        this.systemContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.uptimeContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.deviceListContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.routingTableContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.tracerouteContent.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.systemIcon.setBackgroundResource(R.drawable.diagnostic_step1ing);
        this.uptimeIcon.setBackgroundResource(R.drawable.diagnostic_step2ing);
        this.deviceListIcon.setBackgroundResource(R.drawable.diagnostic_step3ing);
        this.routingTableIcon.setBackgroundResource(R.drawable.diagnostic_step4ing);
        this.tracerouteIcon.setBackgroundResource(R.drawable.diagnostic_step5ing);
        this.doneIcon.setBackgroundResource(R.drawable.diagnostic_stepdone);
        this.scrollView.measure(0, 0);
        this.deviceListContent.measure(0, 0);
        // Link icons are sized to the measured content here; only the trace-route icon gets the
        // extra 100 pixels.
        this.deviceListLinkIcon.setMinimumHeight(this.deviceListContent.getMeasuredHeight());
        this.routingTableContent.measure(0, 0);
        this.routingTableLinkIcon.setMinimumHeight(this.routingTableContent.getMeasuredHeight());
        this.tracerouteContent.measure(0, 0);
        this.tracerouteLinkIcon.setMinimumHeight(this.tracerouteContent.getMeasuredHeight() + 100);
        this.systemLinkIcon.setVisibility(View.VISIBLE);
        this.uptimeLinkIcon.setVisibility(View.VISIBLE);
        this.deviceListLinkIcon.setVisibility(View.VISIBLE);
        this.routingTableLinkIcon.setVisibility(View.VISIBLE);
        this.tracerouteLinkIcon.setVisibility(View.VISIBLE);
        this.doneTitle.setVisibility(View.VISIBLE);
        this.doneIcon.setVisibility(View.VISIBLE);
        this.runButton.setBackgroundResource(R.drawable.button_grey_bg);
        this.runButton.setText(activity.getResources().getString(R.string.button_text_run_again));
        this.runButton.setVisibility(View.VISIBLE);
        this.scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Returns every section to its not-yet-run look, with placeholder texts from resources. It
     * hides the done section and the link icons, disables sharing and deleting, empties the static
     * result fields and scrolls to the top.
     */
    private void resetReport() {
        Log.d(TAG, "reset Report");
        this.systemLayout.setVisibility(View.VISIBLE);
        this.uptimeLayout.setVisibility(View.VISIBLE);
        this.deviceListLayout.setVisibility(View.VISIBLE);
        this.routingTableLayout.setVisibility(View.VISIBLE);
        this.tracerouteLayout.setVisibility(View.VISIBLE);
        this.doneLayout.setVisibility(View.GONE);
        this.startTitle.setVisibility(View.VISIBLE);
        this.runButton.setVisibility(View.VISIBLE);
        this.progressDescription.setVisibility(View.GONE);
        if (this.deleteItem != null) {
            this.deleteItem.setVisible(false);
            this.shareItem.setIcon(R.drawable.transparent);
            this.deleteItem.setEnabled(false);
            this.shareItem.setEnabled(false);
        }

        this.systemTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.uptimeTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.deviceListTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.routingTableTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.tracerouteTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.doneTitle.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        this.systemContent.setText(activity.getResources().getString(R.string.diagnostic_page_system_content));
        this.uptimeContent.setText(activity.getResources().getString(R.string.diagnostic_page_uptime_content));
        this.deviceListContent.setText(activity.getResources().getString(R.string.diagnostic_page_device_list_content));
        this.routingTableContent.setText(activity.getResources().getString(R.string.diagnostic_page_routing_table_content));
        this.tracerouteContent.setText(activity.getResources().getString(R.string.diagnostic_page_traceroute_content));
        this.systemContent.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
        this.uptimeContent.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
        this.deviceListContent.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
        this.routingTableContent.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
        this.tracerouteContent.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
        this.systemIcon.setBackgroundResource(R.drawable.diagnostic_step1);
        this.uptimeIcon.setBackgroundResource(R.drawable.diagnostic_step2);
        this.deviceListIcon.setBackgroundResource(R.drawable.diagnostic_step3);
        this.routingTableIcon.setBackgroundResource(R.drawable.diagnostic_step4);
        this.tracerouteIcon.setBackgroundResource(R.drawable.diagnostic_step5);
        this.doneIcon.setBackgroundResource(R.drawable.diagnostic_stepdone);
        this.scrollView.measure(0, 0);
        this.deviceListContent.measure(0, 0);
        this.deviceListLinkIcon.setMinimumHeight(this.deviceListContent.getMeasuredHeight());
        this.routingTableContent.measure(0, 0);
        this.routingTableLinkIcon.setMinimumHeight(this.routingTableContent.getMeasuredHeight());
        this.tracerouteContent.measure(0, 0);
        this.tracerouteLinkIcon.setMinimumHeight(this.tracerouteContent.getMeasuredHeight());
        this.systemLinkIcon.setVisibility(View.INVISIBLE);
        this.uptimeLinkIcon.setVisibility(View.INVISIBLE);
        this.deviceListLinkIcon.setVisibility(View.INVISIBLE);
        this.routingTableLinkIcon.setVisibility(View.INVISIBLE);
        this.tracerouteLinkIcon.setVisibility(View.INVISIBLE);
        this.doneTitle.setVisibility(View.GONE);
        this.doneIcon.setVisibility(View.GONE);
        // New objects replace the result fields instead of being cleared, so any builder that
        // AppState still refers to keeps the previous report's text.
        systemTimeText = new String();
        uptimeText = new String();
        deviceListText = new StringBuilder();
        routingTableText = new StringBuilder();
        tracerouteText = new StringBuilder();

        // Scrolls to the top after the pending layout, so the emptied sections are seen from the
        // start.
        this.scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        // Leaves AppState.isBusy true and AppState.isMeshMode false. When the run button's handler
        // calls this method, it overwrites both right afterwards.
        AppState.isBusy = true;
        AppState.isMeshMode = false;
    }

    /**
     * Asks for confirmation before clearing the report. The dialog cannot be cancelled by back or
     * an outside tap, only by its two buttons: OK resets the report and cancel only closes the
     * dialog. Any exception while building it is printed and no dialog appears.
     */
    private void showDeleteDialog() {
        try {
            this.dialogBuilder = new AlertDialog.Builder(activity);
            this.dialogBuilder.setCancelable(false);
            View alertDialogLayout = activity.getLayoutInflater().inflate(R.layout.alertdialog_diagnostic_delete, null);
            TextView description = (TextView) alertDialogLayout.findViewById(R.id.description);
            TextView btnOK = (TextView) alertDialogLayout.findViewById(R.id.ok);
            TextView btncancel = (TextView) alertDialogLayout.findViewById(R.id.cancel);
            btnOK.setOnClickListener(new View.OnClickListener() {

                private static JoinPoint.StaticPart staticPart;

                static {
                    ajc$preClinit();
                }

                private static void ajc$preClinit() {
                    Factory factory = new Factory("DiagnosticFragment.java", MethodHandles.lookup().lookupClass());
                    staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DiagnosticFragment$8", "android.view.View", "v", "", "void"), 1013);
                }

                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);

                    dialog.dismiss();
                    // resetReport sets isBusy to true again, so the result is the same either way.
                    AppState.isBusy = true;
                    DiagnosticFragment.this.resetReport();
                }
            });

            btncancel.setOnClickListener(new View.OnClickListener() {

                private static JoinPoint.StaticPart staticPart;

                static {
                    ajc$preClinit();
                }

                private static void ajc$preClinit() {
                    Factory factory = new Factory("DiagnosticFragment.java", MethodHandles.lookup().lookupClass());
                    staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DiagnosticFragment$9", "android.view.View", "v", "", "void"), 1022);
                }

                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);

                    dialog.dismiss();
                }
            });
            this.dialogBuilder.setView(alertDialogLayout);
            this.dialog = this.dialogBuilder.create();
            this.dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shown when no account name matched the email pattern. As with the delete dialog, its OK
     * button also clears the report, and any exception while building it is printed.
     */
    private void showEmailDialog() {
        try {
            this.dialogBuilder = new AlertDialog.Builder(activity);
            this.dialogBuilder.setCancelable(false);
            View alertDialogLayout = activity.getLayoutInflater().inflate(R.layout.alertdialog_diagnostic_email, null);
            TextView description = (TextView) alertDialogLayout.findViewById(R.id.description);
            TextView btnOK = (TextView) alertDialogLayout.findViewById(R.id.ok);
            btnOK.setOnClickListener(new View.OnClickListener() {

                private static JoinPoint.StaticPart staticPart;

                static {
                    ajc$preClinit();
                }

                private static void ajc$preClinit() {
                    Factory factory = new Factory("DiagnosticFragment.java", MethodHandles.lookup().lookupClass());
                    staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.DiagnosticFragment$10", "android.view.View", "v", "", "void"), 1045);
                }

                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);

                    dialog.dismiss();
                    AppState.isBusy = true;
                    DiagnosticFragment.this.resetReport();
                }
            });
            this.dialogBuilder.setView(alertDialogLayout);
            this.dialog = this.dialogBuilder.create();
            this.dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels any running animation on the view first, so a new fade never competes with an
     * earlier one. With fade true, the view becomes visible and animates its alpha to 1, and alpha
     * is set to 1 again when the animation ends.
     */
    private void fadeView(final View view, boolean fade) {
        view.animate().cancel();

        if (fade) {
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setAlpha(1.0f);
                }
            });
        } else {
            view.animate()
                    .alpha(0.0f)
                    .translationY(0.0f)
                    .alpha(0.0f)
                    .setDuration(1000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setAlpha(1.0f);
                            view.setVisibility(View.GONE);
                        }
                    });
        }
    }
}
