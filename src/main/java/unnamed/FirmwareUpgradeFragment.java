/*
 * Lists the gateway and layer-2 devices that have newer firmware, runs an upgrade on one chosen
 * row, and fetches that row's release-note PDF over FTP. onAttach picks the device manager,
 * onCreateView starts DeviceListTask, and the task fills the shared upgradeItems list that
 * FirmwareAdapter renders. A click on a row's upgrade button leads to a confirm dialog, then
 * StartUpgradeTask, then UpgradeStatusTask, all chained through handler messages. A click on the
 * row or its note leads to the storage-permission check, then ReleaseNoteTask. selectedIndex names
 * the row every task works on, and AppState.isFirstRun serves as a busy flag that blocks clicks.
 * Finished upgrades are appended to reportItems and written to a SQLite "firmware" table.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.android.jni.model.L2FWEndDeviceProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import android.support.v4.content.ContextCompat;
import org.apache.commons.net.ftp.FTPClient;

public class FirmwareUpgradeFragment extends Fragment
{
    /**
     * Static signature descriptions built once in initStaticInfo; each lifecycle method wraps its
     * own one in a JoinPoint and passes it to AspectTracer for logging.
     */
    private static JoinPoint.StaticPart onResumeStaticInfo = null;
    private static JoinPoint.StaticPart onBackPressedStaticInfo = null;
    private static JoinPoint.StaticPart onPauseStaticInfo = null;
    private static final String TAG = FirmwareUpgradeFragment.class.getSimpleName();

    static {
        initStaticInfo();
    }

    /**
     * Holder of the row inflated most recently by getView. UpgradeStatusTask keeps its own holder
     * instead of reading this one.
     */
    private ItemViewHolder itemHolder;
    private FirmwareAdapter adapter;
    /**
     * The host activity, cast in onAttach; it handles fragment navigation and shows the history
     * list.
     */
    private DeviceProfileListener navigator;
    private ProgressBar progressBar;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private ListView listView;
    private Toolbar toolbar;
    /**
     * Chosen in onAttach from one of two activities' static getters; may be null, which
     * DeviceListTask reports as failure.
     */
    private ControllerRegistry deviceManager;
    private Activity activity;
    private View rootView;
    /**
     * Row position shared by every task, dialog and history helper. It is set from the clicked
     * view's tag before an upgrade or a release-note fetch and is then used as an index into both
     * upgradeItems and itemHolders.
     */
    private int selectedIndex = 0;
    private int spareIndex = 0;
    private int deviceCount;
    private CountDownTimer countDownTimer;
    /**
     * Local copy of the release note, set by downloadReleaseNote on the worker thread and set
     * again in ReleaseNoteTask.onPostExecute before the viewer is launched.
     */
    File releaseNoteFile;
    private Cursor cursor;
    private MenuItem upgradeMenuItem;
    /**
     * Remote path built in ReleaseNoteTask.onPreExecute; downloadReleaseNote reads it, so it must
     * be set before doInBackground runs.
     */
    private StringBuilder downloadPath;
    private DrawerLayout drawerLayout;
    private final String releaseNoteFileName = "release_note.pdf";
    /**
     * FTP connection settings copied into locals by downloadReleaseNote.
     */
    String ftpHost = "ftp.vendor.example";
    int ftpPort = 21;
    String ftpUser = "anonymous";
    String ftpPassword = "";
    /**
     * View holders indexed by list position, so index i holds the views of upgradeItems row i once
     * getView has drawn that row. The tasks enable, disable and restyle rows through this list.
     */
    private ArrayList<ItemViewHolder> itemHolders = new ArrayList<ItemViewHolder>();
    /**
     * History rows shown by the menu action; addReportItem appends to it, and readHistoryIntoList
     * replaces its contents with the database rows.
     */
    private List<SpeedTestRecord> reportItems =  new ArrayList<SpeedTestRecord>();
    /**
     * End devices from the server manager. It is replaced, not refilled, in DeviceListTask and is
     * used for row naming and for counting affected devices.
     */
    private ArrayList<EndDeviceProfile> endDevices =  new ArrayList<EndDeviceProfile>();
    /**
     * One entry per upgradable device. getBandwidthUl holds a type code (10 gateway, 6 repeater, 3
     * and 5 other L2 rows), getServer holds the MAC, getDate the name, getTime the version and
     * getPhase the release date. The adapter keeps this same list object as its items.
     */
    private ArrayList<SpeedTestRecord> upgradeItems =  new ArrayList<SpeedTestRecord>();
    /**
     * Created in onCreate; opened for both reads and writes by the history helpers.
     */
    private FirmwareDatabaseHelper dbHelper = null;
    /**
     * Built on the fragment's creating thread, so handleMessage runs there; each message code
     * starts one step of the flow, which lets click handlers and task callbacks start the next
     * task from that thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            // Codes: 0 starts an upgrade, 1 starts polling, 2 reloads the list, 3 fetches the
            // release note, 4 leaves for flow selection.
            switch (msg.what) {
                case 0:
                    // Start upgrade
                    new StartUpgradeTask().execute();
                    break;
                case 1:
                    // Poll upgrade & Make progress update
                    new UpgradeStatusTask().execute();
                    break;
                case 2:
                    // List device
                    new DeviceListTask().execute();
                    break;
                case 3:
                    // Download and open the release note
                    new ReleaseNoteTask().execute();
                    break;
                case 4:
                    navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the three signature descriptions the lifecycle methods hand to AspectTracer; it runs
     * once from the static block, before any instance exists.
     */
    private static void initStaticInfo()
    {
        Factory factory = new Factory("FirmwareUpgradeFragment.java", FirmwareUpgradeFragment.class);
        onResumeStaticInfo = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.FirmwareUpgradeFragment", "", "", "", "void"), 181);
        onBackPressedStaticInfo = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.FirmwareUpgradeFragment", "", "", "", "void"), 222);
        onPauseStaticInfo = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.fragment.FirmwareUpgradeFragment", "", "", "", "void"), 227);
    }

    /**
     * Runs before onCreate, so activity and deviceManager are set when initDatabase and the tasks
     * use them.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
        navigator = (DeviceProfileListener) activity;
        // Only the configured branch sets drawerLayout; the drawer listener in setupToolbar is
        // installed only on that same branch, so it never meets a null drawer.
        if (AppState.isConfigured) {
            toolbar = PhoneMainActivity.getToolbar();
            deviceManager = PhoneMainActivity.getDataManager();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            toolbar = MainActivity.getToolbar();
            deviceManager = MainActivity.getGatewayManager();
        }
    }

    /**
     * Sets up the toolbar and list, then starts the first DeviceListTask at once; the tasks later
     * read listView and progressBar, so both are looked up before that start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
        setupToolbar();
        listView = (ListView) rootView.findViewById(R.id.firmware_upgrade_list);
        progressBar = (ProgressBar) rootView.findViewById(R.id.firmware_upgrade_loading_progressbar);
        // Single choice mode lets the list mark one row at a time, matching the single
        // selectedIndex used by the tasks.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        AppState.isGuestEnabled = true;
        new DeviceListTask().execute();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Needs the activity stored by onAttach, since the helper is built with it as context.
        initDatabase();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_firmware_upgrade, menu);
        // The first menu entry opens the firmware history; it starts disabled and is enabled when
        // DeviceListTask finishes or its 60-second timer runs out.
        upgradeMenuItem = menu.getItem(0);
        upgradeMenuItem.setEnabled(false);
    }

    @Override
    public void onResume()
    {
        JoinPoint tracePoint = Factory.makeJP(onResumeStaticInfo, this, this);
        AspectTracer.getInstance().logCall(tracePoint);
        super.onResume();
    }

    /**
     * Stops the DeviceListTask watchdog timer so its onFinish cannot touch views after the
     * fragment leaves the screen. The timer is created only in DeviceListTask.onPreExecute.
     */
    @Override
    public void onPause()
    {
        JoinPoint tracePoint = Factory.makeJP(onPauseStaticInfo, this, this);
        AspectTracer.getInstance().logCall(tracePoint);
        super.onPause();
        countDownTimer.cancel();
    }

    /**
     * Handles the answer to the request made in requestStoragePermission with request code 2. On a
     * grant it posts message 3, the same message the already-granted path posts, so both paths end
     * in ReleaseNoteTask.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    Log.d(TAG, "Storage permission granted!");
                    Message message = new Message();
                    message.what = 3;
                    handler.sendMessage(message);
                } else {
                    Log.d(TAG, "Storage permission denied!");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Logs through the onBackPressed signature, then sends the user to the home network screen.
     */
    public void returnToHomeNetwork()
    {
        JoinPoint tracePoint = Factory.makeJP(onBackPressedStaticInfo, this, this);
        AspectTracer.getInstance().logCall(tracePoint);
        navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }

    /**
     * Collects the rows to show: an optional gateway row, then one row per L2 device. Returns
     * false when the manager or the L2 list is missing, and the fragment then leaves the screen.
     */
    class DeviceListTask extends AsyncTask<String, String, Boolean>
    {
        /**
         * Stays null when the gateway reports no new firmware or an update is already running.
         */
        SpeedTestRecord gatewayItem;
        ArrayList<L2FWEndDeviceProfile> l2Devices = new ArrayList<L2FWEndDeviceProfile>();

        /**
         * Marks the fragment busy, clears the old rows and starts a 60-second watchdog timer. If
         * the list fetch takes longer, the timer releases the spinner, the menu and the busy flag.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While this flag is true, upgrade clicks show the busy dialog and note clicks are
            // ignored.
            AppState.isFirstRun = true;
            // Clearing this list also empties the current adapter's data, because the adapter
            // holds the same list object.
            upgradeItems.clear();
            endDevices.clear();
            l2Devices.clear();
            progressBar.setVisibility(View.VISIBLE);
            // Counts down 60000 ms in 1000 ms steps; onTick only logs, and onPostExecute cancels
            // the timer on a normal finish.
            countDownTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "newer gateway count down = " + millisUntilFinished / 1000);
                    Log.d(TAG, "newer gateway error code = " + AppState.isUpdating);
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "count down time out");
                    progressBar.setVisibility(View.GONE);
                    if (upgradeMenuItem != null) {
                        upgradeMenuItem.setEnabled(true);
                    }
                    AppState.isFirstRun = false;
                }
            }.start();
        }

        /**
         * Runs on a worker thread and only reads the device manager and fills lists. All view work
         * waits for onPostExecute.
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            Boolean isSuccess = false;
            Log.d(TAG, "newer gateway error code = " + AppState.isUpdating);
            if (deviceManager != null) {
                Log.d(TAG, "newer gateway firmware = " + deviceManager.getDeviceManager().isNewFirmwareAvailable());
                // The availability flag is a string compared case-insensitively, so "TRUE" or
                // "True" also count. The gateway row is skipped while AppState.isUpdating is set.
                if (deviceManager.getDeviceManager().isNewFirmwareAvailable().equalsIgnoreCase("true") && !AppState.isUpdating) {
                    gatewayItem = new SpeedTestRecord();
                    gatewayItem.setDate(AppState.lastMessage);
                    gatewayItem.setServer("");
                    gatewayItem.setPhase(deviceManager.getDeviceManager().getNewFirmwareReleaseDate());
                    gatewayItem.setTime(deviceManager.getDeviceManager().getNewFirmwareVersion());
                    // Type code 3 shows the access-point icon and code 10 the router icon. With
                    // code 3 the later tasks treat this gateway row through their L2 branches.
                    if (1 == AppState.selectedIndex) {
                        gatewayItem.setBandwidthUl(3);
                    } else {
                        gatewayItem.setBandwidthUl(10);
                    }
                    gatewayItem.setFeatureList("");
                    Log.d(TAG, "gateway firmware update status = " + deviceManager.getDeviceManager().getNewFirmwareUpdateStatus());
                    upgradeItems.add(gatewayItem);
                }
                // Fetched even when the gateway row is skipped; the L2 loop below and
                // countAffectedDevices both read this list.
                endDevices = deviceManager.getServerManager().getEndDevices();
                l2Devices =  deviceManager.getServerManager().getL2DeviceList2();
                // A null L2 list makes the task fail even when a gateway row was added, so that
                // row is never shown.
                if (l2Devices != null) {
                    Log.d(TAG, "l2 device fw upgrade item size = " + l2Devices.size());
                    SpeedTestRecord l2Device;
                    for (int idx = 0; idx < l2Devices.size(); idx++) {
                        l2Device = new SpeedTestRecord();
                        l2Device.setDate(l2Devices.get(idx).getModelName());
                        l2Device.setServer(l2Devices.get(idx).getMAC());
                        l2Device.setTime(l2Devices.get(idx).getNewFWVersion());
                        l2Device.setPhase(l2Devices.get(idx).getNewFWReleaseDate());
                        l2Device.setBandwidthUl(6);
                        // The L2 upgrade state goes into the download-bandwidth field; no code in
                        // this class reads it back.
                        l2Device.setBandwidthDl(l2Devices.get(idx).getFWUpgradeState());
                        l2Device.setFeatureList("");
                        // The row is renamed from a matching end device: its default name, or its
                        // user-defined name when that is empty. If several end devices
                        // match, the last one wins.
                        for (int idx2 = 0; idx2 < endDevices.size(); idx2++) {
                            if (l2Devices.get(idx).getMAC().equalsIgnoreCase(endDevices.get(idx2).getMAC())) {
                                Log.d(TAG, "upgraded l2 device host type = " + endDevices.get(idx2).getHostType());
                                Log.d(TAG, "upgraded l2 device user define name = " + endDevices.get(idx2).getUserDefineName());
                                Log.d(TAG, "upgraded l2 device default name = " + endDevices.get(idx2).getName());
                                l2Device.setDate(endDevices.get(idx2).getName());
                                if (l2Device.getDate().length() == 0) {
                                    l2Device.setDate(endDevices.get(idx2).getUserDefineName());
                                }
                            }
                        }
                        Log.d(TAG, "l2 device fw upgrade status GetDeviceFirmwareInfo = " + l2Devices.get(idx).getFWUpgradeState() + l2Devices.get(idx).getModelName());
                        upgradeItems.add(l2Device);
                    }
                    // Success needs only a non-null L2 list, so an empty list still shows the
                    // screen, holding just the gateway row if there is one.
                    isSuccess = true;
                }
            }
            return isSuccess;
        }

        /**
         * Cancels the watchdog so its onFinish cannot run after this, and restores the menu and
         * the busy flag.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(View.GONE);
            countDownTimer.cancel();
            if (upgradeMenuItem != null) {
                upgradeMenuItem.setEnabled(true);
            }
            // On failure the fragment moves to flow selection and no adapter is set.
            if (result) {
                adapter = new FirmwareAdapter(activity, upgradeItems);
                listView.setAdapter(adapter);
            } else {
                navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
            }
            AppState.isFirstRun = false;
        }
    }

    /**
     * Shows each upgradeItems row with an icon picked by its type code, and wires the row, note
     * and button clicks to the listeners that set selectedIndex.
     */
    public class FirmwareAdapter extends BaseAdapter
    {
        private Context context;
        /**
         * One icon per row, built once in the constructor; getView reads it by position, so rows
         * added to the list later would be out of range here.
         */
        private ArrayList<Integer> iconIds = new ArrayList<>();
        private ArrayList<Integer> statusIconIds = new ArrayList<>();
        private ArrayList<SpeedTestRecord> items = new ArrayList<>();

        public FirmwareAdapter(Context context, ArrayList<SpeedTestRecord> objects)
        {
            this.context = context;
            // Keeps a reference to the caller's list, not a copy, so changes to upgradeItems show
            // up in getCount and getItem.
            items = objects;
            int idx;
            iconIds.clear();
            for (idx = 0; idx < items.size(); idx++) {
                // Maps type codes 1 to 10 to device icons; any other code falls back to the
                // access-point icon, the same as code 3.
                switch (items.get(idx).getBandwidthUl()) {
                    case 1:
                        iconIds.add(R.drawable.home_device_pc);
                        break;
                    case 2:
                        iconIds.add(R.drawable.home_device_nb);
                        break;
                    case 3:
                        iconIds.add(R.drawable.home_device_ap);
                        break;
                    case 4:
                        iconIds.add(R.drawable.home_device_nas);
                        break;
                    case 5:
                        iconIds.add(R.drawable.home_device_pla);
                        break;
                    case 6:
                        iconIds.add(R.drawable.home_device_repeater);
                        break;
                    case 7:
                        iconIds.add(R.drawable.home_device_smartphone);
                        break;
                    case 8:
                        iconIds.add(R.drawable.home_device_others);
                        break;
                    case 9:
                        iconIds.add(R.drawable.home_device_pad);
                        break;
                    case 10:
                        iconIds.add(R.drawable.home_device_router);
                        break;
                    default:
                        iconIds.add(R.drawable.home_device_ap);
                        break;
                }
                statusIconIds.add(R.drawable.start);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh row on every call and ignores convertView, so each row always gets a
         * new holder. Tags carry the position so the click listeners can recover the row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view and holder are inflated on every call without using convertView, and
            // each holder is stored at its row position in itemHolders.
            view = inflater.inflate(R.layout.adapter_firmware_upgrade_item, null);
            itemHolder = new ItemViewHolder(view);
            // The whole row opens the release note, just as the note text does; only the button
            // starts an upgrade.
            itemHolder.itemLayout.setOnClickListener(new ReleaseNoteClickListener());
            itemHolder.itemLayout.setTag(position);
            // set icons
            itemHolder.itemImage.setImageResource(iconIds.get(position));
            itemHolder.modelText.setText(items.get(position).getDate());
            itemHolder.versionText.setText(activity.getResources().getString(R.string.firmware_upgrade_item_version) + " " + items.get(position).getTime());
            itemHolder.releaseDateText.setText(activity.getResources().getString(R.string.firmware_upgrade_item_release_date) + " " + items.get(position).getPhase());
            itemHolder.noteText.setMovementMethod(LinkMovementMethod.getInstance());
            itemHolder.noteText.setClickable(true);
            itemHolder.noteText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            itemHolder.noteText.setTag(position);
            itemHolder.noteText.setOnClickListener(new ReleaseNoteClickListener());
            itemHolder.percentageText.setText("");
            itemHolder.upgradeButton.setTag(position);
            itemHolder.circleProgress.setTag(position);
            itemHolder.upgradeButton.setOnClickListener(new UpgradeClickListener());
            itemHolder.position = position;
            view.setTag(position);
            // Replaces the holder at this position when the row is drawn again and appends it on
            // the first draw. This keeps itemHolders indexed by position as long as rows are first
            // drawn in order.
            if (position < itemHolders.size()) {
                itemHolders.set(position, itemHolder);
            } else {
                itemHolders.add(itemHolder);
            }
            return view;
        }
    }

    /**
     * View lookups for one list row, plus the row position; the upgrade tasks change these views
     * to show progress, pause and finish states.
     */
    public class ItemViewHolder
    {
        int position;
        LinearLayout itemLayout;
        TextView modelText;
        TextView versionText;
        TextView releaseDateText;
        TextView noteText;
        TextView percentageText;
        ImageView itemImage;
        ImageView itemImageBg;
        ImageView pauseImage;
        Button upgradeButton;
        CircleProgressView circleProgress;
        RelativeLayout pauseLayout;
        RelativeLayout circleLayout;
        RelativeLayout percentageLayout;

        public ItemViewHolder(View v)
        {
            itemLayout = (LinearLayout) v.findViewById(R.id.firmware_upgrade_item_layout);
            modelText = (TextView) v.findViewById(R.id.firmware_upgrade_item_model);
            versionText = (TextView) v.findViewById(R.id.firmware_upgrade_item_version);
            releaseDateText = (TextView) v.findViewById(R.id.firmware_upgrade_item_release_date);
            noteText = (TextView) v.findViewById(R.id.firmware_upgrade_item_note);
            percentageText = (TextView) v.findViewById(R.id.firmware_upgrade_item_percentage);
            itemImage = (ImageView) v.findViewById(R.id.firmware_upgrade_item_image);
            itemImageBg = (ImageView) v.findViewById(R.id.firmware_upgrade_item_image_bg);
            pauseImage = (ImageView) v.findViewById(R.id.firmware_upgrade_pause_image);
            upgradeButton = (Button) v.findViewById(R.id.firmware_upgrade_item_upgrade);
            // Clears the button's text transformation so its label shows exactly as set.
            upgradeButton.setTransformationMethod(null);
            circleProgress = (CircleProgressView) v.findViewById(R.id.firmware_upgrade_item_circleView);
            pauseLayout = (RelativeLayout) v.findViewById(R.id.firmware_upgrade_pause_image_relative_layout);
            circleLayout = (RelativeLayout) v.findViewById(R.id.firmware_upgrade_item_circleView_relative_layout);
            percentageLayout = (RelativeLayout) v.findViewById(R.id.firmware_upgrade_item_percentage_relative_layout);
        }
    }

    /**
     * Sends the upgrade command for the selected row, then posts message 1 so polling starts
     * whatever the command returned.
     */
    class StartUpgradeTask extends AsyncTask<String, String, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            // Clears the in-progress flag, which UpgradeStatusTask.onProgressUpdate treats as an
            // order to stop polling at once.
            AppState.isUpdating = false;
            if (upgradeMenuItem != null) {
                upgradeMenuItem.setEnabled(false);
            }
            // Disables every row's layout so release-note clicks stop;
            // UpgradeStatusTask.onPostExecute enables them again.
            for (int idx = 0; idx < itemHolders.size(); idx++) {
                itemHolders.get(idx).itemLayout.setEnabled(false);
            }
            progressBar.setVisibility(View.VISIBLE);
            Log.d(TAG, "upgrade mac = " + upgradeItems.get(selectedIndex).getServer());
        }

        /**
         * Code 10 upgrades the gateway; the L2 codes turn on the L2 firmware setting for the row's
         * MAC. Any other code sends nothing, yet polling still starts.
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            if(upgradeItems.get(selectedIndex).getBandwidthUl() == 10) {
                deviceManager.getDeviceManager().upgradeGatewayFirmware();
                Log.d(TAG, "set gateway device firmware upgrade");
            } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 6
                    | upgradeItems.get(selectedIndex).getBandwidthUl() == 5
                    || upgradeItems.get(selectedIndex).getBandwidthUl() == 3) {
                Log.d(TAG, "set l2 device firmware upgrade");
                deviceManager.getDeviceManager().setL2FirmwareConfig(upgradeItems.get(selectedIndex).getServer(), true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            AppState.isFirstRun = false;
            if (upgradeMenuItem != null) {
                upgradeMenuItem.setEnabled(true);
            }
            // Posted through the handler so UpgradeStatusTask is created and run from the
            // handler's thread.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    /**
     * Polls upgrade status about once a second and drives the selected row's ring and percentage
     * from a tick counter. The worker loop and onProgressUpdate share the status field: the loop
     * runs until onProgressUpdate sets it to -1, and sets it to 99 to stop asking the device.
     */
    class UpgradeStatusTask extends AsyncTask<String, Integer, Boolean>
    {
        /**
         * Holder of the selected row, read from itemHolders by selectedIndex, so the row must have
         * been drawn before polling starts.
         */
        ItemViewHolder itemHolder;
        /**
         * Loop control shared by both threads: -1 ends the loop, 99 makes each pass publish 99
         * without asking the device, and any other value keeps polling the device.
         */
        private int status;
        private int progress;
        private int deviceStatus;
        private int finished;
        /**
         * Counts onProgressUpdate calls and is the only source of the shown percentage and of the
         * time-outs at 150, 200 and 300 ticks.
         */
        private int tickCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
            if (upgradeMenuItem != null) {
                upgradeMenuItem.setEnabled(false);
            }
            // Turns the selected row into its progress look: cover image, ring from 0 to 100,
            // percentage text in front.
            itemHolder = itemHolders.get(selectedIndex);
            itemHolder.itemImageBg.setImageResource(R.drawable.firmware_device_cover);
            itemHolder.pauseImage.setVisibility(View.GONE);
            itemHolder.upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            // setup Visibility
            itemHolder.circleProgress.setMaxValue(100);
            itemHolder.circleProgress.setValue(0);
            itemHolder.circleProgress.setVisibility(View.VISIBLE);
            itemHolder.circleProgress.setTextColor(activity.getResources().getColor(R.color.tran));
            itemHolder.percentageText.setVisibility(View.VISIBLE);
            itemHolder.percentageLayout.bringToFront();
            // Greys out and locks every upgrade button, the selected one included, until
            // onPostExecute.
            for (int idx = 0; idx < itemHolders.size(); idx++) {
                itemHolders.get(idx).upgradeButton.setClickable(false);
                itemHolders.get(idx).upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            }
        }

        /**
         * Gets a first status before looping. L2 rows wait 15 seconds first, so the device can
         * take the command. If that first status is -1, the loop never runs and onPostExecute
         * shows the resume state.
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            if (upgradeItems.get(selectedIndex).getBandwidthUl() == 10) {
                Log.d(TAG, "gateway fw upgrade status = " + deviceManager.getDeviceManager().getNewFirmwareUpdateStatus());
                status = deviceManager.getDeviceManager().getNewFirmwareUpdateStatus();
            } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 6
                    || upgradeItems.get(selectedIndex).getBandwidthUl() == 5
                    || upgradeItems.get(selectedIndex).getBandwidthUl() == 3) {
                // Interruptions are only logged, so the wait may end early.
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                status = deviceManager.getDeviceManager().getL2FwUpgradingStatus(upgradeItems.get(selectedIndex).getServer());
                Log.d(TAG, "l2 device fw upgrade status = " + status);
            }
            // Each pass publishes one value and then sleeps one second. The loop stops only when
            // onProgressUpdate on the UI thread writes -1 into status.
            while (status != -1)
            {
                // After onProgressUpdate has set status to 99, the device is no longer asked and
                // 99 is published on each pass until the tick limit ends the run.
                if (status == 99) {
                    progress = 99;
                } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 10) {
                    progress = deviceManager.getDeviceManager().getNewFirmwareUpdateStatus();
                    Log.d(TAG, "get gateway fw upgrade status = " + progress);
                } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 6
                        || upgradeItems.get(selectedIndex).getBandwidthUl() == 5
                        || upgradeItems.get(selectedIndex).getBandwidthUl() == 3) {
                    progress = deviceManager.getDeviceManager().getL2FwUpgradingStatus(upgradeItems.get(selectedIndex).getServer());
                }
                publishProgress(progress);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Reads the published status, then moves the tick-based percentage on and checks the tick
         * limit. The status value changes the button text and decides failure, while completion
         * comes from the tick count or the L2 file check.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            itemHolder.circleLayout.bringToFront();
            // An update running elsewhere stops polling without marking success, so onPostExecute
            // shows the resume state.
            if (AppState.isUpdating) {
                finished = 0;
                status = -1;
            } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 10) {
                // Gateway states 1 to 5 all show the upgrading label. State 4 also switches the
                // loop to 99, and state 0 fails the run at once.
                if (progress[0] == 1) {
                    Log.d(TAG, "fw status = success");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
                } else if (progress[0] == 2) {
                    Log.d(TAG, "fw status = download fw");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
                } else if (progress[0] == 3) {
                    Log.d(TAG, "fw status = finish download fw");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
                } else if (progress[0] == 4) {
                    Log.d(TAG, "fw status = run fw upgrade");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
                    status = 99;
                } else if (progress[0] == 5) {
                    Log.d(TAG, "fw status = finish fw upgrade");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
                } else if (progress[0] == 0) {
                    Log.d(TAG, "fw status = failed");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_failed));
                    status = -1;
                    finished = 0;
                } else if (progress[0] == 99) {
                    Log.d(TAG, "fw status continue count down");
                }
            } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 6
                    || upgradeItems.get(selectedIndex).getBandwidthUl() == 5
                    || upgradeItems.get(selectedIndex).getBandwidthUl() == 3) {
                // For L2 rows state 1 only records deviceStatus; states 3 and 4 also switch the
                // loop to 99 so the device is not asked while it reboots.
                if (progress[0] == 1) {
                    Log.d(TAG, "fw status = success");
                    deviceStatus = 1;
                } else if (progress[0] == 2) {
                    Log.d(TAG, "fw status = download fw");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
                    deviceStatus = 2;
                } else if (progress[0] == 3) {
                    Log.d(TAG, "fw status = finish download fw");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
                    status = 99;
                    deviceStatus = 3;
                } else if (progress[0] == 4) {
                    Log.d(TAG, "fw status = run fw upgrade");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
                    status = 99;
                    deviceStatus = 4;
                } else if (progress[0] == 5) {
                    Log.d(TAG, "fw status = finish fw upgrade");
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
                    deviceStatus = 5;
                } else if (progress[0] == 0) {
                    // A 0 status is taken as failure only when the file check also returns 0. Any
                    // other check result is treated as a reboot and polling continues.
                    Log.d(TAG, "Check L2 Device Firmware Upgrade Status via File = " + deviceManager.getDeviceManager().checkL2DevFwUpgradeSuccess(upgradeItems.get(selectedIndex).getServer()));
                    Log.d(TAG, "fw status = failed");
                    if (deviceManager.getDeviceManager().checkL2DevFwUpgradeSuccess(upgradeItems.get(selectedIndex).getServer()) == 0) {
                        itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_failed));
                        status = -1;
                        deviceStatus = 0;
                        finished = 0;
                    } else {
                        deviceStatus = 4;
                        Log.d(TAG, "fw status = rebooting");
                    }
                } else if (progress[0] == 99) {
                    deviceStatus = 4;
                    Log.d(TAG, "fw status = rebooting");
                }
            }
            // Percent is 100*ticks divided as a float by the tick limit, then cut toward zero. For
            // the gateway, 150 ticks give 50 and 299 ticks give 99; 100 appears only on the
            // finishing tick.
            tickCount += 1;
            int percent = 0;
            if (upgradeItems.get(selectedIndex).getBandwidthUl() == 10) {
                percent = (int) (100*tickCount/300f);
            } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 6
                    || upgradeItems.get(selectedIndex).getBandwidthUl() == 5
                    || upgradeItems.get(selectedIndex).getBandwidthUl() == 3) {
                // One model name gets a shorter 150-tick window; other L2 rows get 200 ticks.
                if (upgradeItems.get(selectedIndex).getDate().equals("WRE6505")) {
                    percent = (int) (100*tickCount/150f);
                } else {
                    percent = (int) (100*tickCount/200f);
                }
            }
            itemHolder.percentageText.setText(String.valueOf(percent) + "%");
            itemHolder.circleProgress.setValueAnimated(percent);
            // Reaching the tick limit ends the run. Gateway and the short-window model are marked
            // finished without further checks; the 90-tick branches only log.
            if (upgradeItems.get(selectedIndex).getBandwidthUl() == 10) {
                if (tickCount == 300) {
                    itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_finished));
                    status = -1;
                    finished = 1;
                } else if (tickCount == 90) {
                }
            } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 6
                    || upgradeItems.get(selectedIndex).getBandwidthUl() == 5
                    || upgradeItems.get(selectedIndex).getBandwidthUl() == 3) {
                if (upgradeItems.get(selectedIndex).getDate().equals("WRE6505")) {
                    if (tickCount == 150) {
                        itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_finished));
                        status = -1;
                        finished = 1;
                    } else if (tickCount == 90) {
                        Log.d(TAG, "90 second status = " + deviceStatus);
                    }
                } else {
                    // Other L2 rows ask the device file check at 200 ticks: a 0 result marks
                    // failure, and any other result marks the upgrade finished.
                    if (tickCount == 200) {
                        Log.d(TAG, "Check L2 Device Firmware Upgrade Status via File = " + deviceManager.getDeviceManager().checkL2DevFwUpgradeSuccess(upgradeItems.get(selectedIndex).getServer()));
                        Log.d(TAG, "fw status = failed");
                        if (deviceManager.getDeviceManager().checkL2DevFwUpgradeSuccess(upgradeItems.get(selectedIndex).getServer()) == 0) {
                            itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_failed));
                            status = -1;
                            deviceStatus = 0;
                            finished = 0;
                        } else {
                            itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_finished));
                            status = -1;
                            finished = 1;
                        }
                    } else if (tickCount == 90) {
                        Log.d(TAG, "90 second status = " + deviceStatus);
                    }
                }
            }
        }

        /**
         * finished is 1 only when the tick limit was reached with success. Otherwise the row shows
         * a pause image and a resume label so the user can click again.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d(TAG, "GetFirmwareUpgradeStatus onPostExecute");
            AppState.isFirstRun = false;
            if (upgradeMenuItem != null) {
                upgradeMenuItem.setEnabled(true);
            }
            // A success is written both to the in-memory report list and to the database table.
            // The L2 branch covers codes 6, 5 and 3, so rows of any other code record nothing.
            if (finished == 1) {
                if (upgradeItems.get(selectedIndex).getBandwidthUl() == 10) {
                    addReportItem();
                    insertFirmwareHistory();
                } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 6
                        || upgradeItems.get(selectedIndex).getBandwidthUl() == 5
                        || upgradeItems.get(selectedIndex).getBandwidthUl() == 3) {
                    addReportItem();
                    insertFirmwareHistory();
                }
                for (int idx = 0; idx < itemHolders.size(); idx++) {
                    ItemViewHolder holder = itemHolders.get(idx);
                    holder.upgradeButton.setClickable(true);
                    holder.itemLayout.setEnabled(true);
                    holder.upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                }
                // After the loop re-enables every row, the upgraded row's button is locked and
                // greyed again so it cannot be upgraded a second time.
                itemHolder.upgradeButton.setClickable(false);
                itemHolder.upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            } else {
                for (int idx = 0; idx < itemHolders.size(); idx++) {
                    ItemViewHolder holder = itemHolders.get(idx);
                    holder.upgradeButton.setClickable(true);
                    holder.itemLayout.setEnabled(true);
                    holder.upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
                }
                // Hides the progress ring and shows the pause layout in front; the button label
                // changes to resume and the button stays clickable.
                itemHolder.percentageText.setVisibility(View.GONE);
                itemHolder.circleProgress.setVisibility(View.GONE);
                itemHolder.pauseImage.setVisibility(View.VISIBLE);
                itemHolder.pauseLayout.bringToFront();
                itemHolder.upgradeButton.setText(activity.getResources().getString(R.string.button_text_resume));
            }
        }
    }

    /**
     * Fetches the selected row's release-note PDF over FTP into external storage and opens it in a
     * PDF viewer. A viewer is launched only when the download succeeded.
     */
    class ReleaseNoteTask extends AsyncTask<String, String, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            if (upgradeMenuItem != null) {
                upgradeMenuItem.setEnabled(false);
            }
            String model;
            String version;
            // Remote path is /model/firmware/model_version_release_note.pdf. For model "M1" and
            // version "2.0" it becomes /M1/firmware/M1_2.0_release_note.pdf.
            downloadPath = new StringBuilder();
            model = upgradeItems.get(selectedIndex).getDate();
            version = upgradeItems.get(selectedIndex).getTime();
            downloadPath.append("/").append(model).append("/").append("firmware").append("/").append(model).append("_").append(version).append("_").append(releaseNoteFileName);
            Log.d(TAG, "download path = " + downloadPath.toString() + "-->" + downloadPath.toString().length());
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            return downloadReleaseNote();
        }

        /**
         * The spinner is hidden in every case, but the viewer opens only on a true result. A
         * failed download gives no message beyond the log.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // The spinner is hidden and the menu item enabled whatever the result.
            if (upgradeMenuItem != null) {
                upgradeMenuItem.setEnabled(true);
            }
            if (result) {
                try {
                    // Works out the same local path the download used, from the same
                    // selectedIndex; if the path check fails, nothing opens.
                    releaseNoteFile = releaseNoteTarget();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return;
                }
                Log.d(TAG, "file name = " + releaseNoteFile.getName());
                Log.d(TAG, "file path = " + releaseNoteFile.getAbsolutePath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // to check Android version is Nougat or above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri pdfUri = FileProvider.getUriForFile(activity, "com.telvetor.oneconnect.fileProvider", releaseNoteFile);
                    intent.setDataAndType(pdfUri, "application/pdf");
                } else {
                    intent.setDataAndType(Uri.fromFile(releaseNoteFile), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                // With no app able to show PDFs, a store page for a PDF reader opens instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader&hl=en"));
                    startActivity(intent2);
                }
            }
        }
    }

    // Checks the storage permissions needed for the release note download
    private boolean hasStoragePermission()
    {
        // Both read and write storage permission must be granted; one alone counts as missing.
        return ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") == 0
                && ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    /**
     * Posts message 3 when permission is present. Otherwise, on Android M and later, it asks for
     * permission and onRequestPermissionsResult continues the flow; before M nothing happens.
     */
    private void requestStoragePermission() {
        if(hasStoragePermission()){
            Log.d(TAG, "Has storage permission!");
            Message message = new Message();
            message.what = 3;
            handler.sendMessage(message);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        }
    }

    /**
     * Local file is the storage root plus model_release_note.pdf. Both paths are made canonical
     * and the target must lie under the root followed by a separator, so a model such as "../x"
     * throws IOException.
     */
    private File releaseNoteTarget() throws IOException
    {
        File baseDir = Environment.getExternalStorageDirectory();
        File target = new File(baseDir.getPath() + "/" + upgradeItems.get(selectedIndex).getDate() + "_" + releaseNoteFileName);
        String basePath = baseDir.getCanonicalPath();
        // Adding the separator stops a sibling folder from passing the prefix test; a root of
        // /sdcard would otherwise accept /sdcard2/file.
        if (!target.getCanonicalPath().startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Release note path is outside the storage folder");
        }
        return target;
    }

    /**
     * Downloads downloadPath from the FTP server into releaseNoteTarget and returns true only when
     * a stream was opened and copied without an IOException. It runs on ReleaseNoteTask's worker
     * thread.
     */
    public boolean downloadReleaseNote()
    {
        boolean isSuccess = true;
        String ftpHost = this.ftpHost;
        String ftpUser = this.ftpUser;
        String ftpPass = this.ftpPassword;
        // Set by ReleaseNoteTask.onPreExecute; calling this method before that task has run would
        // fail on a null path.
        String fileName = downloadPath.toString();
        int ftpPort = this.ftpPort;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(ftpHost, ftpPort);
            ftpClient.login(ftpUser, ftpPass);
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(2);
            // retrieveFileStream may return null, for example when the file is missing; that case
            // is handled below after the local file has been opened.
            inputStream = ftpClient.retrieveFileStream(fileName);
            // The local file name leaves out the version, so a later note for the same model
            // overwrites the earlier one.
            releaseNoteFile = releaseNoteTarget();
            Log.d(TAG, "file name = " + releaseNoteFile.getName());
            Log.d(TAG, "file path = " + releaseNoteFile.getAbsolutePath());

            // Opening the output creates or truncates the local file even when the remote stream
            // is null, leaving an empty file behind on that path.
            outputStream = new BufferedOutputStream(new FileOutputStream(releaseNoteFile));
            byte[] bytesArray;
            int bytesRead;
            // Copies in 4096-byte chunks until read returns -1.
            if( inputStream != null) {
                bytesArray = new byte[4096];
                while ((bytesRead = inputStream.read(bytesArray)) != -1) {
                    outputStream.write(bytesArray, 0, bytesRead);
                }
                outputStream.close();
                inputStream.close();
            } else {
                isSuccess = false;
                outputStream.close();
            }
        } catch (IOException ex) {
                System.out.println("Error: " + ex.getMessage());
                ex.printStackTrace();
                isSuccess = false;
        } finally {
                closeQuietly(outputStream);
                closeQuietly(inputStream);
                try {
                    if (ftpClient.isConnected()) {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
        return isSuccess;
    }

    /**
     * Closes a non-null stream and logs any IOException instead of throwing, so cleanup in finally
     * cannot hide the main result.
     */
    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Attached to each row's layout and note text. It records the row and starts the permission
     * and download flow unless a task is busy.
     */
    class ReleaseNoteClickListener implements View.OnClickListener
    {
        private final JoinPoint.StaticPart staticInfo = createStaticInfo();

        private JoinPoint.StaticPart createStaticInfo()
        {
            Factory factory = new Factory("FirmwareUpgradeFragment.java", getClass());
            return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.FirmwareUpgradeFragment$ViewHolderReleaseNoteHandler", "android.view.View", "v", "", "void"), 1181);
        }

        @Override
        public void onClick(View v)
        {
            JoinPoint tracePoint = Factory.makeJP(staticInfo, this, this, v);
            AspectTracer.getInstance().logCallWithArgs(tracePoint);
            // The tag is the row position set in getView; it is stored even when the busy check
            // below then ignores the click.
            selectedIndex = (int)v.getTag();
            if (!AppState.isFirstRun) {
                requestStoragePermission();
            }
        }
    }

    /**
     * Attached to each row's upgrade button. While a task is busy it only shows a notice;
     * otherwise it records the row and asks for confirmation.
     */
    class UpgradeClickListener implements View.OnClickListener
    {
        private final JoinPoint.StaticPart staticInfo = createStaticInfo();

        private JoinPoint.StaticPart createStaticInfo()
        {
            Factory factory = new Factory("FirmwareUpgradeFragment.java", getClass());
            return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.FirmwareUpgradeFragment$ViewHolderUpgradeHandler", "android.view.View", "v", "", "void"), 1169);
        }

        @Override
        public void onClick(View v)
        {
            JoinPoint tracePoint = Factory.makeJP(staticInfo, this, this, v);
            AspectTracer.getInstance().logCallWithArgs(tracePoint);
            // selectedIndex is left unchanged when busy, so a running upgrade keeps tracking its
            // own row.
            if (AppState.isFirstRun) {
                showUpgradingDialog();
            } else {
                selectedIndex = (int)v.getTag();
                showUpgradeConfirmDialog();
            }
        }
    }

    /**
     * Needs activity, which onAttach sets before onCreate.
     */
    private void initDatabase()
    {
        dbHelper = new FirmwareDatabaseHelper(activity);
    }

    /**
     * Columns are read back by index in readHistoryIntoList, so their order here (_id, model,
     * version, date) must match that method. The activity manages the cursor until
     * readHistoryIntoList releases it.
     */
    private void queryFirmwareHistory()
    {
        cursor = dbHelper.getReadableDatabase().query("firmware", new String[]{ "_id", "model", "version", "date"},
                null, null, null, null, null);
        activity.startManagingCursor(cursor);
    }

    /**
     * Stores the selected row's model, version and the current date. The timestamp is split at the
     * space, so a "yyyy/MM/dd hh:mm" value keeps only its yyyy/MM/dd part.
     */
    private void insertFirmwareHistory()
    {
        SpeedTestRecord firmwareItem;
        String item;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm");
        Date curDate = new Date(System.currentTimeMillis());
        item = sdf.format(curDate);
        firmwareItem = new SpeedTestRecord();
        firmwareItem.setDate(upgradeItems.get(selectedIndex).getDate());
        firmwareItem.setTime(upgradeItems.get(selectedIndex).getTime());
        firmwareItem.setDlResult(item.split(" ")[0]);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("model", firmwareItem.getDate());
        values.put("version", firmwareItem.getTime());
        values.put("date", firmwareItem.getDlResult());
        db.insert("firmware", null, values);
    }

    /**
     * Rebuilds reportItems from the cursor opened by queryFirmwareHistory and must be called right
     * after it. Reversing the list puts the last cursor row first; the query has no ORDER BY, so
     * that order is SQLite's.
     */
    private void readHistoryIntoList()
    {
        String model;
        String version;
        String date;
        SpeedTestRecord firmwareItem;
        reportItems.clear();
        while (cursor.moveToNext())
        {
            // The index restarts at 0 for each row; the first read skips _id, so model, version
            // and date follow at indexes 1 to 3.
            int i = 0;
            cursor.getInt(i++);
            model = cursor.getString(i++);
            version = cursor.getString(i++);
            date = cursor.getString(i++);
            firmwareItem = new SpeedTestRecord();
            firmwareItem.setDate(model);
            firmwareItem.setTime(version);
            firmwareItem.setDlResult(date);
            reportItems.add(firmwareItem);
        }
        Collections.reverse(reportItems);
        // Releases the cursor from activity management before closing it; the next menu click
        // opens a new one.
        activity.stopManagingCursor(cursor);
        cursor.close();
    }

    /**
     * Builds the confirm dialog for the selected row. OK posts message 0 to start the upgrade and
     * Cancel only dismisses. The dialog cannot be cancelled any other way.
     */
    private void showUpgradeConfirmDialog()
    {
        // Must run first because the text below reads deviceCount.
        countAffectedDevices();
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setCancelable(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alertdialog_firmware_upgrade, null);

        TextView dialogDescription = (TextView) dialogView.findViewById(R.id.description);
        TextView dialogButtonOK = (TextView) dialogView.findViewById(R.id.ok);
        TextView dialogButtonCancel = (TextView) dialogView.findViewById(R.id.cancel);
        String description = String.format(activity.getResources().getString(R.string.firmware_upgrade_confirm_message1), upgradeItems.get(selectedIndex).getDate());
        dialogDescription.setText(description);
        // The affected-device line is added only for a positive count; for 2 devices it reads the
        // description, a blank line, then "2" and the second message.
        if (deviceCount > 0) {
            dialogDescription.setText(description + "\n\n " + deviceCount + " " + activity.getResources().getString(R.string.firmware_upgrade_confirm_message2));
        }
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            private final JoinPoint.StaticPart staticInfo = createStaticInfo();

            private JoinPoint.StaticPart createStaticInfo() {
                Factory factory = new Factory("FirmwareUpgradeFragment.java", getClass());
                return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.FirmwareUpgradeFragment$2", "android.view.View", "v", "", "void"), 931);
            }

            @Override
            public void onClick(View v) {
                JoinPoint tracePoint = Factory.makeJP(staticInfo, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(tracePoint);
                // Dismisses through the dialog field, which points to the dialog created below
                // before any click can happen.
                dialog.dismiss();
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            }
        });
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            private final JoinPoint.StaticPart staticInfo = createStaticInfo();

            private JoinPoint.StaticPart createStaticInfo() {
                Factory factory = new Factory("FirmwareUpgradeFragment.java", getClass());
                return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.FirmwareUpgradeFragment$3", "android.view.View", "v", "", "void"), 941);
            }

            @Override
            public void onClick(View v) {
                JoinPoint tracePoint = Factory.makeJP(staticInfo, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(tracePoint);
                dialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Shown when an upgrade click arrives while a task is busy; its single button only dismisses.
     * Any exception while building it is logged and no dialog appears.
     */
    private void showUpgradingDialog()
    {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);

            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.alertdialog_firmware_upgrading, null);

            TextView dialogDescription = (TextView) dialogView.findViewById(R.id.description);
            TextView dialogButtonOK = (TextView) dialogView.findViewById(R.id.ok);
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                private final JoinPoint.StaticPart staticInfo = createStaticInfo();

                private JoinPoint.StaticPart createStaticInfo() {
                    Factory factory = new Factory("FirmwareUpgradeFragment.java", getClass());
                    return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.FirmwareUpgradeFragment$4", "android.view.View", "v", "", "void"), 967);
                }

                @Override
                public void onClick(View v) {
                    JoinPoint tracePoint = Factory.makeJP(staticInfo, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(tracePoint);
                    dialog.dismiss();
                }
            });

            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts the devices that will lose service. A gateway row counts every end device. An L2 row
     * counts end devices whose neighbor matches its MAC, ignoring case; three end devices with two
     * matching neighbors give 2. Other codes give 0.
     */
    private void countAffectedDevices()
    {
        deviceCount = 0;
        if (upgradeItems.get(selectedIndex).getBandwidthUl() == 10) {
            deviceCount = endDevices.size();
        } else if (upgradeItems.get(selectedIndex).getBandwidthUl() == 6
                || upgradeItems.get(selectedIndex).getBandwidthUl() == 5
                || upgradeItems.get(selectedIndex).getBandwidthUl() == 3) {
            for (int idx = 0; idx < endDevices.size(); idx++) {
                if (upgradeItems.get(selectedIndex).getServer().equalsIgnoreCase(endDevices.get(idx).getNeighbor())) {
                    deviceCount += 1;
                }
            }
        }
    }

    /**
     * Sets the navigation button and the menu action. The drawer opens only in the configured mode
     * and only when no task is running; the menu action reloads history from the database.
     */
    public void setupToolbar()
    {
        if (toolbar != null) {
              if (AppState.isConfigured) {
                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener()
                {
                    private final JoinPoint.StaticPart staticInfo = createStaticInfo();

                    private JoinPoint.StaticPart createStaticInfo()
                    {
                        Factory factory = new Factory("FirmwareUpgradeFragment.java", getClass());
                        return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.FirmwareUpgradeFragment$5", "android.view.View", "v", "", "void"), 1035);
                    }

                    @Override
                    public void onClick(View v)
                    {
                        JoinPoint tracePoint = Factory.makeJP(staticInfo, this, this, v);
                        AspectTracer.getInstance().logCallWithArgs(tracePoint);
                        if (!AppState.isFirstRun) {
                            drawerLayout.openDrawer(8388611);
                        }
                    }
                });
            } else {
                // In the unconfigured mode the navigation icon is transparent and its click only
                // logs.
                toolbar.setNavigationIcon(R.drawable.transparent);
                toolbar.setNavigationOnClickListener(new View.OnClickListener()
                {
                    private final JoinPoint.StaticPart staticInfo = createStaticInfo();

                    private JoinPoint.StaticPart createStaticInfo()
                    {
                        Factory factory = new Factory("FirmwareUpgradeFragment.java", getClass());
                        return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.FirmwareUpgradeFragment$6", "android.view.View", "v", "", "void"), 1045);
                    }

                    @Override
                    public void onClick(View v)
                    {
                        JoinPoint tracePoint = Factory.makeJP(staticInfo, this, this, v);
                        AspectTracer.getInstance().logCallWithArgs(tracePoint);
                    }
                });
            }
            // Returns false for every item; with a device manager present it reloads the history
            // from the database and hands it to the host activity to show.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
            {
                private final JoinPoint.StaticPart staticInfo = createStaticInfo();

                private JoinPoint.StaticPart createStaticInfo()
                {
                    Factory factory = new Factory("FirmwareUpgradeFragment.java", getClass());
                    return factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.FirmwareUpgradeFragment$7", "android.view.MenuItem", "item", "", "boolean"), 1052);
                }

                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    JoinPoint tracePoint = Factory.makeJP(staticInfo, this, this, menuItem);
                    AspectTracer.getInstance().logCallWithArgs(tracePoint);
                    if (deviceManager != null) {
                        queryFirmwareHistory();
                        readHistoryIntoList();
                        navigator.showWifiInfo(reportItems);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Appends the selected row's model, version and date-only stamp to reportItems; the next
     * history menu click replaces the list with the database rows, which insertFirmwareHistory
     * also fills.
     */
    private void addReportItem()
    {
        SpeedTestRecord reportItem;
        String item;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm");
        Date curDate = new Date(System.currentTimeMillis());
        item = sdf.format(curDate);
        reportItem = new SpeedTestRecord();
        reportItem.setDate(upgradeItems.get(selectedIndex).getDate());
        reportItem.setTime(upgradeItems.get(selectedIndex).getTime());
        reportItem.setDlResult(item.split(" ")[0]);
        reportItems.add(reportItem);
        Log.d(TAG, "firmware upgrade report size = " + reportItems.size());
    }
}
