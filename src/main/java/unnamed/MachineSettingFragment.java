/*
 * Lets the user rename one end device and pick its icon, then saves both and hands a refreshed
 * profile back to the host activity. onAttach picks the device registry and toolbar, and
 * onCreateView reads the profile, position, icon index and device list from the arguments bundle,
 * fills the views and wires the listeners. A text watcher strips rejected characters as they are
 * typed and switches the done item and field styling between normal and error states. Tapping done
 * starts NameSaveTask, which writes the name and type keyed by MAC and then chains DeviceLoadTask
 * to reload the profile and pass it to the listener. AppState.isFirstRun serves as a busy flag:
 * the tasks set it, and the toolbar's back and done handlers do nothing while it is true.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MachineSettingFragment extends Fragment {
	public static final String logTag = MachineSettingFragment.class.getSimpleName();

	private View rootView;
	/**
	 * Chosen in onAttach; both background tasks skip their server work when it is null.
	 */
	private ControllerRegistry deviceStore;
	private DeviceProfileListener listener;
	private EditText invisibleEditText;
	private ImageView deviceImage;

	private DeviceIconHolder iconHolder;
	/**
	 * Replaced by the bundle's profile in onCreateView and by the MAC-matched reloaded profile in
	 * DeviceLoadTask.
	 */
	private EndDeviceProfile deviceProfile = new EndDeviceProfile();
	private Activity activity;
	private TextView titleText, hintText, errorText;
	private EditText nameEditor;
	private GridView deviceIconGrid;
	private DeviceIconAdapter adapter;
	private View iconItemView;
	private Toolbar toolbar;
	/**
	 * Null until onCreateOptionsMenu runs, which is why the text watcher and showNameStatus check
	 * it before use.
	 */
	private MenuItem doneItem;
	private ProgressBar progressBar;
	/**
	 * devicePosition is passed back to the listener unchanged; selectedIconIndex is a zero-based
	 * index into deviceResIds.
	 */
	private int devicePosition, selectedIconIndex;
	private ArrayList<EndDeviceProfile> deviceList = new ArrayList<EndDeviceProfile>();
	private Bundle arguments;
	private ScrollView scrollSettingView;
	private LinearLayout extraSettingView;

	private QueryScheduler presenter;
	/**
	 * Being static, this is shared by every instance of the fragment; it holds the editor text as
	 * of the latest onTextChanged call.
	 */
	private static String tempName;
	private RegexFilter regex;

	InputMethodManager imm;

	/**
	 * The order here defines the icon index: grid position, preview and saved type all derive from
	 * it, and the type sent to the server is index + 1, so the first drawable is saved as type 1
	 * and the twelfth as type 12.
	 */
	Integer[] deviceResIds = {
            R.drawable.info_device_pc, 
            R.drawable.info_select_device_nb,
            R.drawable.info_select_device_ap, 
            R.drawable.info_select_device_nas,
            R.drawable.info_select_device_pla, 
            R.drawable.info_select_device_repeater,
            R.drawable.info_select_device_smartphone, 
            R.drawable.info_select_device_others,
            R.drawable.info_select_device_pad, 
            R.drawable.info_select_device_router,
            R.drawable.info_select_device_watch, 
            R.drawable.info_select_device_game };

    /**
     * Must run before onCreateView, because setupToolbar there reads the toolbar chosen here; the
     * host activity has to implement DeviceProfileListener or the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        listener = (DeviceProfileListener) activity;
        imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The registry and toolbar come from PhoneMainActivity when AppState.isConfigured is set,
        // otherwise from MainActivity.
        if (AppState.isConfigured) {
            deviceStore = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            deviceStore = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }

        regex = new RegexFilter();
        // A character class matching any of the characters ' ` " < > ^ $; the text watcher's
        // replaceAll uses the same class.
        regex.setPattern("['`\"<>^$]");
        // Created once per attach and started and stopped in step with onResume and onPause.
        presenter = new QueryScheduler(activity, deviceStore);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and doneItem stays null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_done, menu);
        // Takes the first entry of menu_done as the done action.
        doneItem = menu.getItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_machine_setting, container, false);

        // The listeners set up here read the fields only when clicked, so it is fine that the
        // views are found later in this method.
        setupToolbar();

        // The bundle must hold all four keys; a missing profile or list makes the log calls below
        // throw a NullPointerException.
        arguments = getArguments();
        deviceProfile = (EndDeviceProfile) arguments.getSerializable("device_profile");
        devicePosition = arguments.getInt("device_position");
        selectedIconIndex = arguments.getInt("device_type");
        deviceList = (ArrayList<EndDeviceProfile>) arguments.getSerializable("device_list");

        Log.d(logTag, "Device Profile = " + deviceProfile.getName());
        Log.d(logTag, "Device Position = " + devicePosition);
        Log.d(logTag, "Device Type = " + selectedIconIndex);
        Log.d(logTag, "All end device size = " + deviceList.size());

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        invisibleEditText = (EditText) rootView.findViewById(R.id.invisible_edittext);
        deviceImage = (ImageView) rootView.findViewById(R.id.machine_setting_device_image);
        titleText = (TextView) rootView.findViewById(R.id.machine_setting_device_name_editor_title);
        hintText = (TextView) rootView.findViewById(R.id.machine_setting_device_name_editor_hint);
        errorText = (TextView) rootView.findViewById(R.id.machine_setting_device_name_editor_error);
        nameEditor = (EditText) rootView.findViewById(R.id.machine_setting_device_name_editor);
        scrollSettingView = (ScrollView) rootView.findViewById(R.id.machine_setting_scrollView);
        extraSettingView = (LinearLayout) rootView.findViewById(R.id.machine_setting_extra_view);

        // A user-defined name takes precedence; the device's own name is shown only when that is
        // null or empty.
        if (deviceProfile.getUserDefineName() == null || deviceProfile.getUserDefineName().isEmpty()) {
            nameEditor.setText(deviceProfile.getName());
        } else {
            nameEditor.setText(deviceProfile.getUserDefineName());
        }
        
        hintText.setVisibility(View.GONE);
        // Character counter in the form "n/20", shown only while the editor has focus.
        hintText.setText(String.valueOf(nameEditor.getText().length()) + "/20");
        
        // keep focus away from the name editor until the user taps it
        invisibleEditText.requestFocus();
        invisibleEditText.setEnabled(false);
        // The device_type argument is used directly as an index, so it must be between 0 and 11 or
        // this throws ArrayIndexOutOfBoundsException.
        deviceImage.setImageResource(deviceResIds[selectedIconIndex]);

        nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);// softkey Done
        nameEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is handled here; the styling is reset by the hidden field's
                // focus listener when focus moves there.
                if (!hasFocus) {
                    return;
                }
                titleText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                hintText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                nameEditor.setBackgroundResource(R.drawable.shadow_pass);
                hintText.setVisibility(View.VISIBLE);
                extraSettingView.setVisibility(View.VISIBLE);
                
                // Posting the scroll lets it run after the next layout pass, so getTop reflects
                // extraSettingView now that it is visible.
                scrollSettingView.measure(0, 0);
                scrollSettingView.post(new Runnable() {
                    public void run() {
                    	scrollSettingView.scrollTo(0, extraSettingView.getTop());
                    }
                });
            }
            
        });

        nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	// The hidden field is enabled only long enough to take focus, which pulls
                	// focus off the name editor.
                	AppState.hideSystemUi();
                	invisibleEditText.setEnabled(true);
                	invisibleEditText.requestFocus();
                	invisibleEditText.setEnabled(false);
                	// Uses the toolbar's window token, which is in the same window as the editor.
                	imm.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                	extraSettingView.setVisibility(View.GONE);
                } 
                // Returning false leaves the Done action to the editor's default handling as well.
                return false;
            }
        });

        nameEditor.addTextChangedListener(new TextWatcher() {
            private boolean unsafeChar, matchFound, hasText;

            public void afterTextChanged(Editable s) {
                hintText.setText(String.valueOf(nameEditor.getText().length()) + "/20");
                // An emptied field disables done; it is re-enabled by the next showNameStatus
                // call.
                if (nameEditor.getText().toString().length() == 0 && null != doneItem) {
                    doneItem.setEnabled(false);
                    doneItem.setIcon(R.drawable.icon_done_disable);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calling setText below fires this watcher again with the cleaned text, whose
                // nested call takes the last branch and shows the valid state; the outer
                // showNameStatus(false, ...) runs after it returns, so the error state is the one
                // left on screen.
                tempName = nameEditor.getText().toString();
                matchFound = regex.findMatch(tempName);
                unsafeChar = regex.containsUnsafeChar(tempName);
                if (nameEditor.getText().length() >= 0) {
                    hasText = true;
                } else {
                	hasText = false;
                }
                Log.d(logTag, "on text changed before = " + nameEditor.getText().toString());
                Log.d(logTag, "on text changed before fragment_nbg_start_installation = " + start);
                Log.d(logTag, "on text changed before before = " + before);
                Log.d(logTag, "on text changed before count = " + count);
                
                Log.d(logTag, "on text changed length = " + tempName.length());
                if (start == tempName.length()) {
                    Log.d(logTag, "edit after last character");
                }
                if (matchFound) {
                    // A bad character typed last is dropped, else every bad character is removed;
                    // the cursor is moved to the end. Example: "ab<" with start 2 becomes "ab".
                    if (start == tempName.length() - 1) {
                        nameEditor.setText(tempName.substring(0, start));
                        nameEditor.setSelection(nameEditor.getText().length());
                    } else {
                        nameEditor.setText(tempName.replaceAll("['`\"<>^$]", ""));
                        nameEditor.setSelection(nameEditor.getText().length());
                    }
                    showNameStatus(false, getResources().getString(R.string.edittext_no_support_character));
                }else if(unsafeChar){
                	if (start == tempName.length() - 1) {
                		nameEditor.setText(tempName.substring(0, start));
                		nameEditor.setSelection(nameEditor.getText().length());
                    } else {
                    	nameEditor.setText(tempName.substring(0, start) + tempName.substring(start + Character.charCount(tempName.codePointAt(start))));
                		nameEditor.setSelection(nameEditor.getText().length());
                    }
            		showNameStatus(false, getResources().getString(R.string.edittext_no_support_character));
            	}else {
                	showNameStatus(true, "");
                }
            }
        });

        Log.d(logTag, "Selected Type = " + selectedIconIndex);
        deviceIconGrid = (GridView) rootView.findViewById(R.id.machine_setting_device_image_gridview);
        adapter = new DeviceIconAdapter(activity);
        deviceIconGrid.setAdapter(adapter);
        
        // Scrolls the grid so the initially selected icon is in view.
        deviceIconGrid.setSelection(selectedIconIndex);
        deviceIconGrid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                // Updates the index, the large preview and, through notifyDataSetChanged, the
                // selection circle drawn by getView.
                selectedIconIndex = position;
                Log.d(logTag, "OnItemClick position=" + selectedIconIndex);
                deviceImage.setImageResource(deviceResIds[selectedIconIndex]);
                adapter.notifyDataSetChanged();
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.machine_setting_loading_progressbar);

        // Runs on both gain and loss of focus, returning the title, hint and editor to their
        // unfocused look and clearing any error text.
        invisibleEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	errorText.setText("");
                hintText.setVisibility(View.GONE);
                titleText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
                hintText.setTextColor(getResources().getColor(R.color.color_bdbdbd));
                nameEditor.setBackgroundResource(R.drawable.shadow_normal);
            }
                
        });
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // presenter runs only while the fragment is resumed.
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    /**
     * hasChanged true gives the valid look and false the error look with orange text; both
     * branches leave the done item enabled, so an error message alone does not block saving.
     */
    private void showNameStatus(boolean hasChanged, String error) {
        if (hasChanged) {
            if (null != doneItem) {
                doneItem.setEnabled(true);
                doneItem.setIcon(R.drawable.icon_done);
            }
            errorText.setText(error);
            errorText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            titleText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            hintText.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            nameEditor.setBackgroundResource(R.drawable.shadow_pass);
        } else {
            if (null != doneItem) {
                doneItem.setEnabled(true);
                doneItem.setIcon(R.drawable.icon_done);
            }
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            titleText.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            hintText.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            nameEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Hands back the current deviceProfile; the edited name and icon are not written into it here.
     */
    public void submit() {
        listener.updateDevice(deviceProfile, devicePosition, deviceList);
    }

    /**
     * Caches the icon image and selection circle found in one grid item view.
     */
    class DeviceIconHolder {
        public ImageView iconView;
        public FrameLayout circleView;
        public DeviceIconHolder(View root) {
            iconView = (ImageView)root.findViewById(R.id.machine_setting_device_icon);
            circleView = (FrameLayout)root.findViewById(R.id.machine_setting_device_icon_circle);
        }
    }

    /**
     * Each item and its id are just the position, which indexes deviceResIds.
     */
    public class DeviceIconAdapter extends BaseAdapter {
        private Context context;

        public DeviceIconAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return deviceResIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new item view is inflated on every call, and iconItemView and iconHolder are
            // overwritten each time, so they only ever refer to the most recently built item.
            LayoutInflater inflater =(LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            iconItemView = inflater.inflate(R.layout.adapter_machine_setting_icon_item, null);
            iconHolder = new DeviceIconHolder(iconItemView);

            iconHolder.iconView.setImageResource(deviceResIds[position]);
            // Only the item at selectedIconIndex gets the circle; the rest have their background
            // cleared with resource 0.
            if(selectedIconIndex == position){
                iconHolder.circleView.setBackgroundResource(R.drawable.circle_selected);
            }else{
                iconHolder.circleView.setBackgroundResource(0);
            }

            iconItemView.setTag(position);
            return iconItemView;
        }
    }

    /**
     * Reloads the end device list and swaps in the entry whose MAC equals the current profile's;
     * if none match the profile is kept, and if several match the last one wins.
     */
    class DeviceLoadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;

            if (deviceStore != null) {
                ArrayList<EndDeviceProfile> reloadDeviceList = deviceStore.getServerManager().getEndDevices();
                Log.d(logTag, "size = " + reloadDeviceList.size());
                for (int i = 0; i < reloadDeviceList.size(); i++) {
                    Log.d(logTag, "device name = " + reloadDeviceList.get(i).getName());
                    Log.d(logTag, "device name = " + reloadDeviceList.get(i).UserDefineName);
                    Log.d(logTag, "device type = " + reloadDeviceList.get(i).getHostType());
                    Log.d(logTag, "device mac = " + reloadDeviceList.get(i).getMAC());
                    if (reloadDeviceList.get(i).getMAC().equals(deviceProfile.getMAC())) {
                        deviceProfile = reloadDeviceList.get(i);
                    } 
                }
                result = true;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the fragment busy so the toolbar handlers ignore taps while the reload runs.
            AppState.isFirstRun = true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	AppState.isFirstRun = false;
            // Called whether or not the reload happened, so the listener always receives the
            // profile.
            listener.updateDevice(deviceProfile, devicePosition, deviceList);
        }
    }
    
    /**
     * When no toolbar is available, neither the back nor the done handler is installed.
     */
    public void setupToolbar() {
        if (null != toolbar) {
        	toolbar.setNavigationIcon(R.drawable.icon_back);
        	toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFirstRun is true while either task is running, so back is ignored until
                    // both finish.
                    if (!AppState.isFirstRun) {
                        imm.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                        AppState.hideSystemUi();
                        listener.updateDevice(deviceProfile, devicePosition, deviceList);
                    }
                }
            });
        	toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (!AppState.isFirstRun) {
                        imm.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                        // A name of at least one character starts a save; an empty name shows the
                        // length-required error instead.
                        if (nameEditor.getText().toString().length() >= 1) {
                        	new NameSaveTask().execute();
                        } else {
                        	showNameStatus(false, getResources().getString(R.string.edittext_length_required_1));
                        }
                    }
                    return false;
                }
            });
        }
    }
    
    /**
     * Saves the edited name and the chosen type for the current device, then starts DeviceLoadTask
     * so the listener receives the updated profile.
     */
    class NameSaveTask extends AsyncTask<String, Void, Boolean> {
    	private String nameToSave;

    	private NameSaveTask() {}
    	
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;

            if (deviceStore != null) {
            	deviceStore.getServerManager().addNewDeviceName(deviceProfile.getMAC(), nameToSave);
            	// Type is the one-based icon number, for example grid position 3 (the NAS
            	// drawable) is saved as 4.
            	deviceStore.getServerManager().addNewDeviceType(deviceProfile.getMAC(), (selectedIconIndex + 1));
            	deviceStore.sendData();
                result = true;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Briefly enabling the hidden field lets it take focus from the name editor, which
            // triggers its styling reset.
            invisibleEditText.setEnabled(true);
            invisibleEditText.requestFocus();
            invisibleEditText.setEnabled(false);
            imm.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
            extraSettingView.setVisibility(View.GONE);
            // Set here and in DeviceLoadTask; while true, the toolbar handlers return without
            // acting.
            AppState.isFirstRun = true;
            doneItem.setEnabled(false);
            doneItem.setIcon(R.drawable.icon_done_disable);
            nameEditor.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            // The name is read on the UI thread so doInBackground works on a plain string and
            // never touches the view.
            nameToSave = nameEditor.getText().toString();
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
        	// Setting the text to itself re-runs the text watcher, which reapplies the counter and
        	// status styling.
        	nameEditor.setText(nameEditor.getText());
        	progressBar.setVisibility(View.GONE);
        	if (null != doneItem) {
				doneItem.setEnabled(true);
				doneItem.setIcon(R.drawable.icon_done);
        	}
        	nameEditor.setEnabled(true);
        	// DeviceLoadTask.onPreExecute runs synchronously inside execute on the UI thread, so
        	// the flag is set again before any tap can get through between the two tasks.
        	AppState.isFirstRun = false;
        	new DeviceLoadTask().execute();
        }
    }
}
