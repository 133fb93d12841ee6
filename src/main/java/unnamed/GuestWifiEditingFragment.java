/*
 * Lets the user view and change a guest Wi-Fi network's SSID and password. onAttach takes a
 * controller and a toolbar from the host activity; onCreateView wires the two editors and starts
 * LoadWifiTask, which reads the enabled flag, SSID, password and security into fields and fills
 * the editors. Text watchers strip rejected characters and restyle each field, and focus listeners
 * plus updateDoneButton toggle the toolbar's done item. Done runs SaveWifiTask, which hands the
 * values to the controller's Wi-Fi manager, sends them, then shows a non-cancelable dialog whose
 * 30-second countdown ends on the flow selection screen. AppState.isFirstRun is raised while a
 * task runs, and the toolbar's done and back handlers ignore taps while it is set.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.lang.invoke.MethodHandles;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.aspectj.runtime.internal.Conversions;

public class GuestWifiEditingFragment extends Fragment
{
  /**
   * Join point parts for the onBackPressed and onResume signatures; goBack and onResume pass them
   * to AspectTracer before doing their work.
   */
  private static JoinPoint.StaticPart backPressedJoinPoint = null;
  private static JoinPoint.StaticPart resumeJoinPoint = null;
  public static final String LOG_TAG;

  /**
   * The null initializers of the two join point fields appear earlier in the class, so they run
   * before this block and the values assigned here are the ones that stay.
   */
  static
  {
    initJoinPoints();
    LOG_TAG = GuestWifiEditingFragment.class.getSimpleName();
  }

  /**
   * ssid, password, wifiEnabled and security start empty or false and are overwritten by
   * LoadWifiTask on a background thread; applySettings then copies ssid and password into the
   * editors.
   */
  private String ssid = "";
  private String password = "";
  private boolean wifiEnabled;
  private String security = "";
  /**
   * Only one of mainActivity and phoneMainActivity is assigned in onAttach, depending on
   * AppState.isConfigured; the other stays null.
   */
  private MainActivity mainActivity;
  private PhoneMainActivity phoneMainActivity;
  private Activity activity;
  private Toolbar toolbar;
  /**
   * Null until onCreateOptionsMenu has run, which is why every code path that touches it checks
   * for null first.
   */
  private MenuItem doneMenuItem;
  private InputMethodManager inputMethodManager;
  private EditText passwordEditor;
  private EditText ssidEditor;
  /**
   * Focus sink: requesting focus on it takes focus away from both editors, and disabling it
   * afterwards keeps it from being typed into.
   */
  private EditText hiddenEditText;
  private TextView passwordHint;
  private TextView ssidHint;
  private TextView passwordTitle;
  private TextView ssidTitle;
  private TextView passwordError;
  private TextView ssidError;
  /**
   * Taken from whichever host activity onAttach resolves; both tasks skip their work and report
   * false when it is null.
   */
  private ControllerRegistry wifiController;
  private ProgressBar progressBar;
  private boolean hasLoaded = false;
  private boolean saving = false;
  private RegexFilter validator;
  private QueryScheduler wifiHelper;
  private boolean ssidChanged = false;
  /**
   * Read together with passwordInvalid by updateDoneButton and the listeners to decide whether the
   * done item starts out enabled.
   */
  private boolean ssidInvalid;
  private boolean passwordInvalid;
  private ScrollView scrollView;
  private RelativeLayout extraView;
  private RelativeLayout descriptionView;
  private TextView countdownText;
  /**
   * Created in SaveWifiTask.showResult and dismissed either by the countdown's onFinish or by
   * onDestroy.
   */
  private AlertDialog dialog;
  private DeviceProfileListener navigator;
  /**
   * Started by message 2 on messageHandler and cancelled in onDestroy, so its onFinish cannot
   * navigate after the fragment is gone.
   */
  private CountDownTimer countDownTimer;
  private AlertDialog.Builder dialogBuilder;
  /**
   * A Handler built without a Looper uses the Looper of the thread that constructs the fragment.
   * Message 0 navigates straight to flow selection; message 2 shows the countdown text and starts
   * a 30-second timer; any other value only reaches super.handleMessage.
   */
  private Handler messageHandler = new Handler()
  {
	    public void handleMessage(Message msg)
	    {
	      switch (msg.what)
	      {
	      default:
	        break;
	      case 0:
	      	navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
	      	break;
	      case 2:
	      	// countdownText must already point at the dialog's text view; showResult assigns it
	      	// before it sends message 2.
	      	countdownText.setVisibility(View.VISIBLE);
	      	// 30,000 ms total with a tick every 1,000 ms, so about thirty ticks before onFinish.
	      	countDownTimer = new CountDownTimer(30000, 1000)
	  	    {
	  	      public void onFinish()
	  	      {
	  	    	// The null check covers a save whose dialog creation failed inside showResult's
	  	    	// try block after this message had already been sent.
	  	    	if (dialog != null) {
	  	    		dialog.dismiss();
	  	    	}
		        // Clearing isFirstRun lets the toolbar handlers respond again on the next screen.
		        AppState.isFirstRun = false;
		        AppState.hideSystemUi();
		        navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
	  	      }

	  	      public void onTick(long millisUntilFinished)
	  	      {
	  	        // Integer division truncates, so 29,400 ms left is shown as 29.
	  	        Log.d(GuestWifiEditingFragment.LOG_TAG, "count down = " + millisUntilFinished / 1000L);
	  	        countdownText.setText(String.valueOf(millisUntilFinished / 1000L));
	  	      }
	  	    }
	  	  .start();
	  	  break;
	      }
	      // Runs for every message after the switch, including the handled ones.
	      super.handleMessage(msg);
	    }
  };

  /**
   * Shows the SSID field as accepted (true) or rejected (false), with message as the error text,
   * and sets the done item to match. Only the rejected state forces the error text visible.
   */
  private void setSsidStatus(boolean valid, String message)
  {
    if (valid) {
      if (this.doneMenuItem != null) {
        this.doneMenuItem.setEnabled(true);
        this.doneMenuItem.setIcon(R.drawable.icon_done);
      }
      // The valid branch leaves the error view's visibility untouched, so an error view shown by
      // an earlier rejection stays visible, now holding message in the pass colour.
      this.ssidError.setText(message);
      this.ssidError.setTextColor(this.activity.getResources().getColor(R.color.color_19ffff));
      this.ssidTitle.setTextColor(this.activity.getResources().getColor(R.color.color_19ffff));
      this.ssidHint.setTextColor(this.activity.getResources().getColor(R.color.color_19ffff));
      this.ssidEditor.setBackgroundResource(R.drawable.shadow_pass);
    } else {
      if (this.doneMenuItem != null) {
        this.doneMenuItem.setEnabled(false);
        this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
      }
      this.ssidError.setText(message);
      this.ssidError.setVisibility(View.VISIBLE);
      this.ssidError.setTextColor(this.activity.getResources().getColor(R.color.color_fc942c));
      this.ssidTitle.setTextColor(this.activity.getResources().getColor(R.color.color_bdbdbd));
      this.ssidHint.setTextColor(this.activity.getResources().getColor(R.color.color_fc942c));
      this.ssidEditor.setBackgroundResource(R.drawable.shadow_error);
    }
  }

  /**
   * Password counterpart of setSsidStatus: valid enables the done item and uses the pass colours,
   * invalid disables it, shows message in the error view and uses the error colours. It sets the
   * done item on its own; in the text watchers, afterTextChanged then calls updateDoneButton,
   * whose result is the one that stays.
   */
  private void setPasswordStatus(boolean valid, String message)
  {
    if (valid) {
      if (this.doneMenuItem != null) {
        this.doneMenuItem.setEnabled(true);
        this.doneMenuItem.setIcon(R.drawable.icon_done);
      }
      this.passwordError.setText(message);
      this.passwordError.setTextColor(this.activity.getResources().getColor(R.color.color_19ffff));
      this.passwordTitle.setTextColor(this.activity.getResources().getColor(R.color.color_19ffff));
      this.passwordHint.setTextColor(this.activity.getResources().getColor(R.color.color_19ffff));
      this.passwordEditor.setBackgroundResource(R.drawable.shadow_pass);
    } else {
      if (this.doneMenuItem != null) {
        this.doneMenuItem.setEnabled(false);
        this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
      }
      this.passwordError.setText(message);
      this.passwordError.setVisibility(View.VISIBLE);
      this.passwordError.setTextColor(this.activity.getResources().getColor(R.color.color_fc942c));
      this.passwordTitle.setTextColor(this.activity.getResources().getColor(R.color.color_bdbdbd));
      this.passwordHint.setTextColor(this.activity.getResources().getColor(R.color.color_fc942c));
      this.passwordEditor.setBackgroundResource(R.drawable.shadow_error);
    }
  }

  /**
   * Sets the done item twice: first from the two invalid flags, then from whether both editors
   * hold text. The second check runs last and decides the final state. For SSID "Guest" and an
   * empty password the item ends disabled; for "Guest" and "abc" it ends enabled, because length
   * rules are only enforced when done is tapped.
   */
  private void updateDoneButton()
  {
    if ((!this.ssidInvalid) && (!this.passwordInvalid)) {
      if ((!this.ssidInvalid) && (!this.passwordInvalid)) {
        if (this.doneMenuItem != null) {
          this.doneMenuItem.setEnabled(true);
          this.doneMenuItem.setIcon(R.drawable.icon_done);
        }
      } else if (this.doneMenuItem != null) {
        this.doneMenuItem.setEnabled(false);
        this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
      }
    } else if (this.doneMenuItem != null) {
      this.doneMenuItem.setEnabled(false);
      this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
    }
    // Both fields must be non-empty for the done button to be enabled
    if ((this.ssidEditor.getText().toString().length() != 0) && (this.passwordEditor.getText().toString().length() != 0)) {
      if (this.doneMenuItem != null) {
        this.doneMenuItem.setEnabled(true);
        this.doneMenuItem.setIcon(R.drawable.icon_done);
      }
    } else if (this.doneMenuItem != null) {
      this.doneMenuItem.setEnabled(false);
      this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
    }
  }

  /**
   * Builds the static join point parts with AspectJ's Factory; the one for onBackPressed is logged
   * by goBack and the one for onResume by onResume.
   */
  private static void initJoinPoints() {
    Factory factory = new Factory("GuestWifiEditingFragment.java", GuestWifiEditingFragment.class);
    backPressedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.GuestWifiEditingFragment", "", "", "", "void"), 158);
    resumeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.GuestWifiEditingFragment", "", "", "", "void"), 176);
  }

  /**
   * Logs the back-pressed join point through AspectTracer, then returns to the guest Wi-Fi info
   * screen without saving anything.
   */
  public void goBack()
  {
	  JoinPoint abstractJoinPoint = Factory.makeJP(backPressedJoinPoint, this, this);
	  AspectTracer.getInstance().logCall(abstractJoinPoint);
	  navigator.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
  }

  /**
   * Needs the toolbar that onAttach took from the host activity; with a null toolbar no listeners
   * are attached. onCreateView calls it each time the view is built, replacing any earlier
   * listeners.
   */
  public void setupToolbar() {
    if (this.toolbar != null) {
      this.toolbar.setNavigationIcon(R.drawable.icon_back);
      this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
      {
    	// Each anonymous listener builds its own join point part once, in its static initializer.
    	private static JoinPoint.StaticPart joinPointPart = null;

    	static {
    		initJoinPoint();
    	}

    	/**
    	 * static JoinPoints preclass
    	 */
    	private static void initJoinPoint() {
    		Factory factory = new Factory(
    				"GuestWifiEditingFragment.java", MethodHandles.lookup().lookupClass());
    		joinPointPart = factory.makeSJP("method-execution",
    				factory.makeMethodSig("1",
    				"onMenuItemClick", "com.telvetor.fragment.GuestWifiEditingFragment$9",
    				"android.view.MenuItem", "item", "", "boolean")
    				, 818);
    	}

        // Does not check which item was clicked. With isFirstRun clear, it saves only when the
        // SSID has at least 1 character and the password at least 8; otherwise it flags whichever
        // field is short. For SSID "Guest" and password "abc", only the password error is shown
        // and nothing is saved.
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
        	JoinPoint abstractJoinPoint = Factory.makeJP(joinPointPart, this, this, item);
    		AspectTracer.getInstance().logCallWithArgs(abstractJoinPoint);
          if (!AppState.isFirstRun) {
            if ((GuestWifiEditingFragment.this.ssidEditor.getText().toString().length() >= 1) && (GuestWifiEditingFragment.this.passwordEditor.getText().toString().length() >= 8))
            {
              // Hides the keyboard before the task starts; SaveWifiTask.onPreExecute then moves
              // focus to the hidden field.
              GuestWifiEditingFragment.this.inputMethodManager.hideSoftInputFromWindow(GuestWifiEditingFragment.this.toolbar.getApplicationWindowToken(), 0);
              // The empty String array is only cast in doInBackground; saveSettings reads the
              // values SaveWifiTask copied from the editors in onPreExecute.
              new GuestWifiEditingFragment.SaveWifiTask().execute(new String[0]);
            }
            else if ((GuestWifiEditingFragment.this.ssidEditor.getText().toString().length() < 1) && (GuestWifiEditingFragment.this.passwordEditor.getText().toString().length() >= 8))
            {
              GuestWifiEditingFragment.this.setSsidStatus(false, GuestWifiEditingFragment.this.activity.getResources().getString(R.string.edittext_length_required_1));
            }
            else if ((GuestWifiEditingFragment.this.ssidEditor.getText().toString().length() >= 1) && (GuestWifiEditingFragment.this.passwordEditor.getText().toString().length() < 8))
            {
              GuestWifiEditingFragment.this.setPasswordStatus(false, GuestWifiEditingFragment.this.activity.getResources().getString(R.string.edittext_length_required_8));
            }
            else if ((GuestWifiEditingFragment.this.ssidEditor.getText().toString().length() < 1) && (GuestWifiEditingFragment.this.passwordEditor.getText().toString().length() < 8))
            {
              // Both fields are short, so both get their error styling and the done item ends
              // disabled.
              GuestWifiEditingFragment.this.setSsidStatus(false, GuestWifiEditingFragment.this.activity.getResources().getString(R.string.edittext_length_required_1));
              GuestWifiEditingFragment.this.setPasswordStatus(false, GuestWifiEditingFragment.this.activity.getResources().getString(R.string.edittext_length_required_8));
            }
          }
          return false;
        }
      });
      this.toolbar.setNavigationOnClickListener(new View.OnClickListener()
      {
	private static JoinPoint.StaticPart joinPointPart = null;

	static {
		initJoinPoint();
	}

	/**
	 * static JoinPoints preclass
	 */
	private static void initJoinPoint() {
		Factory factory = new Factory(
				"GuestWifiEditingFragment.java", MethodHandles.lookup().lookupClass());
		joinPointPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1",
				"onClick", "com.telvetor.fragment.GuestWifiEditingFragment$10",
				"android.view.View", "v", "", "void")
				, 837);
	}
	
        // Ignored while a load or save is in progress. Otherwise it hides the keyboard and the
        // system UI, then goes to the guest Wi-Fi info screen without saving; each branch on
        // getGuestWiFi() leads to the same screen.
        public void onClick(View v)
        {
        	JoinPoint abstractJoinPoint = Factory.makeJP(joinPointPart, this, this, v);
    		AspectTracer.getInstance().logCallWithArgs(abstractJoinPoint);
          if (!AppState.isFirstRun) {
            GuestWifiEditingFragment.this.inputMethodManager.hideSoftInputFromWindow(GuestWifiEditingFragment.this.toolbar.getApplicationWindowToken(), 0);

            AppState.hideSystemUi();
            if (AppState.featureInfo.getGuestWiFi() == 902)
            	navigator.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
            else if (AppState.featureInfo.getGuestWiFi() == 901) {
            	navigator.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
            }else{
            	navigator.navigateTo(AppState.FragmentType.GUESTWIFIINFOFRAGMENT);
            }
          }
        }
      });
    }
  }

  /**
   * The host must be a PhoneMainActivity when AppState.isConfigured is set, a MainActivity
   * otherwise, and a DeviceProfileListener in either case; any other host makes a cast throw
   * ClassCastException.
   */
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    this.activity = activity;
    if (AppState.isConfigured) {
      this.phoneMainActivity = ((PhoneMainActivity)activity);
      this.wifiController = this.phoneMainActivity.getDataManager();
      this.toolbar = this.phoneMainActivity.getToolbar();
    } else {
      this.mainActivity = ((MainActivity)activity);
      this.wifiController = this.mainActivity.getGatewayManager();
      this.toolbar = this.mainActivity.getToolbar();
    }
    this.navigator = ((DeviceProfileListener)activity);
    // "input_method" is the input method service name, used to hide the soft keyboard from the
    // toolbar's window token.
    this.inputMethodManager = ((InputMethodManager)getActivity().getApplicationContext().getSystemService("input_method"));
    this.validator = new RegexFilter();
    // A single character class: any one of single quote, backtick, double quote, <, >, ^ or $
    // counts as a match; the SSID watcher strips every match with replaceAll.
    this.validator.setPattern("['`\"<>^$]");
    // Built here but only started in onResume and stopped in onPause, so it runs only while the
    // fragment is resumed.
    this.wifiHelper = new QueryScheduler(activity, this.wifiController);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is never called and doneMenuItem stays null.
    setHasOptionsMenu(true);
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_done, menu);
    // The first item of menu_done becomes the done item that the validation code enables and
    // disables.
    this.doneMenuItem = menu.getItem(0);
  }

  /**
   * Order matters here: setupToolbar needs the toolbar from onAttach; each editor gets its initial
   * text before its TextWatcher is added, so that text is not validated; LoadWifiTask starts last,
   * and its setText calls do run the watchers.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_guest_wifi_editing, container, false);
    setupToolbar();
    
    this.progressBar = ((ProgressBar)rootView.findViewById(R.id.guest_wifi_loading_progressbar));
    this.hiddenEditText = ((EditText)rootView.findViewById(R.id.invisible_edittext));
    this.scrollView = ((ScrollView)rootView.findViewById(R.id.guest_wifi_editing_scrollView));
    this.extraView = ((RelativeLayout)rootView.findViewById(R.id.guest_wifi_editing_extraview));
    this.descriptionView = ((RelativeLayout)rootView.findViewById(R.id.guest_wifi_editing_description));
    this.ssidTitle = ((TextView)rootView.findViewById(R.id.guest_wifi_editing_ssid_title));
    this.passwordTitle = ((TextView)rootView.findViewById(R.id.guest_wifi_editing_password_title));
    this.ssidEditor = ((EditText)rootView.findViewById(R.id.guest_wifi_editing_ssid_editor));
    this.passwordEditor = ((EditText)rootView.findViewById(R.id.guest_wifi_editing_password_editor));
    this.ssidHint = ((TextView)rootView.findViewById(R.id.guest_wifi_editing_ssid_editor_hint));
    this.passwordHint = ((TextView)rootView.findViewById(R.id.guest_wifi_editing_password_editor_hint));
    this.ssidError = ((TextView)rootView.findViewById(R.id.guest_wifi_editing_ssid_editor_error));
    this.passwordError = ((TextView)rootView.findViewById(R.id.guest_wifi_editing_password_editor_error));
    // Both counters stay hidden until an editor gains focus.
    this.ssidHint.setVisibility(View.GONE);
    this.passwordHint.setVisibility(View.GONE);
    Log.d(LOG_TAG, "Init Wi-Fi SSID = " + this.ssid);
    this.ssidTitle.setTextColor(this.activity.getResources().getColor(R.color.color_d1d1d1));
    // 6 is the IME "done" action, and the editor action listeners below react only to actionId 6.
    this.ssidEditor.setImeOptions(6);
    this.ssidEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {	
    	private static JoinPoint.StaticPart joinPointPart = null;

    	static {
    		initJoinPoint();
    	}

    	/**
    	 * static JoinPoints preclass
    	 */
    	private static void initJoinPoint() {
    		Factory factory = new Factory(
    				"GuestWifiEditingFragment.java", MethodHandles.lookup().lookupClass());
    		joinPointPart = factory.makeSJP("method-execution",
    				factory.makeMethodSig("1",
    				"onFocusChange", "com.telvetor.fragment.GuestWifiEditingFragment$2",
    				"android.view.View:boolean", "v:hasFocus", "", "void")
    				, 214);
    	}
    	
      // hasFocus is not read, so this styling is applied on both focus gain and focus loss.
      public void onFocusChange(View view, boolean hasFocus) {
    	JoinPoint abstractJoinPoint = Factory.makeJP(joinPointPart, this, this
    			, view, Conversions.booleanObject(hasFocus));
		AspectTracer.getInstance().logCallWithArgs(abstractJoinPoint);
        // Re-enables the hidden field that a finished load, save or password done key disabled, so
        // it can take focus again later.
        GuestWifiEditingFragment.this.hiddenEditText.setEnabled(true);
        GuestWifiEditingFragment.this.ssidHint.setVisibility(View.VISIBLE);
        GuestWifiEditingFragment.this.passwordHint.setVisibility(View.GONE);
        GuestWifiEditingFragment.this.ssidTitle.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_19ffff));
        GuestWifiEditingFragment.this.ssidHint.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_19ffff));
        GuestWifiEditingFragment.this.ssidEditor.setBackgroundResource(R.drawable.shadow_pass);
        // Clears both error texts on every focus change, so an earlier rejection message
        // disappears once the user returns to a field.
        GuestWifiEditingFragment.this.ssidError.setText("");
        GuestWifiEditingFragment.this.passwordTitle.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_d1d1d1));
        GuestWifiEditingFragment.this.passwordHint.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_d1d1d1));
        GuestWifiEditingFragment.this.passwordEditor.setBackgroundResource(R.drawable.shadow_normal);
        GuestWifiEditingFragment.this.passwordError.setText("");
        // Decides the done item only from the two invalid flags; emptiness is not checked until
        // updateDoneButton runs.
        if ((!GuestWifiEditingFragment.this.ssidInvalid) && (!GuestWifiEditingFragment.this.passwordInvalid)) {
          if ((!GuestWifiEditingFragment.this.ssidInvalid) && (!GuestWifiEditingFragment.this.passwordInvalid)) {
            if (GuestWifiEditingFragment.this.doneMenuItem != null) {
              GuestWifiEditingFragment.this.doneMenuItem.setEnabled(true);
              GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done);
            }
          } else if (GuestWifiEditingFragment.this.doneMenuItem != null) {
            GuestWifiEditingFragment.this.doneMenuItem.setEnabled(false);
            GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
          }
        } else if (GuestWifiEditingFragment.this.doneMenuItem != null) {
          GuestWifiEditingFragment.this.doneMenuItem.setEnabled(false);
          GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
        }
      }
    });
    this.ssidEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      // On the done key, hides the SSID counter, moves focus to the password editor with the
      // cursor at its end, hides the system UI and refreshes the done item. Returning false leaves
      // the action unconsumed, so the default handling still runs.
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        if (actionId == 6) {
          GuestWifiEditingFragment.this.ssidHint.setVisibility(View.GONE);
          GuestWifiEditingFragment.this.passwordEditor.requestFocus();
          GuestWifiEditingFragment.this.passwordEditor.setSelection(GuestWifiEditingFragment.this.passwordEditor.getText().length());

          AppState.hideSystemUi();
          GuestWifiEditingFragment.this.updateDoneButton();
        }
        return false;
      }
    });
    // Set before the TextWatcher is attached, so this initial text skips validation.
    this.ssidEditor.setText(this.ssid);
    // Validates the SSID on every edit: onTextChanged strips rejected characters and styles the
    // field, afterTextChanged updates the "n/26" counter and the done item.
    this.ssidEditor.addTextChangedListener(new TextWatcher()
    {
      private boolean hasPatternMatch;
      private boolean hasUnsafeChar;
      private boolean hasText;
      
      private static JoinPoint.StaticPart joinPointPart = null;

      static {
        initJoinPoint();
      }

  	/**
  	 * static JoinPoints preclass
  	 */
  	private static void initJoinPoint() {
  		Factory factory = new Factory(
  				"GuestWifiEditingFragment.java", MethodHandles.lookup().lookupClass());
  		joinPointPart = factory.makeSJP("method-execution",
  				factory.makeMethodSig("1",
  				"onTextChanged", "com.telvetor.fragment.GuestWifiEditingFragment$4",
  				"java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void")
  				, 287);
  	}

      public void afterTextChanged(Editable s)
      {
        // Counts the current text, so "Guest" shows "5/26"; 26 is only displayed here, not
        // enforced.
        GuestWifiEditingFragment.this.ssidHint.setText(String.valueOf(GuestWifiEditingFragment.this.ssidEditor.getText().length()) + "/26");
        if ((!GuestWifiEditingFragment.this.ssidInvalid) && (!GuestWifiEditingFragment.this.passwordInvalid)) {
          if ((!GuestWifiEditingFragment.this.ssidInvalid) && (!GuestWifiEditingFragment.this.passwordInvalid)) {
            if (GuestWifiEditingFragment.this.doneMenuItem != null) {
              GuestWifiEditingFragment.this.doneMenuItem.setEnabled(true);
              GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done);
            }
          } else if (GuestWifiEditingFragment.this.doneMenuItem != null) {
            GuestWifiEditingFragment.this.doneMenuItem.setEnabled(false);
            GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
          }
        } else if (GuestWifiEditingFragment.this.doneMenuItem != null) {
          GuestWifiEditingFragment.this.doneMenuItem.setEnabled(false);
          GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
        }
        GuestWifiEditingFragment.this.updateDoneButton();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Uses the loaded ssid field rather than the editor text; afterTextChanged replaces this
        // with the editor's current length.
        GuestWifiEditingFragment.this.ssidHint.setText(GuestWifiEditingFragment.this.ssid.length() + "/26");
      }

      // Reads the editor's whole current text rather than s and runs both RegexFilter checks on
      // it. When setText removes characters, this watcher is called again on the shortened text;
      // the repeats stop once an edit passes both checks and no setText is made.
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
    	JoinPoint abstractJoinPoint = Factory.makeJP(joinPointPart, this, this
    			, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
		AspectTracer.getInstance().logCallWithArgs(abstractJoinPoint);
        String str = GuestWifiEditingFragment.this.ssidEditor.getText().toString();
        this.hasPatternMatch = GuestWifiEditingFragment.this.validator.findMatch(str);
        this.hasUnsafeChar = GuestWifiEditingFragment.this.validator.containsUnsafeChar(str);

        if (GuestWifiEditingFragment.this.ssidEditor.getText().length() >= 0) {
          this.hasText = true;
        }
        else
        {
          this.hasText = false;
        }
        // Remove the rejected character(s) that were just typed
        if (this.hasPatternMatch) {
          // Removes every character the validator's pattern rejects, wherever it is, and moves the
          // cursor to the end. For "abc<" this gives "abc"; for "ab<c" it also gives "abc". The
          // setText call fires this watcher again, which then checks the shortened text.
          GuestWifiEditingFragment.this.ssidEditor.setText(str.replaceAll(GuestWifiEditingFragment.this.validator.getPattern(), ""));
          GuestWifiEditingFragment.this.ssidEditor.setSelection(GuestWifiEditingFragment.this.ssidEditor.getText().length());
          GuestWifiEditingFragment.this.setSsidStatus(false, GuestWifiEditingFragment.this.getResources().getString(R.string.edittext_no_support_character));
          GuestWifiEditingFragment.this.ssidInvalid = false;
        } else if (this.hasUnsafeChar) {
          // Drops the character at start, the position of the edit. When it is the last char it is
          // cut off; otherwise charCount removes a whole code point, so a supplementary character
          // typed after "ab" (text length 4, start 2, which is not 3) goes through the else branch
          // and both its chars are removed, giving "ab".
          if (start == str.length() - 1) {
            GuestWifiEditingFragment.this.ssidEditor.setText(str.substring(0, start));
            // The cursor always moves to the end, even when the removed character was in the
            // middle.
            GuestWifiEditingFragment.this.ssidEditor.setSelection(GuestWifiEditingFragment.this.ssidEditor.getText().length());
          } else {
            GuestWifiEditingFragment.this.ssidEditor.setText(str.substring(0, start) + str.substring(start + Character.charCount(str.codePointAt(start))));
            GuestWifiEditingFragment.this.ssidEditor.setSelection(GuestWifiEditingFragment.this.ssidEditor.getText().length());
          }
          GuestWifiEditingFragment.this.setSsidStatus(false, GuestWifiEditingFragment.this.getResources().getString(R.string.edittext_no_support_character));
          GuestWifiEditingFragment.this.ssidInvalid = false;
        } else {
          // Accepted text clears the error message and restores the pass styling.
          GuestWifiEditingFragment.this.setSsidStatus(true, "");
          GuestWifiEditingFragment.this.ssidInvalid = false;
        }
      }
    });
    this.passwordEditor.setImeOptions(6);
    // Mirror of the SSID focus listener with the password field highlighted; it also reveals
    // extraView and scrolls down to the description.
    this.passwordEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      private static JoinPoint.StaticPart joinPointPart = null;

      static {
        initJoinPoint();
      }

  	/**
  	 * static JoinPoints preclass
  	 */
  	private static void initJoinPoint() {
  		Factory factory = new Factory(
  				"GuestWifiEditingFragment.java", MethodHandles.lookup().lookupClass());
  		joinPointPart = factory.makeSJP("method-execution",
  				factory.makeMethodSig("1",
  				"onFocusChange", "com.telvetor.fragment.GuestWifiEditingFragment$5",
  				"android.view.View:boolean", "v:hasFocus", "", "void")
  				, 367);
  	}
  	
      public void onFocusChange(View v, boolean hasFocus)
      {
    	JoinPoint abstractJoinPoint = Factory.makeJP(joinPointPart, this, this
    			, v, Conversions.booleanObject(hasFocus));
		AspectTracer.getInstance().logCallWithArgs(abstractJoinPoint);
        GuestWifiEditingFragment.this.hiddenEditText.setEnabled(true);
        GuestWifiEditingFragment.this.ssidHint.setVisibility(View.GONE);
        
        GuestWifiEditingFragment.this.passwordHint.setVisibility(View.VISIBLE);
        GuestWifiEditingFragment.this.ssidTitle.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_bdbdbd));
        GuestWifiEditingFragment.this.ssidHint.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_bdbdbd));
        GuestWifiEditingFragment.this.ssidEditor.setBackgroundResource(R.drawable.shadow_normal);
        GuestWifiEditingFragment.this.ssidError.setText("");
        
        GuestWifiEditingFragment.this.passwordTitle.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_19ffff));
        GuestWifiEditingFragment.this.passwordHint.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_19ffff));
        GuestWifiEditingFragment.this.passwordEditor.setBackgroundResource(R.drawable.shadow_pass);
        GuestWifiEditingFragment.this.passwordError.setText("");
        if ((!GuestWifiEditingFragment.this.ssidInvalid) && (!GuestWifiEditingFragment.this.passwordInvalid)) {
          if ((!GuestWifiEditingFragment.this.ssidInvalid) && (!GuestWifiEditingFragment.this.passwordInvalid)) {
            if (GuestWifiEditingFragment.this.doneMenuItem != null) {
              GuestWifiEditingFragment.this.doneMenuItem.setEnabled(true);
              GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done);
            }
          } else if (GuestWifiEditingFragment.this.doneMenuItem != null) {
            GuestWifiEditingFragment.this.doneMenuItem.setEnabled(false);
            GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
          }
        } else if (GuestWifiEditingFragment.this.doneMenuItem != null) {
          GuestWifiEditingFragment.this.doneMenuItem.setEnabled(false);
          GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
        }
        GuestWifiEditingFragment.this.extraView.setVisibility(View.VISIBLE);
        // Posting defers the scroll to a later pass on the UI thread, after extraView's visibility
        // change has had a chance to be laid out, so descriptionView's top reflects the revealed
        // view.
        GuestWifiEditingFragment.this.scrollView.measure(0, 0);
        GuestWifiEditingFragment.this.scrollView.post(new Runnable() {
			public void run() {
				GuestWifiEditingFragment.this.scrollView.scrollTo(0, GuestWifiEditingFragment.this.descriptionView.getTop());
			}
		});
      }
    });
    this.passwordEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      // On the done key, hides the counter, refreshes the done item, parks focus on the hidden
      // field and disables it, hides the keyboard and collapses extraView, ending password
      // editing.
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        if (actionId == 6) {
          GuestWifiEditingFragment.this.passwordHint.setVisibility(View.GONE);

          AppState.hideSystemUi();
          GuestWifiEditingFragment.this.updateDoneButton();
          GuestWifiEditingFragment.this.hiddenEditText.requestFocus();
          GuestWifiEditingFragment.this.hiddenEditText.setEnabled(false);
          GuestWifiEditingFragment.this.inputMethodManager.hideSoftInputFromWindow(GuestWifiEditingFragment.this.toolbar.getApplicationWindowToken(), 0);
          GuestWifiEditingFragment.this.extraView.setVisibility(View.GONE);
        }
        return false;
      }
    });
    // Set before the password watcher is attached, so this initial text is not checked.
    this.passwordEditor.setText(this.password);
    // Validates the password on every edit and keeps the "n/63" counter; an 8-character password
    // shows "8/63".
    this.passwordEditor.addTextChangedListener(new TextWatcher()
    {
      private boolean hasPatternMatch;
      private boolean hasUnsafeChar;
      private boolean hasText;

      private static JoinPoint.StaticPart joinPointPart = null;

      static {
        initJoinPoint();
      }

  	/**
  	 * static JoinPoints preclass
  	 */
  	private static void initJoinPoint() {
  		Factory factory = new Factory(
  				"GuestWifiEditingFragment.java", MethodHandles.lookup().lookupClass());
  		joinPointPart = factory.makeSJP("method-execution",
  				factory.makeMethodSig("1",
  				"onTextChanged", "com.telvetor.fragment.GuestWifiEditingFragment$7",
  				"java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void")
  				, 451);
  	}
  	
      public void afterTextChanged(Editable s)
      {
        if ((!GuestWifiEditingFragment.this.ssidInvalid) && (!GuestWifiEditingFragment.this.passwordInvalid)) {
          if ((!GuestWifiEditingFragment.this.ssidInvalid) && (!GuestWifiEditingFragment.this.passwordInvalid)) {
            if (GuestWifiEditingFragment.this.doneMenuItem != null) {
              GuestWifiEditingFragment.this.doneMenuItem.setEnabled(true);
              GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done);
            }
          } else if (GuestWifiEditingFragment.this.doneMenuItem != null) {
            GuestWifiEditingFragment.this.doneMenuItem.setEnabled(false);
            GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
          }
        } else if (GuestWifiEditingFragment.this.doneMenuItem != null) {
          GuestWifiEditingFragment.this.doneMenuItem.setEnabled(false);
          GuestWifiEditingFragment.this.doneMenuItem.setIcon(R.drawable.icon_done_disable);
        }
        GuestWifiEditingFragment.this.passwordHint.setText(String.valueOf(GuestWifiEditingFragment.this.passwordEditor.getText().length()) + "/63");
        GuestWifiEditingFragment.this.updateDoneButton();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        GuestWifiEditingFragment.this.passwordHint.setText(GuestWifiEditingFragment.this.password.length() + "/63");
      }

      // Checks the whole current text with containsControlOrWideChar. As in the SSID watcher, a
      // removal through setText calls this watcher again on the shorter text until the text
      // passes.
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
    	JoinPoint abstractJoinPoint = Factory.makeJP(joinPointPart, this, this
    			, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
		AspectTracer.getInstance().logCallWithArgs(abstractJoinPoint);
        String str = GuestWifiEditingFragment.this.passwordEditor.getText().toString();
        this.hasPatternMatch = false;
        this.hasUnsafeChar = GuestWifiEditingFragment.this.validator.containsControlOrWideChar(str);
        if (GuestWifiEditingFragment.this.passwordEditor.getText().length() >= 0) {
          this.hasText = true;
        }
        else
        {
          this.hasText = false;
        }
        // Remove the rejected character(s) that were just typed
        if (this.hasPatternMatch) {
          if (start == str.length() - 1) {
            GuestWifiEditingFragment.this.passwordEditor.setText(str.substring(0, start));
            GuestWifiEditingFragment.this.passwordEditor.setSelection(GuestWifiEditingFragment.this.passwordEditor.getText().length());
          } else {
            GuestWifiEditingFragment.this.passwordEditor.setText(str.substring(0, start) + str.substring(start + 1, str.length()));
            GuestWifiEditingFragment.this.passwordEditor.setSelection(GuestWifiEditingFragment.this.passwordEditor.getText().length());
          }
          GuestWifiEditingFragment.this.setPasswordStatus(false, GuestWifiEditingFragment.this.getResources().getString(R.string.edittext_no_support_character));
          GuestWifiEditingFragment.this.passwordInvalid = false;
        } else if (this.hasUnsafeChar) {
          // Same removal as in the SSID watcher: the char at start is cut when it is the last one,
          // otherwise a full code point is removed using charCount, and the cursor goes to the
          // end.
          if (start == str.length() - 1) {
            GuestWifiEditingFragment.this.passwordEditor.setText(str.substring(0, start));
            GuestWifiEditingFragment.this.passwordEditor.setSelection(GuestWifiEditingFragment.this.passwordEditor.getText().length());
          } else {
            GuestWifiEditingFragment.this.passwordEditor.setText(str.substring(0, start) + str.substring(start + Character.charCount(str.codePointAt(start))));
            GuestWifiEditingFragment.this.passwordEditor.setSelection(GuestWifiEditingFragment.this.passwordEditor.getText().length());
          }
          GuestWifiEditingFragment.this.setPasswordStatus(false, GuestWifiEditingFragment.this.getResources().getString(R.string.edittext_no_support_character));
          GuestWifiEditingFragment.this.passwordInvalid = false;
        } else {
          // A passing password clears its error text and restores the pass styling.
          GuestWifiEditingFragment.this.setPasswordStatus(true, "");
          GuestWifiEditingFragment.this.passwordInvalid = false;
        }
      }
    });
    this.hiddenEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      private static JoinPoint.StaticPart joinPointPart = null;

      static {
        initJoinPoint();
      }

  	/**
  	 * static JoinPoints preclass
  	 */
  	private static void initJoinPoint() {
  		Factory factory = new Factory(
  				"GuestWifiEditingFragment.java", MethodHandles.lookup().lookupClass());
  		joinPointPart = factory.makeSJP("method-execution",
  				factory.makeMethodSig("1",
  				"onFocusChange", "com.telvetor.fragment.GuestWifiEditingFragment$8",
  				"android.view.View:boolean", "v:hasFocus", "", "void")
  				, 530);
  	}
  	
      // Resets both fields to neutral colours and hides both counters whenever focus moves to or
      // from the hidden field; error texts are left as they are.
      public void onFocusChange(View v, boolean hasFocus)
      {
    	JoinPoint abstractJoinPoint = Factory.makeJP(joinPointPart, this, this
    			, v, Conversions.booleanObject(hasFocus));
		AspectTracer.getInstance().logCallWithArgs(abstractJoinPoint);
        GuestWifiEditingFragment.this.ssidHint.setVisibility(View.GONE);
        GuestWifiEditingFragment.this.passwordHint.setVisibility(View.GONE);
        GuestWifiEditingFragment.this.ssidTitle.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_bdbdbd));
        GuestWifiEditingFragment.this.ssidHint.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_bdbdbd));
        GuestWifiEditingFragment.this.ssidEditor.setBackgroundResource(R.drawable.shadow_normal);
        GuestWifiEditingFragment.this.passwordTitle.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_bdbdbd));
        GuestWifiEditingFragment.this.passwordHint.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_bdbdbd));
        GuestWifiEditingFragment.this.passwordEditor.setBackgroundResource(R.drawable.shadow_normal);
      }
    });
    // A new load starts each time the view is created, and its result overwrites whatever the
    // editors hold.
    new GuestWifiEditingFragment.LoadWifiTask().execute(new String[0]);
    return rootView;
  }

  /**
   * Cancels the countdown and dismisses the dialog first, so the timer's onFinish cannot navigate
   * after the fragment is destroyed.
   */
  public void onDestroy()
  {
    if (this.countDownTimer != null) {
      this.countDownTimer.cancel();
    }
    if (this.dialog != null) {
      this.dialog.dismiss();
    }
    super.onDestroy();
  }

  /**
   * Logs the resume join point, then starts wifiHelper; onPause stops it, so it runs only between
   * these two callbacks.
   */
  public void onResume() {
	  JoinPoint abstractJoinPoint = Factory.makeJP(resumeJoinPoint, this, this);
	  AspectTracer.getInstance().logCall(abstractJoinPoint);
	  super.onResume();
	  this.wifiHelper.start();
  }

  public void onPause() {
	  super.onPause();
	  wifiHelper.stop();
  }

  /**
   * Raw AsyncTask that saves the editor values. onPreExecute copies the text on the UI thread,
   * saveSettings runs in the background, and showResult runs back on the UI thread.
   */
  class SaveWifiTask extends AsyncTask
  {
    /**
     * These shadow the fragment's ssid and password. The values saved come from the editors, and a
     * save does not update the fragment's loaded fields.
     */
    private String ssid;
    private String password;

    SaveWifiTask()
    {
    }

    /**
     * Returns false without sending when there is no controller. Otherwise it stages the loaded
     * enabled flag (never changed on this screen), the SSID and the password, then calls sendData.
     * True only means sendData returned; its outcome is not inspected.
     */
    protected Boolean saveSettings(String[] params)
    {
      Boolean sent = Boolean.valueOf(false);
      if (GuestWifiEditingFragment.this.wifiController != null) {
        GuestWifiEditingFragment.this.wifiController.getWifiManager().addGuestWiFiEnable(GuestWifiEditingFragment.this.wifiEnabled);
        GuestWifiEditingFragment.this.wifiController.getWifiManager().addGuestWiFiSsid(this.ssid);
        GuestWifiEditingFragment.this.wifiController.getWifiManager().addGuestWiFiPassword(this.password);
        GuestWifiEditingFragment.this.wifiController.sendData();
        Log.d(GuestWifiEditingFragment.LOG_TAG, "Wifi Enabled=" + GuestWifiEditingFragment.this.wifiEnabled);
        Log.d(GuestWifiEditingFragment.LOG_TAG, "Wifi SSID=" + this.ssid);
        Log.d(GuestWifiEditingFragment.LOG_TAG, "Wifi Password=<hidden>");
        sent = Boolean.valueOf(true);
      }
      return sent;
    }

    /**
     * Always hides the progress bar, clears isFirstRun and re-enables the done item. On false, the
     * user stays on this screen with no dialog. On true, a non-cancelable countdown dialog
     * appears.
     */
    protected void showResult(Boolean result)
    {
      GuestWifiEditingFragment.this.progressBar.setVisibility(View.GONE);
      AppState.isFirstRun = false;
      if (GuestWifiEditingFragment.this.doneMenuItem != null) {
        GuestWifiEditingFragment.this.doneMenuItem.setEnabled(true);
      }
      if (result.booleanValue()) {
        try {
        	GuestWifiEditingFragment.this.dialogBuilder = new AlertDialog.Builder(GuestWifiEditingFragment.this.activity);
        	// Not cancelable, so the dialog stays up until the countdown's onFinish or onDestroy dismisses it.
        	GuestWifiEditingFragment.this.dialogBuilder.setCancelable(false);
  	        LayoutInflater inflater = GuestWifiEditingFragment.this.activity.getLayoutInflater();
  	        View loadingView = inflater.inflate(R.layout.alertdialog_guest_wifi_setting, null);
  	        // countdownText must be set before message 2 is handled, because the handler shows it
  	        // and the timer writes to it.
  	        GuestWifiEditingFragment.this.countdownText = ((TextView)loadingView.findViewById(R.id.countdown_loading_text));
  		    Message msg = new Message();
  	        msg.what = 2;
  	        // When the handler belongs to the main thread, this message is handled only after
  	        // showResult returns, so the dialog is already shown when the timer starts.
  	        GuestWifiEditingFragment.this.messageHandler.sendMessage(msg);
  		    GuestWifiEditingFragment.this.dialogBuilder.setView(loadingView);
  		    GuestWifiEditingFragment.this.dialog = GuestWifiEditingFragment.this.dialogBuilder.create();
  		    GuestWifiEditingFragment.this.dialog.show();

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Bridges the raw AsyncTask signature to saveSettings; the cast succeeds because execute is
     * passed a String array.
     */
    protected Object doInBackground(Object[] params)
    {
      return saveSettings((String[])params);
    }

    protected void onPostExecute(Object result)
    {
      showResult((Boolean)result);
    }

    /**
     * Runs on the UI thread before the background save: disables the done item, parks and disables
     * focus on the hidden field, raises isFirstRun so toolbar taps are ignored, shows progress and
     * copies both editor texts.
     */
    protected void onPreExecute()
    {
      super.onPreExecute();
      if (GuestWifiEditingFragment.this.doneMenuItem != null) {
        GuestWifiEditingFragment.this.doneMenuItem.setEnabled(false);
      }
      GuestWifiEditingFragment.this.hiddenEditText.requestFocus();
      GuestWifiEditingFragment.this.hiddenEditText.setEnabled(false);
      AppState.isFirstRun = true;
      GuestWifiEditingFragment.this.progressBar.setVisibility(View.VISIBLE);
      this.ssid = GuestWifiEditingFragment.this.ssidEditor.getText().toString();
      this.password = GuestWifiEditingFragment.this.passwordEditor.getText().toString();
    }
  }

  /**
   * Raw AsyncTask that loads the current guest Wi-Fi settings. loadSettings writes the fragment's
   * fields in the background, and applySettings copies them into the editors on the UI thread.
   */
  class LoadWifiTask extends AsyncTask
  {
    LoadWifiTask()
    {
    }

    /**
     * When the controller is null, nothing is read, the fields keep their previous values and
     * false is returned.
     */
    protected Boolean loadSettings(String[] params)
    {
      Boolean loaded = Boolean.valueOf(false);
      if (GuestWifiEditingFragment.this.wifiController != null) {
        GuestWifiEditingFragment.this.wifiEnabled = GuestWifiEditingFragment.this.wifiController.getWifiManager().isGuestWiFiEnabled();
        GuestWifiEditingFragment.this.ssid = GuestWifiEditingFragment.this.wifiController.getWifiManager().getGuestWiFiSsid();
        GuestWifiEditingFragment.this.password = GuestWifiEditingFragment.this.wifiController.getWifiManager().getGuestWiFiPassword2();
        GuestWifiEditingFragment.this.security = GuestWifiEditingFragment.this.wifiController.getWifiManager().getGuestWiFiSecurity2();
        loaded = Boolean.valueOf(true);
      }
      return loaded;
    }

    /**
     * On true, setText runs each editor's TextWatcher, so loaded values pass through the same
     * stripping and styling as typed text. Whatever the result, it then resets both fields to
     * neutral styling, hides the counters, parks focus on the disabled hidden field and clears
     * isFirstRun.
     */
    protected void applySettings(Boolean result)
    {
      if (result.booleanValue()) {
        Log.i(GuestWifiEditingFragment.LOG_TAG, "initWifiEnabled=" + GuestWifiEditingFragment.this.wifiEnabled);
        Log.i(GuestWifiEditingFragment.LOG_TAG, "initWifiSSID=" + GuestWifiEditingFragment.this.ssid);
        Log.i(GuestWifiEditingFragment.LOG_TAG, "initWifiPassword=<hidden>");
        Log.i(GuestWifiEditingFragment.LOG_TAG, "initWifiSecurity=" + GuestWifiEditingFragment.this.security);
        GuestWifiEditingFragment.this.ssidEditor.setText(GuestWifiEditingFragment.this.ssid);
        GuestWifiEditingFragment.this.passwordEditor.setText(GuestWifiEditingFragment.this.password);
	  // security starts as "" and is only replaced by a successful load; a value of "none" in any
	  // case swaps the password editor's hint for the no-security description.
	  if (GuestWifiEditingFragment.this.security.equalsIgnoreCase("none")) {
	      GuestWifiEditingFragment.this.passwordEditor.setHint(GuestWifiEditingFragment.this.activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
         }
      }
      // Runs after the setText calls, so the colours and backgrounds the watchers set while
      // loading are replaced by the neutral ones.
      GuestWifiEditingFragment.this.ssidTitle.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_d1d1d1));
      GuestWifiEditingFragment.this.ssidHint.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_d1d1d1));
      GuestWifiEditingFragment.this.ssidEditor.setBackgroundResource(R.drawable.shadow_normal);
      GuestWifiEditingFragment.this.passwordTitle.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_d1d1d1));
      GuestWifiEditingFragment.this.passwordHint.setTextColor(GuestWifiEditingFragment.this.activity.getResources().getColor(R.color.color_d1d1d1));
      GuestWifiEditingFragment.this.passwordEditor.setBackgroundResource(R.drawable.shadow_normal);

      GuestWifiEditingFragment.this.ssidHint.setVisibility(View.GONE);
      GuestWifiEditingFragment.this.passwordHint.setVisibility(View.GONE);
      GuestWifiEditingFragment.this.hiddenEditText.requestFocus();
      GuestWifiEditingFragment.this.hiddenEditText.setEnabled(false);
      AppState.isFirstRun = false;
      GuestWifiEditingFragment.this.progressBar.setVisibility(View.GONE);
    }

    protected Object doInBackground(Object[] params)
    {
      return loadSettings((String[])params);
    }

    protected void onPostExecute(Object result)
    {
      applySettings((Boolean)result);
    }

    /**
     * Raises isFirstRun so the toolbar's done and back handlers ignore taps until applySettings
     * clears it, and shows the progress bar.
     */
    protected void onPreExecute()
    {
      super.onPreExecute();
      AppState.isFirstRun = true;
      GuestWifiEditingFragment.this.progressBar.setVisibility(View.VISIBLE);
    }
  }
}
