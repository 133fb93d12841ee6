/*
 * Shows the gateway's pending firmware update as a list of at most one entry and drives the
 * upgrade from it. GatewayFetchTask asks the device manager for a newer version and builds the
 * list. Tapping Upgrade goes through a confirm dialog to StartUpgradeTask, which triggers the
 * upgrade and posts to the handler to start FirmwareStatusTask; that task polls progress and draws
 * it on the row. Tapping a row fetches its release note over FTP and opens it as a PDF, and
 * finished upgrades go into a SQLite table that the menu item shows. AppState.isFirstRun acts as a
 * busy flag: each task sets it on start and clears it on finish, and the listeners check it.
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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;
import org.apache.commons.net.ftp.FTPClient;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.io.BufferedOutputStream;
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

/**
 * Firmware entries reuse SpeedTestRecord: Date holds the model, Time the version, Phase the
 * release date, and BandwidthUl a type code that picks the icon. Server holds a value logged as
 * the upgrade MAC and compared with each device's Neighbor, and FeatureList holds a second current
 * version string.
 */
public class PowerLineApFirmwareUpgradeFragment extends Fragment {
	private static final String TAG = PowerLineApFirmwareUpgradeFragment.class.getSimpleName();

	private DeviceProfileListener listener;
	private Cursor cursor;
	private Activity activity;
	private ViewHolder viewHolder;
	private DrawerLayout drawerLayout;
	private FirmwareAdapter adapter;
	private AlertDialog dialog;
	private CountDownTimer timeoutTimer;
	private ControllerRegistry controllerRegistry;
	private Toolbar toolbar;
	private MenuItem menuItem;
	private StringBuilder downloadPath;
	private View rootView;
	private ListView listView;
	private ProgressBar progressBar;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Index into firmwareList of the row last tapped; both click listeners set it, and the dialogs
	 * and all later tasks read it, so it must be set before any of them runs.
	 */
	private int selectedPosition = 0;
    /**
     * Filled by countAffectedDevices just before the confirm dialog reads it.
     */
    private int affectedDeviceCount, pollCount = 0;
    private final String releaseNoteFileName = "release_note.pdf";
    /**
     * The release note is written to the root of external storage, replaced on each download, and
     * opened from there by the PDF viewer.
     */
    File releaseNoteFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + releaseNoteFileName);
    /**
     * Connection settings for the release-note server, read only by downloadReleaseNote.
     */
    String ftpHost = "ftp2.vendor.example", ftpUser = "anonymous", ftpPassword = "";
    int ftpPort = 21;
    /**
     * Row holders indexed by list position, filled by getView and cleared whenever a new adapter
     * is set; the status task looks up the selected row here, so that row must have been drawn
     * first.
     */
    private ArrayList<ViewHolder> viewHolders = new ArrayList<ViewHolder>();
    /**
     * In-memory upgrade history: a finished upgrade appends to it, and a tap on the menu item
     * replaces it from the database.
     */
    private List<SpeedTestRecord> upgradeReports = new ArrayList<SpeedTestRecord>();
    /**
     * Devices that countAffectedDevices checks; every fetch clears it at the start.
     */
    private ArrayList<EndDeviceProfile> endDevices = new ArrayList<EndDeviceProfile>();
    /**
     * Backing list for the adapter; GatewayFetchTask clears it and adds at most one entry.
     */
    private ArrayList<SpeedTestRecord> firmwareList = new ArrayList<SpeedTestRecord>();
    private FirmwareDatabaseHelper databaseHelper = null;
	/**
	 * Runs on the thread that created the fragment and maps message codes to actions: 0 starts the
	 * upgrade, 1 starts status polling, 2 refetches, 3 downloads the release note, and 4 goes to
	 * flow selection.
	 */
	private Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case 0:
	                new StartUpgradeTask().execute();
	                break;
	            case 1:
	                new FirmwareStatusTask().execute();
	                break;
	            case 2:
	                new GatewayFetchTask().execute();
	                break;
	            case 3:
	            	new ReleaseNoteDownloadTask().execute();
	            	break;
	            case 4:
	            	listener.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
	            	break;
	            default:
	                break;
	        }
	        super.handleMessage(msg);
	    }
	};

    /**
     * Counts devices for the confirm message from the selected entry's type code. Code 10 counts
     * every device in endDevices, while 6, 5 or 3 count only devices whose Neighbor matches the
     * entry's Server, ignoring case; any other code leaves zero. Example: type 5 with Server "X"
     * and three of five devices whose neighbor is "x" gives 3.
     */
    private void countAffectedDevices() {
    	affectedDeviceCount = 0;
    	
        if (firmwareList.get(selectedPosition).getBandwidthUl() == 10) {
            affectedDeviceCount = endDevices.size();
        } else if (firmwareList.get(selectedPosition).getBandwidthUl() == 6
        		|| firmwareList.get(selectedPosition).getBandwidthUl() == 5
        		|| firmwareList.get(selectedPosition).getBandwidthUl() == 3) {
            for (int i = 0; i < endDevices.size(); i++) {
                if (firmwareList.get(selectedPosition).getServer().equalsIgnoreCase(endDevices.get(i).getNeighbor())) {
                	affectedDeviceCount++;
                }
            }
        }
    }

    /**
     * Appends the selected entry to the in-memory history with the current date; splitting the
     * "yyyy/MM/dd hh:mm" text at the space keeps only the date part.
     */
    private void addUpgradeReport() {
        String time = new SimpleDateFormat("yyyy/MM/dd hh:mm").format(new Date(System.currentTimeMillis()));
        SpeedTestRecord upgradeReport = new SpeedTestRecord();
        
        upgradeReport.setDate(firmwareList.get(selectedPosition).getDate());
        upgradeReport.setTime(firmwareList.get(selectedPosition).getTime());
        upgradeReport.setDlResult(time.split(" ")[0]);
        upgradeReports.add(upgradeReport);
        
        Log.d(TAG, "firmware upgrade report size = " + upgradeReports.size());
    }

    private void createDatabaseHelper() {
        databaseHelper = new FirmwareDatabaseHelper(activity);
    }

    /**
     * Opens a fresh cursor over the whole firmware table; readFirmwareRecords closes it, so this
     * must run before every read.
     */
    private void loadFirmwareCursor() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        cursor = db.query("firmware", new String[] {
        	"_id", "model", "version", "date"
        }, null, null, null, null, null);
        activity.startManagingCursor(cursor);
    }

    /**
     * Builds the same record as addUpgradeReport and stores its model, version and date-only text
     * in the matching columns of the firmware table.
     */
    private void insertFirmwareRecord() {
        String time = new SimpleDateFormat("yyyy/MM/dd hh:mm").format(new Date(System.currentTimeMillis()));
        SpeedTestRecord upgradeReport = new SpeedTestRecord();

        upgradeReport.setDate(firmwareList.get(selectedPosition).getDate());
        upgradeReport.setTime(firmwareList.get(selectedPosition).getTime());
        upgradeReport.setDlResult(time.split(" ")[0]);
        SQLiteDatabase firmwareDatabase = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put("model", upgradeReport.getDate());
        values.put("version", upgradeReport.getTime());
        values.put("date", upgradeReport.getDlResult());
        firmwareDatabase.insert("firmware", null, values);
    }

    /**
     * Rebuilds upgradeReports from the open cursor, mapping columns 1 to 3 back into Date, Time
     * and DlResult. It then reverses the list so the last row read comes first, and releases and
     * closes the cursor.
     */
    private void readFirmwareRecords() {
        upgradeReports.clear();
        while (cursor.moveToNext()) {
            cursor.getInt(0);
            String model = cursor.getString(1);
            String version = cursor.getString(2);
            String date = cursor.getString(3);
            SpeedTestRecord report = new SpeedTestRecord();

            report.setDate(model);
            report.setTime(version);
            report.setDlResult(date);
            upgradeReports.add(report);
        }
        Collections.reverse(upgradeReports);
        activity.stopManagingCursor(cursor);
        cursor.close();
    }

    /**
     * Confirm dialog for a normal upgrade; it cannot be dismissed by back or an outside touch, so
     * its two buttons are the only way out.
     */
    private void showUpgradeConfirmDialog() {
        countAffectedDevices();
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setCancelable(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        final View firmwareConfirmDialogVew = inflater.inflate(R.layout.alertdialog_firmware_upgrade, null);
        TextView description = (TextView)firmwareConfirmDialogVew.findViewById(R.id.description);
        TextView okButton = (TextView)firmwareConfirmDialogVew.findViewById(R.id.ok);
        TextView cancelButton = (TextView)firmwareConfirmDialogVew.findViewById(R.id.cancel);

        String tmp = String.format(activity.getResources().getString(R.string.firmware_upgrade_confirm_message1), firmwareList.get(selectedPosition).getDate());
        description.setText(tmp);
        
        // The count line is added only when at least one device is affected; with 3, the text
        // becomes the first message, a blank line, then " 3 " and the second message.
        if (affectedDeviceCount > 0) {
        	description.setText(tmp + "\n\n " + affectedDeviceCount + " " + activity.getResources().getString(R.string.firmware_upgrade_confirm_message2));
        }

        okButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
                dialog.dismiss();
                // Code 0 makes the handler run StartUpgradeTask.
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setView(firmwareConfirmDialogVew);
        dialog = dialogBuilder.create();
        dialog.show();
    }
    
    /**
     * Shown instead of the confirm dialog while the busy flag is set; its OK button only dismisses
     * it.
     */
    private void showUpgradingDialog() {
        try {
			dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setCancelable(false);

			LayoutInflater inflater = activity.getLayoutInflater();
			final View firmwareConfirmDialogVew = inflater.inflate(R.layout.alertdialog_firmware_upgrading, null);
			TextView description = (TextView)firmwareConfirmDialogVew.findViewById(R.id.description);
			TextView okButton = (TextView)firmwareConfirmDialogVew.findViewById(R.id.ok);

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialogBuilder.setView(firmwareConfirmDialogVew);
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Shown by onFirmwareListLoaded when its version check matches. It has only an OK button and
     * cannot be cancelled, so the user's only way out is to start the upgrade.
     */
    private void showEnforceUpgradeDialog() {
        try {
			dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setCancelable(false);

			LayoutInflater inflater = activity.getLayoutInflater();
			final View firmwareConfirmDialogVew = inflater.inflate(R.layout.alertdialog_enforce_firmware_upgrade, null);
			TextView description = (TextView)firmwareConfirmDialogVew.findViewById(R.id.description);
			TextView okButton = (TextView)firmwareConfirmDialogVew.findViewById(R.id.ok);

	        String tmp = String.format(activity.getResources().getString(R.string.auto_firmware_upgrade_confirm_message1), AppState.lastMessage);
	        description.setText(tmp);

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// With authState no longer "yes", the check in onFirmwareListLoaded cannot
					// show this dialog again while it stays "no".
					AppState.authState = "no";
					// Starts the upgrade directly, without going through the handler.
					new StartUpgradeTask().execute();
				}
			});
			dialogBuilder.setView(firmwareConfirmDialogVew);
			dialog = dialogBuilder.create();
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	public void onBackPressed() {
		listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
	}

	/**
	 * Blocking FTP download of downloadPath into releaseNoteFile, so it must run off the UI thread
	 * and after ReleaseNoteDownloadTask.onPreExecute has built the path. It returns true only when
	 * the server gave a stream and every byte was copied; any IOException leaves false.
	 */
	public boolean downloadReleaseNote() {
		boolean isFileDownloaded = false;
		FTPClient ftp = new FTPClient();
		InputStream inputStream = null;
		OutputStream fileOutputStream = null;
		
		try {
            ftp.connect(ftpHost, ftpPort);
            ftp.login(ftpUser, ftpPassword);
            ftp.enterLocalPassiveMode();
            // binary transfer
            ftp.setFileType(2);

            inputStream = ftp.retrieveFileStream(downloadPath.toString());
            // The local file is opened, and so emptied, before the stream is checked, so a null
            // remote stream still leaves an empty file behind.
            fileOutputStream = new BufferedOutputStream(new FileOutputStream(releaseNoteFile));
            if (inputStream != null) {
                byte[] bytesArray = new byte[4096];
                int bytesRead = -1;
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while ((bytesRead = inputStream.read(bytesArray)) != -1) {
                    fileOutputStream.write(bytesArray, 0, bytesRead);
                }
                fileOutputStream.close();
                inputStream.close();
                isFileDownloaded = true;
            }
        } catch (IOException ex) {
            System.out.println("Error: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                	fileOutputStream.close();
                }
                if (inputStream != null) {
                	inputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (ftp.isConnected()) {
                	ftp.logout();
                	ftp.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

		return isFileDownloaded;
	}
    
    /**
     * When AppState.isConfigured is set, the navigation icon opens the drawer, but only while no
     * task is busy. Otherwise the icon is transparent and its click does nothing.
     */
    public void configureToolbar() {
        if (toolbar != null) {
        	if (AppState.isConfigured) {
	            toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
	            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	if (!AppState.isFirstRun) {
		                	drawerLayout.openDrawer(Gravity.START);
	                	}
	                }
	            });
        	} else {
        		toolbar.setNavigationIcon(R.drawable.transparent);
	            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                }
	            });
        	}
        		
            // The menu item reloads the history from the database and hands it to the listener;
            // the cursor must be loaded first because readFirmwareRecords closes it.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    loadFirmwareCursor();
                    readFirmwareRecords();
                    listener.showWifiInfo(upgradeReports);
                    return false;
                }
            });
        }
	}

	//=================================================================//
    // Override API function
    //=================================================================//
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The host must implement DeviceProfileListener, or this cast throws on attach.
		this.listener = (DeviceProfileListener) activity;
		
    	// Toolbar, registry and drawer come from static getters of the host class chosen by
    	// AppState.isConfigured; drawerLayout is set only in the configured branch and stays null
    	// otherwise.
    	if (AppState.isConfigured) {
    		toolbar = PhoneMainActivity.getToolbar();
    		controllerRegistry = PhoneMainActivity.getDataManager();
    		drawerLayout = PhoneMainActivity.getDrawerLayout();
    	} else {
    		toolbar = MainActivity.getToolbar();
    		controllerRegistry = MainActivity.getGatewayManager();
    	}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The database helper needs the activity, which onAttach has already stored.
		createDatabaseHelper();
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The history item starts disabled and is enabled when the fetch ends or its timeout
        // fires.
        inflater.inflate(R.menu.menu_firmware_upgrade, menu);
        menuItem = menu.getItem(0);
        menuItem.setEnabled(false);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    rootView = inflater.inflate(R.layout.fragment_pla_ap_firmware_upgrade, container, false);
		configureToolbar();

		listView = (ListView) rootView.findViewById(R.id.firmware_upgrade_list);
		progressBar = (ProgressBar) rootView.findViewById(R.id.firmware_upgrade_loading_progressbar);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		AppState.isGuestEnabled = true;
		// Every view creation starts a new fetch, which also rebuilds the adapter and the row
		// holders.
		new GatewayFetchTask().execute();
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the fetch timeout so its onFinish does not touch the views after the fragment is
		// paused.
		timeoutTimer.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	//=================================================================//
	// ViewHolder class
	//=================================================================//
	public class ViewHolder {
		/**
		 * Views of one list row, looked up once per inflate; position is the row index that is
		 * also stored in the tags.
		 */
		LinearLayout itemLayout;
        RelativeLayout pauseLayout, circleLayout, percentageLayout;
		TextView modelText, versionText, releaseDateText, percentageText, noteText;
		ImageView deviceImage, deviceImageBg, pauseImage;
		Button upgradeButton;
		CircleProgressView circleProgress;
		
		int position;
		
		public ViewHolder(View itemView) {
			itemLayout = (LinearLayout) itemView.findViewById(R.id.firmware_upgrade_item_layout);
	        modelText = (TextView) itemView.findViewById(R.id.firmware_upgrade_item_model);
	        versionText = (TextView) itemView.findViewById(R.id.firmware_upgrade_item_version);
	        releaseDateText = (TextView) itemView.findViewById(R.id.firmware_upgrade_item_release_date);
	        noteText = (TextView) itemView.findViewById(R.id.firmware_upgrade_item_note);
	        percentageText = (TextView) itemView.findViewById(R.id.firmware_upgrade_item_percentage);
	        deviceImage = (ImageView) itemView.findViewById(R.id.firmware_upgrade_item_image);
	        deviceImageBg = (ImageView) itemView.findViewById(R.id.firmware_upgrade_item_image_bg);
	        pauseImage = (ImageView) itemView.findViewById(R.id.firmware_upgrade_pause_image);
	        upgradeButton = (Button) itemView.findViewById(R.id.firmware_upgrade_item_upgrade);
	        // Clearing the transformation method makes the button show its text exactly as set,
	        // without transforms such as forced capitals.
	        upgradeButton.setTransformationMethod(null);
	        circleProgress = (CircleProgressView) itemView.findViewById(R.id.firmware_upgrade_item_circleView);
	        pauseLayout = (RelativeLayout) itemView.findViewById(R.id.firmware_upgrade_pause_image_relative_layout);
	        circleLayout = (RelativeLayout) itemView.findViewById(R.id.firmware_upgrade_item_circleView_relative_layout);
	        percentageLayout = (RelativeLayout) itemView.findViewById(R.id.firmware_upgrade_item_percentage_relative_layout);
		}
	}

	//=================================================================//
	// Adapter class
	//=================================================================//
	public class FirmwareAdapter extends BaseAdapter  {
		private Context context;
		private ArrayList<SpeedTestRecord> items = new ArrayList<SpeedTestRecord>();
		private ArrayList<Integer> iconList = new ArrayList<Integer>();
		private ArrayList<Integer> iconBgList = new ArrayList<Integer>();

        /**
         * Picks each entry's icon once, by position, from its type code; unknown codes fall back
         * to the access point icon. Example: code 5 shows the powerline icon and code 10 the
         * router icon.
         */
        public FirmwareAdapter(Context context, ArrayList<SpeedTestRecord> items) {
			super();
			this.context = context;
			this.items = items;
			
			iconList.clear();
    		for (int i = 0; i < items.size(); i++) {
    			switch (items.get(i).getBandwidthUl()) {
    			case 1:
    				iconList.add(R.drawable.home_device_pc);
    				break;
    			case 2:
    				iconList.add(R.drawable.home_device_nb);
    				break;
    			case 3:
    				iconList.add(R.drawable.home_device_ap);
    				break;
    			case 4:
    				iconList.add(R.drawable.home_device_nas);
    				break;
    			case 5:
    				iconList.add(R.drawable.home_device_pla);
    				break;
    			case 6:
    				iconList.add(R.drawable.home_device_repeater);
    				break;
    			case 7:
    				iconList.add(R.drawable.home_device_smartphone);
    				break;
    			case 8:
    				iconList.add(R.drawable.home_device_others);
    				break;
    			case 9:
    				iconList.add(R.drawable.home_device_pad);
    				break;
    			case 10:
    				iconList.add(R.drawable.home_device_router);
    				break;
				default:
					iconList.add(R.drawable.home_device_ap);
    			}

    			iconBgList.add(R.drawable.start);
    		}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
        	// Inflates a new row on every call without reusing convertView, and points the
        	// fragment's viewHolder field at the new holder.
        	View itemView = null;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.adapter_firmware_upgrade_item, null);
            
            viewHolder = new ViewHolder(itemView);
            // The whole row and the note text both open the release note, and the button starts
            // the upgrade flow; each carries its position in its tag, which the listeners read
            // back.
            viewHolder.itemLayout.setOnClickListener(new ReleaseNoteClickListener());
            viewHolder.itemLayout.setTag(position);
            
            viewHolder.deviceImage.setImageResource(iconList.get(position));
            viewHolder.modelText.setText(items.get(position).getDate());
            viewHolder.versionText.setText(activity.getResources().getString(R.string.firmware_upgrade_item_version) + " " + items.get(position).getTime());
            viewHolder.releaseDateText.setText(activity.getResources().getString(R.string.firmware_upgrade_item_release_date) + " " + items.get(position).getPhase());
            viewHolder.noteText.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.noteText.setClickable(true);
            viewHolder.noteText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            viewHolder.noteText.setTag(position);
            viewHolder.noteText.setOnClickListener(new ReleaseNoteClickListener());
            viewHolder.percentageText.setText("");
            viewHolder.upgradeButton.setTag(position);
            viewHolder.circleProgress.setTag(position);
            viewHolder.upgradeButton.setOnClickListener(new UpgradeClickListener());
            viewHolder.position = position;
            
            itemView.setTag(position);
            // Pads viewHolders with this holder until the position exists, then stores it there.
            // Example: with an empty list and position 2, three copies are added and index 2 keeps
            // this holder; indexes 0 and 1 hold it until their own rows are drawn.
            while (viewHolders.size() <= position) {
            	viewHolders.add(viewHolder);
            }
            viewHolders.set(position, viewHolder);
    		return itemView;
        }
	}

	//=================================================================//
	// Listener
	//=================================================================//
	class UpgradeClickListener implements View.OnClickListener {
		
		private UpgradeClickListener() {}
					
		@Override
		public void onClick(View v) {
			// While the busy flag is set, a tap only shows the in-progress dialog.
			if (AppState.isFirstRun) {
				showUpgradingDialog();
			} else {
		        // The position comes from the tag that getView put on the button.
		        selectedPosition = (Integer) v.getTag();
		        showUpgradeConfirmDialog();
			}
		}
	}

	class ReleaseNoteClickListener implements View.OnClickListener {
		
		private ReleaseNoteClickListener() {}
					
		@Override
		public void onClick(View v) {
			// The position is stored even when busy, but the download starts only when no task is
			// running.
			selectedPosition = (Integer) v.getTag();
			if (!AppState.isFirstRun) {
            	Message msg = new Message();
                // Code 3 makes the handler run ReleaseNoteDownloadTask.
                msg.what = 3;
                handler.sendMessage(msg);
			}
		}
	}

	//=================================================================//
	// AsyncTask
	//=================================================================//
	class GatewayFetchTask extends AsyncTask<String, String, Boolean> {
	    SpeedTestRecord firmwareRecord;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();

			// Sets the busy flag and empties both lists before the worker thread fills them again.
			AppState.isFirstRun = true;
	        firmwareList.clear();
	        endDevices.clear();
			progressBar.setVisibility(View.VISIBLE);
			// A 60-second fallback that ticks each second: if the fetch has not returned by then,
			// onFinish hides the spinner, enables the menu item and clears the busy flag. On a
			// normal end, onFirmwareListLoaded cancels it.
			timeoutTimer = new CountDownTimer(60000, 1000) {
				public void onTick(long millisUntilFinished) {
					Log.d(TAG, "newer gateway count down = " + millisUntilFinished/1000);
					Log.d(TAG, "newer gateway error code = " + AppState.isUpdating);
				}

				public void onFinish() {
					Log.d(TAG, "count down time out");
					progressBar.setVisibility(View.GONE);
					menuItem.setEnabled(true);
					AppState.isFirstRun = false;
				}
			}.start();
	    }

	    /**
	     * Runs on a worker thread and adds one entry only when the device manager reports "true",
	     * ignoring case, and AppState.isUpdating is false; otherwise the list stays empty. It
	     * always returns null, and onFirmwareListLoaded ignores the result.
	     */
	    protected Boolean fetchGatewayFirmware(String... args) {
			Log.d(TAG, "newer gateway error code = " + AppState.isUpdating);
			Log.d(TAG, "newer gateway firmware = " + controllerRegistry.getDeviceManager().isNewFirmwareAvailable());
			if (controllerRegistry.getDeviceManager().isNewFirmwareAvailable().equalsIgnoreCase("true")) {
				if (!AppState.isUpdating) {
					firmwareRecord = new SpeedTestRecord();
					firmwareRecord.setDate(AppState.lastMessage);			//model
					firmwareRecord.setServer("");
					firmwareRecord.setPhase(controllerRegistry.getDeviceManager().getNewFirmwareReleaseDate());							//release phase
					firmwareRecord.setTime(controllerRegistry.getDeviceManager().getNewFirmwareVersion());									//version
					// A selectedIndex of 1 gives type code 5, which means the powerline icon and a
					// neighbor-based device count. Any other value gives 10, which means the
					// router icon and every device counted.
					if (1 == AppState.selectedIndex) {
						firmwareRecord.setBandwidthUl(5);
					} else {
						firmwareRecord.setBandwidthUl(10);
					}
					// Only one model name keeps the second current version in FeatureList; every
					// other model gets an empty string, which skips the enforce check later.
					if (AppState.lastMessage.equals("PLA5236")) {
						firmwareRecord.setFeatureList(controllerRegistry.getDeviceManager().getCurrentFirmwareVersion2());
					} else {
						firmwareRecord.setFeatureList("");
					}
					Log.d(TAG, "gateway firmware update status = " + controllerRegistry.getDeviceManager().getNewFirmwareUpdateStatus());
					firmwareList.add(firmwareRecord);
				}
			}

	        return null;
	    }

	    /**
	     * Runs on the UI thread after the fetch: stops the spinner and the timeout, then rebuilds
	     * the adapter and row holders.
	     */
	    protected void onFirmwareListLoaded(Boolean result) {
			progressBar.setVisibility(View.GONE);
			timeoutTimer.cancel();
			if (menuItem != null) {
				menuItem.setEnabled(true);
			}
			
	        if (firmwareList != null) {
	            viewHolders.clear();
	            adapter = new FirmwareAdapter(activity, firmwareList);
	            listView.setAdapter(adapter);
                // The enforce dialog needs all of these: an entry, authState "yes", a new version
                // containing "ABFB.3" and a non-empty FeatureList.
                if (firmwareList.size() > 0 && AppState.authState.equals("yes") && firmwareList.get(0).getTime().contains("ABFB.3") && !firmwareList.get(0).getFeatureList().equals("")) {
	            	// The character at index 11 of FeatureList is parsed as a single digit, so
	            	// FeatureList needs at least 12 characters with a digit there; a digit of 0, 1
	            	// or 2 shows the dialog.
	            	if (Integer.parseInt(firmwareList.get(0).getFeatureList().substring(11, 12)) < 3) {
	            		showEnforceUpgradeDialog();
	            	}
	            }
	        }
	        AppState.isFirstRun = false;
	    }

		@Override
		protected Boolean doInBackground(String... args) {
			return fetchGatewayFirmware(args);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onFirmwareListLoaded(result);
		}
	}
	
	class StartUpgradeTask extends AsyncTask<String, String, Boolean> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// isUpdating is cleared here because onStatusUpdate stops the polling at once while it
			// is true.
			AppState.isFirstRun = true;
			AppState.isUpdating = false;
	        menuItem.setEnabled(false);
	        // Disables every row so no release-note download can start during the upgrade.
	        for (int i = 0; i < viewHolders.size(); i++) {
	        	viewHolders.get(i).itemLayout.setEnabled(false);
	        }
	        progressBar.setVisibility(View.VISIBLE);
			Log.d(TAG, "upgrade mac = " + firmwareList.get(selectedPosition).getServer());
		}

	    /**
	     * Worker-thread call that only triggers the upgrade on the gateway; progress is read later
	     * by FirmwareStatusTask.
	     */
	    protected Boolean triggerGatewayUpgrade(String... args) {
            controllerRegistry.getDeviceManager().upgradeGatewayFirmware();
            Log.d(TAG, "set gateway device firmware upgrade");
	        return null;
	    }

	    protected void onTriggerFinished(Boolean result) {
	        super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			// The busy flag is cleared briefly between tasks; FirmwareStatusTask sets it again in
			// its onPreExecute.
			AppState.isFirstRun = false;
	        menuItem.setEnabled(true);

        	// Code 1 makes the handler start FirmwareStatusTask once the trigger call has
        	// returned.
        	Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
	    }

		@Override
		protected Boolean doInBackground(String... args) {
			return triggerGatewayUpgrade(args);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onTriggerFinished(result);
		}
	}
	
	class FirmwareStatusTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * State shared by the worker loop and the UI-thread progress callback: gatewayStatus
         * controls the loop, tickCount counts updates, and finished records whether the run
         * reached 300 ticks.
         */
        private int finished, tickCount = 0, progress, gatewayStatus, stage;
        ViewHolder holder;

        protected void onPreExecute() {
            super.onPreExecute();
			AppState.isFirstRun = true;
            menuItem.setEnabled(false);
            // Needs the selected row in viewHolders, so that row must already have been drawn.
            holder = viewHolders.get(selectedPosition);
            holder.deviceImageBg.setImageResource(R.drawable.firmware_device_cover);
            holder.pauseImage.setVisibility(View.GONE);
            holder.upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            holder.circleProgress.setMaxValue(100);
            holder.circleProgress.setValue(0);
            holder.circleProgress.setVisibility(View.VISIBLE);
            holder.circleProgress.setTextColor(activity.getResources().getColor(R.color.tran));
            holder.percentageText.setVisibility(View.VISIBLE);
            holder.percentageLayout.bringToFront();

            for (int i = 0; i < viewHolders.size(); i++) {
            	ViewHolder innerHolder = viewHolders.get(i);
            	innerHolder.upgradeButton.setClickable(false);
            	innerHolder.upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            }
        }

        /**
         * Worker loop running about once a second. It reads the status once, then publishes a
         * fresh status on each pass until gatewayStatus becomes -1, or a fixed 99 without querying
         * once gatewayStatus is 99. Only onStatusUpdate changes gatewayStatus after the first
         * read, so the loop ends through it, or at once if the first read is -1.
         */
        protected Boolean pollUpgradeStatus(String... args) {
        	Log.d(TAG, "gateway fw upgrade status = " + controllerRegistry.getDeviceManager().getNewFirmwareUpdateStatus());
        	gatewayStatus = controllerRegistry.getDeviceManager().getNewFirmwareUpdateStatus();
            while (gatewayStatus != -1) {
            	if (gatewayStatus == 99) {
            		progress = 99;
            	} else {
            		progress = controllerRegistry.getDeviceManager().getNewFirmwareUpdateStatus();
            		Log.d(TAG, "get gateway fw upgrade status = " + progress);
            	}
            	publishProgress(progress);
            	try {
					// An interrupt is only printed; the loop keeps going.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
	        return null;
	    }

        /**
         * Clears the busy flag, enables the menu and unlocks the drawer when there is one. A
         * finished run records the history in memory and in the database, re-enables every row and
         * keeps only the upgraded row's button disabled. Any other end shows the pause image and
         * the resume text on that row.
         */
        protected void onStatusPollFinished(Boolean result) {
            super.onPostExecute(result);
            Log.d(TAG, "GetFirmwareUpgradeStatus onPostExecute");

            AppState.isFirstRun = false;
            menuItem.setEnabled(true);
        	activity.runOnUiThread(new Runnable() {
        		public void run() {
        			// the drawer only exists in the phone layout
        			if (drawerLayout != null) {
        				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        			}
        		}
        	});

            if (finished == 1) {
	            addUpgradeReport();
	            insertFirmwareRecord();
	            for (int i = 0; i < viewHolders.size(); i++) {
	            	ViewHolder innerHolder = viewHolders.get(i);
	            	innerHolder.upgradeButton.setClickable(true);
	            	innerHolder.itemLayout.setEnabled(true);
	            	innerHolder.upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
	            }
	            holder.upgradeButton.setClickable(false);
	            holder.upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            } else {
	            for (int i = 0; i < viewHolders.size(); i++) {
	            	ViewHolder innerHolder = viewHolders.get(i);
	            	innerHolder.upgradeButton.setClickable(true);
	            	innerHolder.itemLayout.setEnabled(true);
	            	innerHolder.upgradeButton.setTextColor(activity.getResources().getColor(R.color.color_17ffff));
	            }
	            holder.percentageText.setVisibility(View.GONE);
	            holder.circleProgress.setVisibility(View.GONE);
	            holder.pauseImage.setVisibility(View.VISIBLE);
	            holder.pauseLayout.bringToFront();
	            holder.upgradeButton.setText(activity.getResources().getString(R.string.button_text_resume));
            }
        }

        /**
         * Runs on the UI thread for each published value. A true AppState.isUpdating stops the
         * loop as unfinished, and status 0 is a failure that also stops it. Statuses 3 and 4
         * switch the loop to sending 99, which is logged as rebooting, while 1, 2 and 5 only set
         * the stage and the button text.
         */
        protected void onStatusUpdate(Integer... values) {
            super.onProgressUpdate(values);

            holder.circleLayout.bringToFront();
            if (AppState.isUpdating) {
            	finished = 0;
            	gatewayStatus = -1;
        	} else if (values[0].intValue() == 1) {
            	Log.d(TAG, "fw status = success");
        		stage = 1;
            } else if (values[0].intValue() == 2) {
            	Log.d(TAG, "fw status = download fw");
            	holder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
        		stage = 2;
            } else if (values[0].intValue() == 3) {
	    		Log.d(TAG, "fw status = finish download fw");
            	holder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
            	gatewayStatus = 99;
        		stage = 3;
            } else if (values[0].intValue() == 4) {
            	Log.d(TAG, "fw status = run fw upgrade");
	    		holder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
	    		gatewayStatus = 99;
        		stage = 4;
            } else if (values[0].intValue() == 5) {
	    		Log.d(TAG, "fw status = finish fw upgrade");
            	holder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_upgrading));
        		stage = 5;
        	} else if (values[0].intValue() == 0) {
	    		Log.d(TAG, "fw status = failed");
            	holder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_failed));
            	gatewayStatus = -1;
        		stage = 0;
	    		finished = 0;
        	} else if (values[0].intValue() == 99) {
        		stage = 4;
            	Log.d(TAG, "fw status = rebooting");
        	}
            tickCount++;
            
            // Progress is time-based, not status-based: each update adds one tick, and 300 ticks,
            // about five minutes at one per second, make 100%. Example: tick 150 shows 50% and
            // tick 299 shows 99%.
            final int percentage = (int) ((tickCount * 100.0f) / 300.0f);
            holder.percentageText.setText(String.valueOf(percentage) + "%");
            holder.circleProgress.setValueAnimated(percentage);
            // Reaching 300 ticks marks success and stops the loop; a failure or an isUpdating stop
            // before that leaves finished at 0.
            if (tickCount == 300) {
	    		holder.upgradeButton.setText(activity.getResources().getString(R.string.firmware_upgrade_status_finished));
        		gatewayStatus = -1;
	    		finished = 1;
        	} else if (tickCount == 90) {
        	}
        }

		@Override
		protected Boolean doInBackground(String... args) {
			return pollUpgradeStatus(args);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onStatusPollFinished(result);
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			onStatusUpdate(values);
		}
	}
	
	class ReleaseNoteDownloadTask extends AsyncTask<String, String, Boolean> {

		private ReleaseNoteDownloadTask() {}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
			menuItem.setEnabled(false);
			// Builds the remote path from the selected entry's model and version; with model M and
			// version V it is "/M/firmware/M_V_release_note.pdf". downloadReleaseNote reads this
			// field, so it must be built before doInBackground runs.
			downloadPath = new StringBuilder();
			String date = firmwareList.get(selectedPosition).getDate();
			String version = firmwareList.get(selectedPosition).getTime();

			downloadPath.append("/").append(date).append("/").append("firmware").append("/").append(date).append("_").append(version).append("_").append(releaseNoteFileName);
			Log.d(TAG, "download path = " + downloadPath.toString() + "-->" + downloadPath.toString().length());
		}

	    protected Boolean downloadFile(String... args) {
	    	return downloadReleaseNote();
	    }

	    protected void onDownloadFinished(Boolean result) {
	        super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
	        menuItem.setEnabled(true);
	        // On success, opens the file with any app that views PDFs; if none is installed, opens
	        // a store page for a PDF reader instead.
	        if (result) {
	            Log.d(TAG, "file name = " + releaseNoteFile.getName());
	            Log.d(TAG, "file path = " + releaseNoteFile.getAbsolutePath());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(releaseNoteFile), "application/pdf");
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
		        	Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader&hl=en"));
		        	startActivity(googleIntent);
				}
	        } else {
	        	// On failure the user sees a long toast, and the same text is logged.
	        	String message = "can't download release note from server";
	        	Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	        	Log.d(TAG, message);
	        }
	    }

		@Override
		protected Boolean doInBackground(String... args) {
			return downloadFile(args);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDownloadFinished(result);
		}
	}
}
