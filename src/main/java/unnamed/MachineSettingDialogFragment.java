/*
 * A dialog that edits one network device's display name and icon type, then saves both through the
 * gateway manager obtained from the hosting activity. onAttach connects the activity-owned
 * services, observers, connectivity monitor and name validator, and the Android lifecycle runs it
 * before onCreateView reads the arguments bundle and builds the views that rely on them. A text
 * watcher filters the name as it is typed. The done button starts SaveDeviceTask, which sends the
 * name and type and then starts LoadDeviceListTask to fetch the stored profile again and pass it
 * to DeviceProfileListener. AppState.isFirstRun is a shared busy flag that these tasks set and
 * that the toolbar buttons check, and any network loss or error callback cancels a running save
 * and closes the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.utils.ConnectivityMonitor;

import java.util.ArrayList;

public class MachineSettingDialogFragment extends BaseDialogFragment implements
		ChannelListener, DurationListener, ConnectivityMonitor.NetworkListener{
	
	public final static String TAG = MachineSettingDialogFragment.class.getSimpleName();
	
	/**
	 * Stays null until the first save tap. It is kept so the network and error callbacks can
	 * cancel a save that is still running.
	 */
	private SaveDeviceTask saveTask;
	private ScrollView scrollView;
	private MainActivity mainActivity;
	private LinearLayout extraView;
	private View rootView, iconItemView;
	private ImageButton leftIconButton, rightIconButton;
	/**
	 * This default object is replaced in onCreateView by the profile from the arguments, and later
	 * by the server copy that LoadDeviceListTask finds with the same MAC.
	 */
	private EndDeviceProfile deviceProfile = new EndDeviceProfile();
	private ArrayList<EndDeviceProfile> deviceList = new ArrayList<EndDeviceProfile>();
	private DeviceProfileListener selectionListener;
	private QueryScheduler deviceListHelper;
	/**
	 * Static, so every instance of this dialog shares it. It holds the latest editor text that the
	 * watcher saw.
	 */
	private static String lastInputName;
	private RegexFilter nameValidator;
	private ImageView deviceImage;
	private DeviceIconAdapter deviceAdapter;
	private GridView iconGridView;
	/**
	 * Index into deviceIcons and position in the icon grid. It is sent to the server one-based, as
	 * selectedType+1.
	 */
	private int selectedType;
	/**
	 * Never read in this dialog. It is passed back unchanged to updateDevice so the listener can
	 * find the row.
	 */
	private int devicePosition; 
	private Bundle arguments;
	/**
	 * invisibleEditText works as a focus sink. It is enabled, given focus and disabled again to
	 * pull focus and the keyboard away from nameEditor.
	 */
	private EditText nameEditor, invisibleEditText;
	private TextView nameTitle, nameHint, deviceTitle, nameError;
	private ControllerRegistry deviceManager;
	private Toolbar toolbar;
	private ProgressBar loadingProgressBar;
	private ConnectivityMonitor connectivityMonitor;
	private IconViewHolder iconViewHolder;
	
	InputMethodManager inputMethodManager;

	/**
	 * The order of this array sets the type numbers: index i is saved as type i+1. It has twelve
	 * entries, so the "device_type" argument must be 0 to 11, or onCreateView throws when it picks
	 * the preview image.
	 */
	Integer[] deviceIcons = { R.drawable.info_device_pc,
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
			R.drawable.info_select_device_game};
	
	/**
	 * Both branches re-enable the done button, so any keystroke undoes the disabling that
	 * afterTextChanged applies to an empty name. The valid branch does not change nameError's
	 * visibility and only sets its text, which the watcher passes as empty.
	 */
	private void showValidation(boolean isValid, String message) {

		if (isValid) {
			rightIconButton.setEnabled(true);
			rightIconButton.setImageResource(R.drawable.icon_done);
			nameError.setText(message);
			nameError.setTextColor(getResources().getColor(R.color.color_19ffff));
			nameTitle.setTextColor(getResources().getColor(R.color.color_19ffff));
			nameHint.setTextColor(getResources().getColor(R.color.color_19ffff));
			nameEditor.setBackgroundResource(R.drawable.shadow_pass);
			
		}else{
			rightIconButton.setEnabled(true);
			rightIconButton.setImageResource(R.drawable.icon_done);
			nameError.setText(message);
			nameError.setVisibility(View.VISIBLE);
			nameError.setTextColor(getResources().getColor(R.color.color_fc942c));
			nameTitle.setTextColor(getResources().getColor(R.color.color_bdbdbd));
			nameHint.setTextColor(getResources().getColor(R.color.color_fc942c));
			nameEditor.setBackgroundResource(R.drawable.shadow_error);
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Has to run before the dialog's content is set, which is why it comes before inflation.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootView = inflater.inflate(R.layout.dialog_fragment_machine_setting, container, false);

		deviceTitle = (TextView)rootView.findViewById(R.id.machine_setting_device_title);
		leftIconButton = (ImageButton)rootView.findViewById(R.id.machine_setting_left_icon);
		rightIconButton = (ImageButton)rootView.findViewById(R.id.machine_setting_right_icon);
		
		leftIconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a save or reload task has the busy flag set.
				if(!AppState.isFirstRun && getDialog() != null){
					getDialog().dismiss();
				}		
			}
		});
		
		rightIconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AppState.isFirstRun){
					// An empty name shows the "required" message instead of starting a save.
					if(nameEditor.getText().toString().length() >= 1){
						inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
						saveTask = new SaveDeviceTask();
						saveTask.execute();
					}else{
						showValidation(false, getResources().getString(R.string.edittext_length_required_1));
					}
				}
			}		
		});
		
		// The caller must supply "device_profile" and "device_list". If either is missing, the log
		// calls below throw a NullPointerException.
		arguments = getArguments();
		deviceProfile = (EndDeviceProfile) arguments.getSerializable("device_profile");
		devicePosition = arguments.getInt("device_position");
		selectedType = arguments.getInt("device_type");
		deviceList = (ArrayList<EndDeviceProfile>) arguments.getSerializable("device_list");
		Log.d(TAG, "Device Profile = " + deviceProfile.getName());
		Log.d(TAG, "Device Position = " + devicePosition);
		Log.d(TAG, "Device Type = " + selectedType);
		Log.d(TAG, "All end device size = " + deviceList.size());
		
		WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);	
           
		invisibleEditText = (EditText)rootView.findViewById(R.id.invisible_edittext);
		
        deviceImage = (ImageView)rootView.findViewById(R.id.machine_setting_device_image);
        nameTitle = (TextView)rootView.findViewById(R.id.machine_setting_device_name_editor_title);
        nameHint = (TextView)rootView.findViewById(R.id.machine_setting_device_name_editor_hint);
        nameError = (TextView)rootView.findViewById(R.id.machine_setting_device_name_editor_error);
        nameEditor = (EditText)rootView.findViewById(R.id.machine_setting_device_name_editor);
        scrollView = (ScrollView)rootView.findViewById(R.id.machine_setting_scrollView);
        
        extraView = (LinearLayout)rootView.findViewById(R.id.machine_setting_extra_view);
        
        // Uses the user-defined name when there is one. It falls back to the device's reported
        // name when that field is null or empty.
        if(deviceProfile.getUserDefineName() == null || deviceProfile.getUserDefineName().isEmpty()){
        	nameEditor.setText(deviceProfile.getName());
        }else{
            nameEditor.setText(deviceProfile.getUserDefineName());
        }
        
        nameHint.setVisibility(View.GONE);
        // The counter shows the current length against 20. It is updated again in
        // afterTextChanged.
        nameHint.setText(String.valueOf(nameEditor.getText().length())
                + "/20");

        // Focus goes to the invisible field so the keyboard does not open on nameEditor when the
        // dialog appears. Disabling it afterwards means nothing can be typed into it.
        invisibleEditText.requestFocus();
        invisibleEditText.setEnabled(false);

        deviceImage.setImageResource(deviceIcons[selectedType]);

        nameEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// The sink is re-enabled on every focus change so that the Done action and
				// SaveDeviceTask can move focus to it later.
				invisibleEditText.setEnabled(true);
				
				if(!hasFocus){
					return;
				}
		        nameTitle.setTextColor(getResources().getColor(R.color.color_19ffff));
		        nameHint.setTextColor(getResources().getColor(R.color.color_19ffff));
		        nameEditor.setBackgroundResource(R.drawable.shadow_pass);
		        nameHint.setVisibility(View.VISIBLE);
				extraView.setVisibility(View.VISIBLE);
				
				// The scroll is posted so it runs after the layout pass that follows making
				// extraView visible. Otherwise extraView.getTop() could still be the value from
				// before it was shown.
				scrollView.measure(0, 0);    
			    scrollView.post(new Runnable() 
			    {
			        @Override
			        public void run() 
			        {
			        	scrollView.scrollTo(0, extraView.getTop());
			        }
			    });  
			}

        });

        nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// The Done key moves focus to the sink, restores the normal look and hides the
				// keyboard and extra view. Returning false lets the editor's default Done handling
				// run as well.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					AppState.hideSystemUi();
					invisibleEditText.setEnabled(true);
					invisibleEditText.requestFocus();
					invisibleEditText.setEnabled(false);
			        nameHint.setVisibility(View.GONE);
			        nameTitle.setTextColor(getResources().getColor(R.color.color_bdbdbd));
			        nameHint.setTextColor(getResources().getColor(R.color.color_bdbdbd));
			        nameEditor.setBackgroundResource(R.drawable.shadow_normal);
					inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
					extraView.setVisibility(View.GONE);
				}
				
				return false;
			}
		});
        	
        nameEditor.addTextChangedListener(new TextWatcher() {

			private boolean matchFound, containsUnsafe, hasText;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				lastInputName = nameEditor.getText().toString();

				// nameValidator uses the same character class as the replaceAll below. The two
				// must stay in sync, or characters that are flagged would not be removed.
				matchFound = nameValidator.findMatch(lastInputName);
				containsUnsafe = nameValidator.containsUnsafeChar(lastInputName);
				hasText = nameEditor.getText().length() >= 0;

				Log.d(TAG, "on text changed before = " + nameEditor.getText().toString());
				Log.d(TAG, "on text changed before fragment_nbg_start_installation = " + start);
				Log.d(TAG, "on text changed before before = " + before);
				Log.d(TAG, "on text changed before count = " + count);
				Log.d(TAG, "on text changed length = " + lastInputName.length());

				if (matchFound) {
					// When the bad character was typed at the end, keep only the text before it.
					// For example, "ab<" with start 2 becomes "ab". Otherwise remove every bad
					// character, so "a<b" becomes "ab". The caret then moves
					// to the end.
					if (start == lastInputName.length() - 1) {
						nameEditor.setText(lastInputName.substring(0, start));
						nameEditor.setSelection(nameEditor.getText().length());
					} else {
						// setText inside onTextChanged calls this watcher again. The nested call
						// sees the cleaned text and shows the valid state, and then this outer
						// call continues to the showValidation(false) below, so the error message
						// is what remains on screen.
						nameEditor.setText(lastInputName.replaceAll("['`\"<>^$&]", ""));
						nameEditor.setSelection(nameEditor.getText().length());
					}
					showValidation(false, getResources().getString(R.string.edittext_no_support_character));
				} else if (containsUnsafe) {
					if (start == lastInputName.length() - 1) {
						nameEditor.setText(lastInputName.substring(0, start));
						nameEditor.setSelection(nameEditor.getText().length());
					} else {
						// This branch removes the one character (one or two UTF-16 units) at start,
						// while the matchFound branch removes every bad character.
						nameEditor.setText(lastInputName.substring(0, start) + lastInputName.substring(start + Character.charCount(lastInputName.codePointAt(start))));
						nameEditor.setSelection(nameEditor.getText().length());
					}
					showValidation(false, getResources().getString(R.string.edittext_no_support_character));
				}else{
					showValidation(true, "");
				}


			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s) {
				
				lastInputName = nameEditor.getText().toString();
				// Recounts after every edit, including the edits the watcher makes itself, so
				// "a<b" cleaned to "ab" shows "2/20".
				nameHint.setText(String.valueOf(nameEditor.getText().length()) + "/20");
				
				// An empty name disables the done button. The next keystroke re-enables it through
				// showValidation.
				if(nameEditor.getText().toString().length() == 0){
					rightIconButton.setEnabled(false);
					rightIconButton.setImageResource(R.drawable.icon_done_disable);
				}
			}
		});

        Log.d(TAG, "Selected Type = " + selectedType);
        iconGridView = (GridView)rootView.findViewById(R.id.machine_setting_device_image_gridview);
        deviceAdapter = new DeviceIconAdapter(mainActivity);
        iconGridView.setAdapter(deviceAdapter);
        // Scrolls the grid so the current type is in view. The selected circle itself is drawn by
        // the adapter.
        iconGridView.setSelection(selectedType);
        iconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The tapped position becomes the new type. notifyDataSetChanged redraws every
                // cell so that the circle moves to the tapped one.
                selectedType = position;
                Log.d(TAG, "OnItemClick position=" + selectedType);
                deviceImage.setImageResource(deviceIcons[selectedType]);
                deviceAdapter.notifyDataSetChanged();
            }
        });
        loadingProgressBar = (ProgressBar)rootView.findViewById(R.id.machine_setting_loading_progressbar);
		// onStart sets this again, and the tasks switch it off and back on around their work.
		getDialog().setCancelable(true);
		invisibleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
                
				// Runs both when the sink gains focus and when it loses it. It clears the error
				// text and returns the name field to its normal look.
				nameError.setText("");
				nameHint.setVisibility(View.GONE);
				nameTitle.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				nameHint.setTextColor(getResources().getColor(R.color.color_bdbdbd));
				nameEditor.setBackgroundResource(R.drawable.shadow_normal);
				
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity that also implements DeviceProfileListener. Otherwise
		// one of these casts throws a ClassCastException.
		mainActivity = (MainActivity)activity;
		selectionListener = (DeviceProfileListener)activity;
		inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		deviceManager = mainActivity.getGatewayManager();
		toolbar = mainActivity.getToolbar();
		// Registers this dialog for the channel and duration callbacks. onDetach removes both so
		// the activity does not keep calling a detached fragment.
		mainActivity.getWalkthroughHelper().addObserver(this);
		mainActivity.getErrorHandler().addObserver(this);
		connectivityMonitor = new ConnectivityMonitor(mainActivity, this);
		nameValidator = new RegexFilter();
		nameValidator.setPattern( "['`\"<>^$&]" );
		// Started in onResume and stopped in onPause, so it runs only while the dialog is in the
		// foreground.
		deviceListHelper = new QueryScheduler(activity, deviceManager);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mainActivity.getWalkthroughHelper().removeObserver(this);
		mainActivity.getErrorHandler().removeObserver(this);
	}

	@Override
	public void onConnected(NetworkInfo info) {
		Log.d(TAG, "Network is Available");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onNetworkChanged() {

		Log.d(TAG, "Network is not Available");

		// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute. That is where
		// the busy flag is cleared, and the follow-up reload is skipped.
		if(saveTask != null){
			saveTask.cancel(true);
		}

		if(getDialog() != null){
			getDialog().dismiss();
		}
	}
	
	@Override
	public void onChannelChanged(int errorCode) {

		Log.d(TAG, "receive password changed error code " + errorCode);

		if(saveTask != null){
			saveTask.cancel(true);
		}

		if(getDialog() != null){
			getDialog().dismiss();
		}
	}
	
	@Override
	public void onDurationChanged(int errorCode) {

		Log.d(TAG, "receive socket changed error code " + errorCode);

		if(saveTask != null){
			saveTask.cancel(true);
		}

		if(getDialog() != null){
			getDialog().dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		connectivityMonitor.register();
		Dialog dialog = getDialog();
		dialog.setCancelable(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.content_bg_dark);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		connectivityMonitor.unregister();
	}
	
	/**
	 * Holds the icon and the selection circle of one grid cell.
	 */
	class IconViewHolder {
		public ImageView icon;
		public FrameLayout iconCircle;

		public IconViewHolder(View iconItemView) {
			icon = (ImageView) iconItemView.findViewById(R.id.machine_setting_device_icon);
			iconCircle = (FrameLayout) iconItemView.findViewById(R.id.machine_setting_device_icon_circle);
		}
	}
	
	/**
	 * Every getView call inflates a new cell without using convertView. It also overwrites the
	 * shared iconItemView and iconViewHolder fields, which therefore refer to the cell created
	 * most recently. getItem and getItemId both return the position.
	 */
	public class DeviceIconAdapter extends BaseAdapter {
        private Context context;

        public DeviceIconAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return deviceIcons.length;

        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            iconItemView = mInflater.inflate(R.layout.adapter_machine_setting_icon_item, null);
            iconViewHolder = new IconViewHolder(iconItemView);

            iconViewHolder.icon.setImageResource(deviceIcons[position]);

            // Only the cell matching selectedType gets the circle. A background of 0 removes the
            // circle from a reused cell.
            if (selectedType == position) {
                iconViewHolder.iconCircle.setBackgroundResource(R.drawable.circle_selected);
            } else {
                iconViewHolder.iconCircle.setBackgroundResource(0);
            }

            iconItemView.setTag(position);
            return iconItemView;
        }
        
    }

	@Override
	public void onResume() {
		super.onResume();
		deviceListHelper.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		deviceListHelper.stop();
	}

	/**
	 * Sets the busy flag and blocks cancelling, reads all end devices, and replaces deviceProfile
	 * with the entry that has the same MAC. If several entries match, the last one wins, and if
	 * none match the old profile stays. doInBackground always returns true, so updateDevice is
	 * always called.
	 */
	class LoadDeviceListTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppState.isFirstRun = true;
			if(getDialog() != null){
				getDialog().setCancelable(false);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ArrayList<EndDeviceProfile> allDevices = deviceManager.getServerManager().getEndDevices();
			Log.d(TAG, "size = " + allDevices.size());
			for(int i = 0; i < allDevices.size(); i++){
				Log.d(TAG, "device name = " + allDevices.get(i).getName());
				Log.d(TAG, "device name = " + allDevices.get(i).UserDefineName);
				Log.d(TAG, "device type = " + allDevices.get(i).getHostType());
				Log.d(TAG, "device mac = " + allDevices.get(i).getMAC());

				// Throws if a listed device has a null MAC.
				if(allDevices.get(i).getMAC().equals(deviceProfile.getMAC())){
					deviceProfile = allDevices.get(i);
				}

			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			AppState.isFirstRun = false;
			if(getDialog() != null){
				getDialog().setCancelable(true);
			}
			if(result){
				selectionListener.updateDevice(deviceProfile, devicePosition, deviceList);
			}
		}
	}

	class SaveDeviceTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Despite its name, this holds the new name text. It is read on the UI thread in
		 * onPreExecute, because doInBackground must not touch views.
		 */
		private String deviceMac;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			invisibleEditText.setEnabled(true);
			invisibleEditText.requestFocus();
			invisibleEditText.setEnabled(false);
			inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
			extraView.setVisibility(View.GONE);
			// isFirstRun acts as a busy flag. While it is true, both toolbar buttons ignore taps.
			// onPostExecute or onCancelled clears it.
			AppState.isFirstRun = true;
			// Unlike the other calls in this class, this one does not check getDialog() for null.
			getDialog().setCancelable(false);
			rightIconButton.setEnabled(false);
			rightIconButton.setImageResource(R.drawable.icon_done_disable);
			nameEditor.setEnabled(false);
			loadingProgressBar.setVisibility(View.VISIBLE);
			deviceMac = nameEditor.getText().toString();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			if (deviceManager != null) {
				deviceManager.getServerManager().addNewDeviceName(deviceProfile.getMAC(), deviceMac);
				// The type is sent one-based: icon index 0 is saved as type 1.
				deviceManager.getServerManager().addNewDeviceType(deviceProfile.getMAC(), selectedType+1);
				deviceManager.sendData();
				return true;
			}
			// Returns false when there is no gateway manager. onPostExecute ignores the result and
			// still closes the dialog and reloads.
			return false;
		}

		@Override
		protected void onCancelled() {
			AppState.isFirstRun = false;
		}


		@Override
		protected void onPostExecute(Boolean result) 
		{
            super.onPostExecute(result);
            // Setting the same text again runs the watcher once more, which refreshes the
            // validation state and the counter now that the editor is enabled again.
            nameEditor.setText(nameEditor.getText());
            loadingProgressBar.setVisibility(View.GONE);
            rightIconButton.setEnabled(true);
            rightIconButton.setImageResource(R.drawable.icon_done);
            nameEditor.setEnabled(true);
            AppState.isFirstRun = false;

            if(getDialog() != null){
            	getDialog().setCancelable(true);
            	getDialog().dismiss();
            }
            
            //Update device list
            new LoadDeviceListTask().execute();			

		}
	}

}
