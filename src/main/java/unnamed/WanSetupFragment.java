/*
 * Runs the WAN setup screen. The user picks DHCP or PPPoE, enters PPPoE credentials when needed,
 * and the choice is sent to the device manager on a background task; the result then decides which
 * screen comes next. onAttach must run first, because it stores the activity, the connection, the
 * toolbar and the navigation callback that onCreateView and every handler use. onCreateView reads
 * the device's current WAN type to set wanTypeIndex and pick the visible panel, and it wires the
 * listeners. wanTypeIndex is the state shared by the type dialog, the start-up read and
 * WanConnectTask: 0 means DHCP and 1 means PPPoE. Lifecycle callbacks and UI handlers also report
 * each call to AspectTracer, using AspectJ join points built once in the static initializer.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class WanSetupFragment extends Fragment
{        
    public WanSetupFragment() {
    }

    private static final String logTag = WanSetupFragment.class.getSimpleName();
    
    private View rootView;
    private ImageView modelImage;
    private RelativeLayout pppoeLayout;
    private RelativeLayout dhcpLayout;
    private EditText pppoeUsernameEditor;
    private EditText pppoePasswordEditor;
    private TextView wanTypeText;
    private TextView changeWanTypeLink;
    private RippleView actionRipple;
    private Button actionButton;
    /**
     * Host activity stored in onAttach, and used for resources, the dialog builder and the layout
     * inflater; it is null until the fragment is attached.
     */
    private Activity activity;
    private MenuItem menuItem;
    /**
     * Chosen in onAttach from one of two host activities; onCreateView dereferences it without a
     * check, so it must be non-null by then, while doConnect tolerates null.
     */
    private ControllerRegistry connection;
    /**
     * The host activity cast to DeviceProfileListener in onAttach; a host that does not implement
     * it makes that cast throw ClassCastException.
     */
    private DeviceProfileListener callback;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog wanTypeDialog;
    private InputMethodManager inputMethodManager;
    /**
     * Kept disabled so it takes no input; the password field's Done action moves focus here, away
     * from both credential fields.
     */
    private EditText invisibleEditText;
    private String wanType;
    /**
     * 0 selects DHCP and 1 selects PPPoE. Row clicks in the type dialog change it before OK is
     * pressed, Cancel restores it from the visible panel, and doConnect reads it to decide what to
     * send.
     */
    int wanTypeIndex = 1;
    
	//navigation bar
    private Toolbar toolbar;
	/**
	 * Assigned only in the configured branch of onAttach; otherwise it stays null.
	 */
	private DrawerLayout drawerLayout;
    
    /**
     * Needs rootView (set in onCreateView) and activity (set in onAttach). The underline span
     * covers the whole link text, from index 0 to its length, so the link reads as clickable.
     */
    private void bindViews()
    {
    	modelImage = (ImageView) rootView.findViewById(R.id.model_image);
    	wanTypeText = (TextView) rootView.findViewById(R.id.wan_type);
    	changeWanTypeLink = (TextView) rootView.findViewById(R.id.change_wan_type);	    	
    	SpannableString spannable = new SpannableString(activity.getResources().getString(R.string.wan_setup_change_type));
    	spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
    	changeWanTypeLink.setText(spannable);
    	actionRipple = (RippleView) rootView.findViewById(R.id.action_button_ripple);
    	actionButton = (Button) rootView.findViewById(R.id.action_button);
    	pppoeLayout = (RelativeLayout) rootView.findViewById(R.id.pppoe_relativelayout);
    	dhcpLayout = (RelativeLayout) rootView.findViewById(R.id.dhcp_relativelayout);
    	pppoeUsernameEditor = (EditText) rootView.findViewById(R.id.pppoe_username_editor);
    	pppoePasswordEditor = (EditText) rootView.findViewById(R.id.pppoe_password_editor);
    	invisibleEditText = (EditText) rootView.findViewById(R.id.invisible_edittext);
    	invisibleEditText.setEnabled(false); 		
    }
    
    /**
     * Raw AsyncTask: onPreExecute runs on the UI thread, locks the form and copies the
     * credentials; doInBackground calls doConnect off the UI thread; onPostExecute routes to the
     * next screen on the UI thread.
     */
    class WanConnectTask extends AsyncTask
    {        	
    	String username;
        String password;
		@Override
		protected Object doInBackground(Object... params) {			
			// The ripple handler calls execute with an empty String array, and that array arrives
			// as params itself, so the cast to String[] holds.
			return doConnect((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {	            
            // doConnect always returns a Boolean, so this cast cannot fail.
            onConnectResult((Boolean)result);    
		}
		
		@Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	    	
        	// Hiding the ripple and disabling the fields and the type link keeps the user from
        	// starting a second task or changing input while this one runs.
        	actionRipple.setVisibility(View.GONE);
			pppoeUsernameEditor.setEnabled(false);
			pppoePasswordEditor.setEnabled(false);
			changeWanTypeLink.setEnabled(false);			
			// Set for the duration of the task; onConnectResult sets it back to false after
			// routing.
			AppState.isFirstRun = true;
			
			// The text is copied to plain strings here on the UI thread, so the background step
			// never reads the views.
			username = pppoeUsernameEditor.getText().toString();
			password = pppoePasswordEditor.getText().toString();
			Log.d(logTag, "PPPoE account = " + username);
        }
    	
		/**
		 * Result is true whenever a connection exists, whatever the setter calls do. Index 0 calls
		 * setDhcp, index 1 sends the captured credentials, and any other index sends nothing but
		 * still returns true.
		 */
		protected Boolean doConnect(String... params) {
			Boolean didDeviceBoot = false;
			if(connection != null) {
				if(wanTypeIndex == 0) {
					connection.getDeviceManager().setDhcp();
				} else if(wanTypeIndex == 1) {	    			
	    			connection.getDeviceManager().setPppoeCredentials(username, password);
				}				
				
				didDeviceBoot = true;
			}
			return didDeviceBoot;
	        }

	        /**
	         * Three-way routing. If the router is ready and pageIndex is not -356, it goes to the
	         * Wi-Fi screen with retryDelay 1. Otherwise, if didDeviceBoot is true, it goes to the
	         * countdown with retryDelay 2 and isTourShown set. In any other case it goes to the
	         * connection screen with retryDelay 1. Example: connection non-null and isRouterReady
	         * false leads to the countdown.
	         */
	        protected void onConnectResult(Boolean didDeviceBoot) {
	        	Log.d(logTag, "has tcp error code = " + AppState.isRouterReady);
				if(AppState.isRouterReady && AppState.pageIndex != -356)
				{
					AppState.retryDelay = 1;
					callback.navigateTo(AppState.FragmentType.CONNECTWIFIFRAGMENT);
				}
				else if(didDeviceBoot) {
					AppState.retryDelay = 2;
					AppState.isTourShown = true;
					callback.navigateTo(AppState.FragmentType.CONNECTIONCOUNTDOWNFRAGMENT);
				} else {
					AppState.retryDelay = 1;
					callback.navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
				}
				AppState.isFirstRun = false;
	        }		
	}
    
    /**
     * Enables the button and ripple only when both credential fields are non-empty, and returns
     * the same flag. Example: username "abc" with an empty password disables both. The text
     * watchers and both Done actions call it.
     */
    private boolean refreshActionState() {
    	boolean enabled = false;
		if(pppoeUsernameEditor.getText().toString().length() > 0 && pppoePasswordEditor.getText().toString().length() > 0) {
			enabled = true;
			actionButton.setEnabled(true);
			actionRipple.setClickable(true);
			actionRipple.setEnabled(true);			
		} else {
			actionButton.setEnabled(false);
			actionRipple.setClickable(false);
			actionRipple.setEnabled(false);
		}
		return enabled;
    }
    
    /**
     * Builds a fresh dialog on every call. Row clicks only recolor rows and set wanTypeIndex; OK
     * applies the choice to the screen and Cancel reverts the index. Any exception is printed and
     * swallowed, so the dialog simply does not appear.
     */
    private void showWanTypeDialog() {
    	try {
    		dialogBuilder = new AlertDialog.Builder(activity);
        	
        	// Because the dialog cannot be cancelled, only OK or Cancel closes it, so one of the
        	// two always settles wanTypeIndex.
        	dialogBuilder.setCancelable(false);       
            
            View view = activity.getLayoutInflater().inflate(R.layout.alertdialog_wan_type_selection, null);            
            final ListView wanTypeList = (ListView)view.findViewById(R.id.wan_type_list);
            wanTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    		{
    			@Override
    			public void onItemClick(AdapterView<?> parent, View itemView,
    					int position, long id) {
    				Log.d(logTag, "wan type click on " + position);
    				
    				// hightlight selection item and change text color
    				switch(position)
    				{
    					// Only rows 0 and 1 are handled: the tapped row gets the highlight color
    					// and the other row is reset to white. Taps on any other row change
    					// nothing.
    					case 1:
    						wanTypeIndex = position;
    						
                    		View currentItemView1 = getListItemView(position, wanTypeList);
            				View previousItemView1 = getListItemView(position-1, wanTypeList);
            				    					
            				TextView currentTextView1 = (TextView)currentItemView1;
            				TextView previousTextView1 = (TextView)previousItemView1;
            				
            				currentTextView1.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            				previousTextView1.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
            				
    						break;
    					case 0:
    						wanTypeIndex = position;
    						
                    		View currentItemView2 = getListItemView(position, wanTypeList);
            				View previousItemView2 = getListItemView(position+1, wanTypeList);
            				    					
            				TextView currentTextView2 = (TextView)currentItemView2;
            				TextView previousTextView2 = (TextView)previousItemView2;
            				
            				currentTextView2.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            				previousTextView2.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
            				
    						break;
    					default:
    						break;
    				}
    			}    			    			
    		});
            // Applies wanTypeIndex to the screen: sets the label, shows the matching panel and
            // sets the action button state.
            dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.bundle_button_ok), new DialogInterface.OnClickListener() 
            {                    
              public void onClick(DialogInterface dialog, int which) {
            	  // Builds the runtime join point from its static part, this handler and the click
            	  // arguments, so the tracer can log them.
            	  JoinPoint jp = Factory.makeJP(wanTypeOkJoinPoint, this, this, dialog, Conversions.intObject(which));
            	  AspectTracer tracer = AspectTracer.getInstance();
            	  tracer.logCallWithArgs(jp);
            	  Log.d(logTag,"Wan Type Selection = "+ wanTypeIndex);
            	  switch(wanTypeIndex) {
            	  	case 0:             	  		
            	  		inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
            	  		wanTypeText.setText(activity.getResources().getString(R.string.wan_setup_wan_type_dhcp));             	  		
            	  		dhcpLayout.setVisibility(View.VISIBLE);
            	  		pppoeLayout.setVisibility(View.GONE);
            	  		// Clearing the fields fires the text watchers, whose refreshActionState
            	  		// disables the button. The enabling lines must therefore come after the
            	  		// clearing, or DHCP would be left with a disabled button.
            	  		pppoeUsernameEditor.setText("");
            	  		pppoePasswordEditor.setText("");
            	  		actionButton.setEnabled(true);
            	  		actionRipple.setClickable(true);
            			actionRipple.setEnabled(true); 
            	  		break;
            	  	case 1:
            	  		inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
            	  		wanTypeText.setText(activity.getResources().getString(R.string.wan_setup_wan_type_pppoe));
            	  		dhcpLayout.setVisibility(View.GONE);
            	  		pppoeLayout.setVisibility(View.VISIBLE);
            	  		// Starts PPPoE disabled, then refreshActionState turns the button on if
            	  		// both fields still hold text, for example when PPPoE was already selected
            	  		// and credentials had been typed.
            	  		actionButton.setEnabled(false);
            	  		actionRipple.setClickable(false);
            			actionRipple.setEnabled(false);
            			refreshActionState();
            	  		break;
            	  	default:
            	  		break;	            	  	
            	  }
                dialog.dismiss();
              }
            });
            dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.bundle_button_cancel), new DialogInterface.OnClickListener() {                    
              public void onClick(DialogInterface dialog, int which) {
                JoinPoint jp = Factory.makeJP(wanTypeCancelJoinPoint, this, this, dialog, Conversions.intObject(which));
                AspectTracer tracer = AspectTracer.getInstance();
                tracer.logCallWithArgs(jp);
                // Derives the index from the panel on screen: DHCP visible gives 0 and anything
                // else gives 1, which undoes row taps made before Cancel.
                wanTypeIndex = dhcpLayout.getVisibility() == View.VISIBLE ? 0 : 1;
                dialog.dismiss();
              }
            });
                    
           dialogBuilder.setView(view);
            
           wanTypeDialog = dialogBuilder.create();
           wanTypeDialog.show();            
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}    	    	
    }
    
    /**
     * Turns an adapter position into a child index by subtracting the first visible position. When
     * the row is off screen, the adapter builds a new view that is not attached to the list.
     */
    public View getListItemView(int position, ListView listView) {
		View v = null;
		int firstPosition = listView.getFirstVisiblePosition();
		int wantedChild = position - firstPosition;
		// Say, first visible position is 8, you want position 10, wantedChild will now be 2
		// So that means your view is child #2 in the ViewGroup:
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
			// Not visible: let the adapter build the view for this position.
			v = listView.getAdapter().getView(position, null, listView);
		} else {
			v = listView.getChildAt(wantedChild);
		}
		
		return v;
    }
    
    /**
     * Needs toolbar, which onAttach sets. The transparent icon and a click handler that only
     * records the click to the tracer give the navigation button no visible action.
     */
    public void setupNavigation() {
    	toolbar.setNavigationIcon(R.drawable.transparent);
    	
		toolbar.setNavigationOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) {
				JoinPoint jp = Factory.makeJP(navigationClickJoinPoint, this, this, v);
				AspectTracer tracer = AspectTracer.getInstance();
				tracer.logCallWithArgs(jp);
			}
		});
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // getActivity() is valid here because super.onAttach has already run.
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // AppState.isConfigured chooses which host's static getters supply the connection and
        // toolbar; only the configured host supplies a drawer layout.
        if (AppState.isConfigured) {                                                                                    
            connection = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();                                                
        } else {                       
            connection = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        } 
        
        callback =(DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework would never call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);

        // The first item of the inflated menu is kept disabled while this screen is shown.
        menuItem = menu.getItem(0);
        
        if(menuItem != null)
			{
				menuItem.setEnabled(false);
			}
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wan_setup, container, false);        
        
        // setupNavigation and bindViews run before the code below, because the handlers and state
        // setup that follow use the toolbar and the bound views.
        setupNavigation();
        
        bindViews();
        
        // networkMode values 1 to 7 pick the model image; 1 and 4, 2 and 5, and 3 and 6 share
        // images. Any other value leaves the layout's default image.
        if(AppState.networkMode == 1)
        {
        	modelImage.setImageResource(R.drawable.nbg_6815_internet_setup_01);
        }
		else if(AppState.networkMode == 2)
		{
			modelImage.setImageResource(R.drawable.armor_z2_internet_setup_01);
		}
		else if(AppState.networkMode == 3)
		{
			modelImage.setImageResource(R.drawable.nbg_6617_internet_setup_01);
		}
		else if(AppState.networkMode == 4)
		{
			modelImage.setImageResource(R.drawable.nbg_6815_internet_setup_01);
		}
		else if(AppState.networkMode == 5)
		{
			modelImage.setImageResource(R.drawable.armor_z2_internet_setup_01);
		}
		else if(AppState.networkMode == 6)
		{
			modelImage.setImageResource(R.drawable.nbg_6617_internet_setup_01);
		}
    	else if(AppState.networkMode == 7)
		{
    		modelImage.setImageResource(R.drawable.nbg_6604_internet_setup_01);
		}        	
        
        actionRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener()
		{
			@Override
			public void onComplete(RippleView rippleView)
			{
				JoinPoint jp = Factory.makeJP(rippleCompleteJoinPoint, this, this, rippleView);
				AspectTracer tracer = AspectTracer.getInstance();
				tracer.logCallWithArgs(jp);
				// An AsyncTask instance can execute only once, so each ripple completion creates a
				// new task.
				new WanConnectTask().execute(new String[0]);
			}
		});
        
		changeWanTypeLink.setOnClickListener( new View.OnClickListener() 
		{		    
		    @Override
	        public void onClick(View v)
		    {		    	
		    	JoinPoint jp = Factory.makeJP(changeWanTypeClickJoinPoint, this, this, v);
		    	AspectTracer tracer = AspectTracer.getInstance();
		    	tracer.logCallWithArgs(jp);
		    	// The click already arrives on the UI thread, so runOnUiThread runs
		    	// showWanTypeDialog immediately.
		    	activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						showWanTypeDialog();
					}
				});
	        }
		});
		
		// The device's reported type sets the start state. A value equal to "DHCP", ignoring case,
		// gives index 0 and an enabled button; any other value gives PPPoE, index 1, and a button
		// that stays disabled until both fields are filled.
		wanType = connection.getDeviceManager().getEazyWanType();
		wanTypeText.setText(wanType);
		if(wanType.equalsIgnoreCase("DHCP"))
		{
			wanTypeIndex = 0;
    		wanTypeText.setText(activity.getResources().getString(R.string.wan_setup_wan_type_dhcp));
    		dhcpLayout.setVisibility(View.VISIBLE);
    		pppoeLayout.setVisibility(View.GONE);
    		actionButton.setEnabled(true);
    		actionRipple.setClickable(true);
			actionRipple.setEnabled(true);
		}
		else
		{
			wanTypeIndex = 1;
    		wanTypeText.setText(activity.getResources().getString(R.string.wan_setup_wan_type_pppoe));
    		dhcpLayout.setVisibility(View.GONE);
    		pppoeLayout.setVisibility(View.VISIBLE);
    		actionButton.setEnabled(false);
    		actionRipple.setClickable(false);
			actionRipple.setEnabled(false);
		}				
		
		pppoeUsernameEditor.setSingleLine();
		// On Done, moves focus to the password field, hides the system UI and rechecks the button
		// state.
		pppoeUsernameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {										
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					pppoePasswordEditor.requestFocus();									
					
					AppState.hideSystemUi();
					
					refreshActionState();
				}
				
				// Returning false leaves the event unconsumed, so default IME handling still runs.
				return false;
			}
		});
		
		pppoePasswordEditor.setSingleLine();	
		// Forces a Done key on the password keyboard so the listener below has an action to react
		// to.
		pppoePasswordEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		pppoePasswordEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {										
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					// Moves focus to the disabled field and hides the keyboard through the
					// toolbar's window token, then the button state is rechecked.
					invisibleEditText.requestFocus();
					refreshActionState();
					inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
				}
				
				return false;
			}
		});			
		
		// Every edit rechecks the button state; onTextChanged only forwards the change arguments
		// to the tracer.
		pppoeUsernameEditor.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{    
				refreshActionState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				JoinPoint jp = Factory.makeJP(usernameTextChangedJoinPoint, this, this, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
				AspectTracer tracer = AspectTracer.getInstance();
				tracer.logCallWithArgs(jp);
			}        	
		});
		
		pppoePasswordEditor.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{    
				refreshActionState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				JoinPoint jp = Factory.makeJP(passwordTextChangedJoinPoint, this, this, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
				AspectTracer tracer = AspectTracer.getInstance();
				tracer.logCallWithArgs(jp);
			}        	
		});	

        return rootView;
    }

	@Override
	public void onPause()
	{        	
		// The pause is recorded before the superclass handles it.
		JoinPoint jp = Factory.makeJP(onPauseJoinPoint, this, this);
		AspectTracer tracer = AspectTracer.getInstance();
		tracer.logCall(jp);
		super.onPause();
	}
	
	@Override
	public void onResume()
	{        	    	
		// The resume is recorded before the superclass handles it.
		JoinPoint jp = Factory.makeJP(onResumeJoinPoint, this, this);
		AspectTracer tracer = AspectTracer.getInstance();
		tracer.logCall(jp);
		super.onResume();
	}
    
	/**
	 * Static descriptions of traced methods, built once at class load; Factory.makeJP pairs one of
	 * them with the live object and call arguments at each call.
	 */
	private static final JoinPoint.StaticPart onResumeJoinPoint;
	private static final JoinPoint.StaticPart onPauseJoinPoint;
	private static final JoinPoint.StaticPart onBackPressedJoinPoint;
	private static final JoinPoint.StaticPart wanTypeOkJoinPoint;
	private static final JoinPoint.StaticPart wanTypeCancelJoinPoint;
	private static final JoinPoint.StaticPart navigationClickJoinPoint;
	private static final JoinPoint.StaticPart rippleCompleteJoinPoint;
	private static final JoinPoint.StaticPart changeWanTypeClickJoinPoint;
	private static final JoinPoint.StaticPart usernameTextChangedJoinPoint;
	private static final JoinPoint.StaticPart passwordTextChangedJoinPoint;

	static {
		// A single factory, keyed by file name and class, creates every static part below.
		Factory makeJoinPointFactory = new Factory("WanSetupFragment.java",WanSetupFragment.class);
		onResumeJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onResume","com.telvetor.bundlefragment.WanSetupFragment", "","","","void"),122);
		onPauseJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onPause","com.telvetor.bundlefragment.WanSetupFragment", "","","","void"),127);
		onBackPressedJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onBackPressed", "com.telvetor.bundlefragment.WanSetupFragment", "","","","void"), 440);
		wanTypeOkJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.WanSetupFragment$8", "android.content.DialogInterface:int","dialog:which","","void"), 367);
		wanTypeCancelJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.WanSetupFragment$9", "android.content.DialogInterface:int","dialog:which","","void"), 397);
		navigationClickJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.WanSetupFragment$10", "android.view.View","v","","void"), 450);
		rippleCompleteJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onComplete", "com.telvetor.bundlefragment.WanSetupFragment$1", "com.andexert.library.RippleView","rippleView","","void"), 161);
		changeWanTypeClickJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.WanSetupFragment$2", "android.view.View","v","","void"), 168);
		usernameTextChangedJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onTextChanged", "com.telvetor.bundlefragment.WanSetupFragment$5", "java.lang.CharSequence:int:int:int","s:start:before:count","","void"), 234);
		passwordTextChangedJoinPoint = makeJoinPointFactory.makeSJP("method-execution",makeJoinPointFactory.makeMethodSig("1", "onTextChanged", "com.telvetor.bundlefragment.WanSetupFragment$6", "java.lang.CharSequence:int:int:int","s:start:before:count","","void"), 251);
	}
}
