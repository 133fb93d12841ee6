/*
 * Lets the user view and change a two-band access point's Wi-Fi SSIDs and passwords (bands 1 and
 * 2) and its admin password through the controller registry taken in onAttach. LoadSettingsTask
 * reads the current values off the UI thread into the outer fields, then fills the editors and
 * shows only the rows for bands the radio profile reports as on. Text watchers strip rejected
 * characters, and updateDoneButton gates the done item. A toolbar menu click checks minimum
 * lengths and runs SaveSettingsTask, which sends the changed values and then counts down or
 * navigates. AppState.isFirstRun is set while either task runs, and the toolbar ignores clicks
 * meanwhile.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvetor.android.jni.model.WanInfoProfile;
import com.telvetor.android.jni.model.WiFiRadioProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * The host activity must implement DeviceProfileListener, because onAttach casts it. Lifecycle
 * order matters: onAttach sets activity, registry, toolbar and validator; onCreate reads the model
 * name; onCreateView builds the views, wires the listeners and starts loading; onCreateOptionsMenu
 * supplies doneMenuItem. The menu can arrive after the views and watchers exist, so every use of
 * doneMenuItem checks it for null first.
 */
public class PowerLineApSettingFragment extends Fragment
{
   /**
    * Band 1 SSID as loaded by LoadSettingsTask. It stays untouched while the user edits and is the
    * baseline that SaveSettingsTask.onPreExecute compares the editor against. The inner task's
    * field of the same name holds the edited text instead.
    */
   private String ssid24g;

   /**
    * Band 1 password as loaded; it is the comparison baseline for password24gChanged.
    */
   private String password24g;

   /**
    * Band 2 SSID as loaded; it is the comparison baseline for ssid5gChanged.
    */
   private String ssid5g;

   /**
    * Band 2 password as loaded; it is the comparison baseline for password5gChanged.
    */
   private String password5g;

   /**
    * Admin password as loaded. It fills the admin editor but, unlike the Wi-Fi values, is not
    * compared before a save.
    */
   private String adminPassword;

   /**
    * Security mode text read for band 1. It is only tested against "none" (ignoring case) to
    * choose the password hint, so it must be non-null after a successful load.
    */
   private String security24g;

   /**
    * Security mode text read for band 2, used the same way as security24g for the band 2 password
    * hint.
    */
   private String security5g;

   /**
    * Read from the fragment arguments in onCreate and shown in modelText. It stays null when no
    * arguments were passed.
    */
   private String modelName;

   /**
    * Set true by the band 1 SSID focus listener. SaveSettingsTask.onPreExecute then recomputes it
    * by comparing the editor text with the loaded value. It decides whether band 1 is written and
    * whether the countdown dialog appears.
    */
   private boolean ssid24gChanged = false;

   /**
    * Set true by the band 1 password focus listener and recomputed before each save the same way
    * as ssid24gChanged.
    */
   private boolean password24gChanged = false;

   /**
    * Set true by the band 2 SSID focus listener and recomputed before saving. Edits to the band 1
    * SSID rewrite the band 2 SSID editor, so those edits can also make this flag true.
    */
   private boolean ssid5gChanged = false;

   /**
    * Set true by the band 2 password focus listener and recomputed before saving. Band 1 password
    * edits are copied into the band 2 editor, so they can turn this on too.
    */
   private boolean password5gChanged = false;

   /**
    * Only the admin editor's focus listener sets this, and only to true;
    * SaveSettingsTask.onPreExecute does not recompute it. Once the admin field has gained or lost
    * focus, every later save sends the admin password.
    */
   private boolean adminChanged = false;

   /**
    * Taken from the application context in onAttach and used to hide the soft keyboard through the
    * toolbar's window token.
    */
   private InputMethodManager inputMethodManager;

   /**
    * Built in onAttach from the activity and the registry. It runs between onResume (start) and
    * onPause (stop).
    */
   private QueryScheduler statusRefresher;

   /**
    * Saved in onAttach and used for every resource lookup, so the methods below must not run
    * before the fragment is attached.
    */
   private Activity activity;

   /**
    * The host activity cast in onAttach; every screen change here goes through its navigateTo.
    */
   private DeviceProfileListener navigator;

   /**
    * Picked in onAttach according to AppState.isConfigured. When it is null, both tasks return
    * false without reading or writing anything.
    */
   private ControllerRegistry gatewayApi;

   /**
    * Receives the admin password from the editor after a save that reports success.
    */
   private FirmwareProfileStore adminPasswordStore;

   private Toolbar toolbar;

   private View rootView;

   /**
    * Created when the handler gets message 0; it runs for 60 000 ms and ticks every 1000 ms.
    */
   private CountDownTimer countDownTimer;

   private ScrollView scrollView;

   private RelativeLayout descriptionLayout;

   /**
    * Made visible by any editor's focus listener and hidden by the admin Done action and by each
    * countdown tick.
    */
   private LinearLayout extraView;

   private EditText ssid24gEditor;

   private EditText password24gEditor;

   private EditText ssid5gEditor;

   private EditText password5gEditor;
   
   private EditText adminPasswordEditor;

   private TextView modelText;

   private ProgressBar progressBar;

   private RelativeLayout ssid24gLayout;

   private RelativeLayout password24gLayout;

   private RelativeLayout ssid5gLayout;

   private RelativeLayout password5gLayout;

   /**
    * A hidden editor used as a focus sink: requesting focus on it takes focus away from the
    * visible editors. Each visible editor's focus listener re-enables it, so it is enabled again
    * whenever it is next asked to take focus.
    */
   private EditText hiddenEditText;

   private TextView ssid24gError;

   private TextView password24gError;

   private TextView ssid5gError;

   private TextView password5gError;

   private TextView adminPasswordError;

   private TextView ssid24gHint;

   private TextView password24gHint;

   private TextView ssid5gHint;

   private TextView password5gHint;

   private TextView adminPasswordHint;

   private TextView ssid24gTitle;

   private TextView ssid5gTitle;

   private TextView password24gTitle;

   private TextView password5gTitle;

   private TextView adminPasswordTitle;

   /**
    * Filled by LoadSettingsTask.loadSettings together with the Wi-Fi values.
    */
   private WanInfoProfile wanInfo; 
   
   /**
    * These five flags are read by updateDoneButton; each text watcher assigns its own flag after
    * filtering.
    */
   private boolean ssid24gInvalid;
   private boolean password24gInvalid;
   private boolean ssid5gInvalid;
   private boolean password5gInvalid;
   private boolean adminInvalid;
   
   /**
    * Set up in onAttach with a character-class pattern. The SSID and admin watchers call findMatch
    * and containsUnsafeChar on it; the Wi-Fi password watchers call only
    * containsControlOrWideChar.
    */
   private RegexFilter inputValidator;

   /**
    * Rebuilt on each call to showCountdownDialog.
    */
   private AlertDialog.Builder dialogBuilder;

   /**
    * The countdown dialog. It cannot be cancelled by the user, so it closes only through the
    * timer's onFinish or through onPause.
    */
   private AlertDialog dialog;

   /**
    * Looked up in the dialog layout inside showCountdownDialog. The handler's case 0 writes to it,
    * so it must be assigned before message 0 is handled.
    */
   private TextView countdownText;

   /**
    * The simple class name, used as the tag for every log line in this fragment.
    */
   public static final String logTag = PowerLineApSettingFragment.class.getSimpleName();

   /**
    * The first item of menu_done, taken in onCreateOptionsMenu. It is null until then.
    */
   private MenuItem doneMenuItem;

   /**
    * Styles the band 1 SSID row as passing (error hidden and cleared, color_19ffff, shadow_pass)
    * or failing (error message shown, color_fc942c hint and error, color_bdbdbd title,
    * shadow_error). It sets only the done item's enabled state, not its icon. When a text watcher
    * calls it from onTextChanged, afterTextChanged then runs updateDoneButton, and that call
    * decides the final enabled state and icon.
    */
   private void setSsid24gStatus(boolean isCorrect, String errorMessage)
   {
      if (isCorrect)
      {
         // The menu item may not exist yet if text changes before onCreateOptionsMenu runs.
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(true);
         }
         ssid24gError.setVisibility(View.GONE);
         ssid24gError.setText("");
         ssid24gError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         ssid24gEditor.setBackgroundResource(R.drawable.shadow_pass);
      }
      else
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(false);
         }
         // Errors from the menu-click length checks and from the character filters both land here,
         // so the message shown is whichever call came last.
         ssid24gError.setVisibility(View.VISIBLE);
         ssid24gError.setText(errorMessage);
         ssid24gError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         ssid24gEditor.setBackgroundResource(R.drawable.shadow_error);
      }
   }

   /**
    * Does for the band 1 password row the same as setSsid24gStatus: on pass it clears and hides
    * the error; on fail it shows the message and the error styling, and it toggles only the
    * enabled state of the done item.
    */
   private void setPassword24gStatus(boolean isCorrect, String errorMessage)
   {
      if (isCorrect)
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(true);
         }
         password24gError.setVisibility(View.GONE);
         password24gError.setText("");
         password24gError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         password24gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         password24gEditor.setBackgroundResource(R.drawable.shadow_pass);
      }
      else
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(false);
         }
         password24gError.setVisibility(View.VISIBLE);
         password24gError.setText(errorMessage);
         password24gError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         password24gHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         password24gEditor.setBackgroundResource(R.drawable.shadow_error);
      }
   }
   
   /**
    * Sets both the enabled state and the icon of the done item in two passes. The first pass reads
    * only the five invalid flags. The second, keyed on which rows are visible, overrides the first
    * whenever the rows are in one of the three band layouts. Example: with only the band 1 rows
    * visible, SSID "Home", password empty and admin "adm1n", the item ends up disabled. This
    * method only tests for empty fields; minimum lengths are checked when the menu item is
    * clicked.
    */
   private void updateDoneButton()
   {
      Log.d(logTag, "is 2.4g ssid error = " + ssid24gInvalid);
      Log.d(logTag, "is 2.4g password error = " + password24gInvalid);
      Log.d(logTag, "is 5g ssid error = " + ssid5gInvalid);
      Log.d(logTag, "is 5g password error = " + password5gInvalid);
      
      // Any flagged field disables the item and switches to the dimmed icon.
      if (ssid24gInvalid || password24gInvalid || adminInvalid || ssid5gInvalid || password5gInvalid)
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(false);
            doneMenuItem.setIcon(R.drawable.icon_done_disable);
         }
      }
      else if ((!ssid24gInvalid&&!password24gInvalid) && (!adminInvalid) && (ssid5gInvalid && password5gInvalid))
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(true);
            doneMenuItem.setIcon(R.drawable.icon_done);
         }
      }
      else
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(false);
            doneMenuItem.setIcon(R.drawable.icon_done_disable);
         }
      }
      
      // Both bands visible: all five editors must hold at least one character.
      if (ssid24gLayout.getVisibility() == View.VISIBLE && password24gLayout.getVisibility() == View.VISIBLE && ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE)
      {
         if (ssid24gEditor.getText().toString().length() == 0 || password24gEditor.getText().toString().length() == 0 || adminPasswordEditor.getText().toString().length() == 0 || ssid5gEditor.getText().toString().length() == 0 || password5gEditor.getText().toString().length()  == 0)
         {
            if (doneMenuItem != null)
            {
               doneMenuItem.setEnabled(false);
               doneMenuItem.setIcon(R.drawable.icon_done_disable);
            }
         }
         else
         {
            if (doneMenuItem != null)
            {
               doneMenuItem.setEnabled(true);
               doneMenuItem.setIcon(R.drawable.icon_done);
            }
         }
      }
      else if (ssid24gLayout.getVisibility() == View.VISIBLE && password24gLayout.getVisibility() == View.VISIBLE && ssid5gLayout.getVisibility() == View.GONE && password5gLayout.getVisibility() == View.GONE)
      {
         // Band 1 only: the hidden band 2 editors are ignored even if they hold text.
         Log.d(logTag, "Range Mode");
         if (ssid24gEditor.getText().toString().length() == 0 || password24gEditor.getText().toString().length() == 0 || adminPasswordEditor.getText().toString().length() == 0)
         {
            if (doneMenuItem != null)
            {
               doneMenuItem.setEnabled(false);
               doneMenuItem.setIcon(R.drawable.icon_done_disable);
            }
         }
         else
         {
            if (doneMenuItem != null)
            {
               doneMenuItem.setEnabled(true);
               doneMenuItem.setIcon(R.drawable.icon_done);
            }
         }
      }
      else if (ssid24gLayout.getVisibility() == View.GONE && password24gLayout.getVisibility() == View.GONE && ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE)
      {
         // Band 2 only: the hidden band 1 editors are ignored. Any other mix of row visibility,
         // such as the layout's state before loading finishes, skips all three branches and keeps
         // the first pass's result.
         Log.d(logTag, "Performance Mode");
         if (adminPasswordEditor.getText().toString().length() == 0 || ssid5gEditor.getText().toString().length() == 0 || password5gEditor.getText().toString().length()  == 0)
         {
            if (doneMenuItem != null)
            {
               doneMenuItem.setEnabled(false);
               doneMenuItem.setIcon(R.drawable.icon_done_disable);
            }
         }
         else
         {
            if (doneMenuItem != null)
            {
               doneMenuItem.setEnabled(true);
               doneMenuItem.setIcon(R.drawable.icon_done);
            }
         }
      }
   }
   
   /**
    * Does for the band 2 SSID row the same as setSsid24gStatus, using that row's title, hint,
    * error and editor views.
    */
   private void setSsid5gStatus(boolean isCorrect, String errorMessage)
   {
      if (isCorrect)
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(true);
         }
         ssid5gError.setVisibility(View.GONE);
         ssid5gError.setText("");
         ssid5gError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         ssid5gEditor.setBackgroundResource(R.drawable.shadow_pass);
      }
      else
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(false);
         }
         ssid5gError.setVisibility(View.VISIBLE);
         ssid5gError.setText(errorMessage);
         ssid5gError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         ssid5gEditor.setBackgroundResource(R.drawable.shadow_error);
      }
   }
   
   /**
    * Builds a dialog from the countdown layout and queues message 0 so that the handler starts the
    * 60 second timer. The message is handled on the handler's thread only after this method
    * returns, and by then the dialog is showing. Any exception is printed and swallowed; if it is
    * thrown after the message is queued, the timer still runs and still navigates when it
    * finishes.
    */
   private void showCountdownDialog()
   {
      try
      {
         dialogBuilder = new AlertDialog.Builder(activity);
         // With cancel disabled, the back key and outside touches cannot close the dialog while
         // the timer runs.
         dialogBuilder.setCancelable(false);
         LayoutInflater li = activity.getLayoutInflater();
         View dialogView = li.inflate(R.layout.wifi_setting_countdown_dialog, null);
         // Must be assigned before the message is sent, because case 0 of the handler shows and
         // updates this view.
         countdownText = (TextView) dialogView.findViewById(R.id.countdown_loading_text);
         dialogBuilder.setView(dialogView);

         // Message 0 selects the countdown case in the handler; message 1, sent from
         // onSaveComplete, selects immediate navigation.
         Message message = new Message();
         message.what = 0;
         handler.sendMessage(message);

         // The dialog is created after the message is queued. This still works because the queued
         // message is not handled until this method has returned.
         dialog = dialogBuilder.create();
         dialog.show();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Does for the band 2 password row the same as setPassword24gStatus, restyling that row and
    * toggling only the enabled state of the done item.
    */
   private void setPassword5gStatus(boolean isCorrect, String errorMessage)
   {
      if (isCorrect)
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(true);
         }
         password5gError.setVisibility(View.GONE);
         password5gError.setText("");
         password5gError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         password5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         password5gEditor.setBackgroundResource(R.drawable.shadow_pass);
      }
      else
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(false);
         }
         password5gError.setVisibility(View.VISIBLE);
         password5gError.setText(errorMessage);
         password5gError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         password5gHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         password5gEditor.setBackgroundResource(R.drawable.shadow_error);
      }
   }

   /**
    * Does for the admin password row the same as the other status methods; it sets the error text
    * after the colors, which has no visible effect on the result.
    */
   private void setAdminPasswordStatus(boolean isCorrect, String errorMessage)
   {
      if (isCorrect)
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(true);
         }
         adminPasswordError.setVisibility(View.GONE);
         adminPasswordError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         adminPasswordError.setText("");
         adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
         adminPasswordEditor.setBackgroundResource(R.drawable.shadow_pass);
      }
      else
      {
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(false);
         }
         adminPasswordError.setVisibility(View.VISIBLE);
         adminPasswordError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         adminPasswordError.setText(errorMessage);
         adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
         adminPasswordEditor.setBackgroundResource(R.drawable.shadow_error);
      }
   }

   /**
    * Fills the fields that every later callback relies on: host activity, navigator, keyboard
    * manager, registry, toolbar, admin store, validator and refresher. It must run before
    * onCreateView, which uses the toolbar, and before either task runs, since both use the
    * registry.
    */
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      this.activity = activity;
      // The cast throws ClassCastException if the host activity does not implement
      // DeviceProfileListener.
      navigator = (DeviceProfileListener) activity;
      inputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

      // AppState.isConfigured decides which activity's static getters provide the registry and the
      // toolbar. Both choices are made together, so the registry and toolbar always come from the
      // same activity class.
      if (AppState.isConfigured)
      {
         gatewayApi = PhoneMainActivity.getDataManager();
         toolbar = PhoneMainActivity.getToolbar();
      }
      else
      {
         gatewayApi = MainActivity.getGatewayManager();
         toolbar = MainActivity.getToolbar();
      }
      // Built from the host activity; it receives the admin password when a save succeeds.
      adminPasswordStore = new FirmwareProfileStore(activity);
      inputValidator = new RegexFilter();
      // The same character class is written out again in the replaceAll calls of the SSID and
      // admin watchers. Change all of them together, or the filter and the removal will disagree.
      inputValidator.setPattern("['`\"<>^$]");
      // Built with the registry chosen above, so it must come after that choice.
      statusRefresher = new QueryScheduler(activity, gatewayApi);
   }

   /**
    * Turns on the options menu so that onCreateOptionsMenu runs and supplies doneMenuItem. It
    * reads the model name from the arguments only when arguments exist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Without this call, onCreateOptionsMenu would not run and doneMenuItem would stay null,
      // which every use of it checks for.
      setHasOptionsMenu(true);
      Bundle args = getArguments();
      // Without arguments, modelName stays null.
      if (args != null)
      {
         DeviceSettings.getInstance(activity);
         modelName = args.getString(DeviceSettings.deviceNameKey);
      }
   }

   /**
    * Inflates the done menu and keeps its first item. The item starts disabled; it is enabled
    * later only through the status methods, updateDoneButton or onSaveComplete.
    */
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.menu_done, menu);
      // Relies on the done action being the first item of menu_done.
      doneMenuItem = menu.getItem(0);
      doneMenuItem.setEnabled(false);
   }

   /**
    * Finds the views of the five rows (editor, title, counter hint and error) and attaches focus,
    * IME-action and text listeners to each editor. It starts LoadSettingsTask as its last step.
    * The first setText calls run before any watcher is attached, so they fire no filtering or
    * mirroring. After the listeners are attached, every setText, including those made by the task,
    * goes through the watchers.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
   {
      rootView = inflater.inflate(R.layout.fragment_pla_ap_setting, container, false);
      // Uses the toolbar set in onAttach. Its listeners only run after this method returns, so
      // they can safely refer to the views found below.
      setupToolbarListeners();
      scrollView = (ScrollView) rootView.findViewById(R.id.gateway_setting_scroll_view);
      extraView = (LinearLayout) rootView.findViewById(R.id.gateway_setting_extra_view);
      descriptionLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_description);
      modelText = (TextView) rootView.findViewById(R.id.gateway_information_model);
      modelText.setText(modelName);
      hiddenEditText = (EditText) rootView.findViewById(R.id.invisible_edittext);
      progressBar = (ProgressBar) rootView.findViewById(R.id.gateway_setting_loading_progressbar);
      ssid24gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_24g_ssid_relativelayout);
      ssid5gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_5g_ssid_relativelayout);
      password24gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_24g_password_relativelayout);
      password5gLayout = (RelativeLayout) rootView.findViewById(R.id.gateway_setting_5g_password_relativelayout);
      ssid24gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor);
      // On a recreated view these fields still hold the last loaded values; LoadSettingsTask
      // overwrites the editors again once it finishes.
      ssid24gEditor.setText(ssid24g);
      password24gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_wifi_password_editor);
      password24gEditor.setText(password24g);
      adminPasswordEditor = (EditText) rootView.findViewById(R.id.gateway_setting_admin_password_editor);
      adminPasswordEditor.setText(adminPassword);
      ssid24gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_title);
      password24gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_title);
      adminPasswordTitle = (TextView) rootView.findViewById(R.id.gateway_setting_admin_password_editor_title);
      ssid24gHint = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_hint);
      password24gHint = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_hint);
      adminPasswordHint = (TextView) rootView.findViewById(R.id.gateway_setting_admin_password_editor_hint);
      // The length counters stay hidden until their row's editor gets focus.
      ssid24gHint.setVisibility(View.GONE);
      password24gHint.setVisibility(View.GONE);
      adminPasswordHint.setVisibility(View.GONE);
      ssid24gError = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_ssid_editor_error);
      password24gError = (TextView) rootView.findViewById(R.id.gateway_setting_wifi_password_editor_error);
      adminPasswordError = (TextView) rootView.findViewById(R.id.gateway_setting_admin_password_editor_error);
      ssid5gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor);
      ssid5gEditor.setText(ssid24g);
      password5gEditor = (EditText) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor);
      password5gEditor.setText(password24g);
      ssid5gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_title);
      password5gTitle = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_title);      
      ssid5gHint = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_hint);
      password5gHint = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_hint);
      ssid5gHint.setVisibility(View.GONE);
      password5gHint.setVisibility(View.GONE);
      ssid5gError = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_ssid_editor_error);
      password5gError = (TextView) rootView.findViewById(R.id.gateway_setting_5g_wifi_password_editor_error);

      // Every editor uses the Done action. Together the action listeners chain the focus: band 1
      // SSID, then band 1 password, then band 2 SSID when band 2 is visible (otherwise admin),
      // then band 2 password, then admin, and finally the hidden sink.
      ssid24gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
      // Runs both when the editor gains focus and when it loses it, because hasFocus is not read.
      // It marks this row as changed, shows its counter, shows the extra view, styles this row as
      // active with color_19ffff and shadow_pass, and resets the other rows to color_bdbdbd and
      // shadow_normal.
      ssid24gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         private final JoinPoint.StaticPart onFocusChangeJoinPoint;

         {
            // The static part for the tracing aspect is built once per listener instance, in the
            // initializer; each callback then wraps its own arguments in a join point.
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onFocusChangeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onFocusChange", "com.telvetor.fragment.PowerLineAPSettingFragment$2", "android.view.View:boolean", "v:hasFocus", "", "void"), 243);
         }

         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            // Logs the view and the boxed focus state through AspectTracer before any other work
            // is done.
            JoinPoint joinPoint = Factory.makeJP(onFocusChangeJoinPoint, this, this, v, Conversions.booleanObject(hasFocus));
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            // SaveSettingsTask.onPreExecute overwrites this flag before saveSettings reads it.
            ssid24gChanged = true;
            // Re-enabled so that a later requestFocus on the sink can land there again.
            hiddenEditText.setEnabled(true);
            ssid24gHint.setVisibility(View.VISIBLE);
            password24gHint.setVisibility(View.GONE);
            adminPasswordHint.setVisibility(View.GONE);

            // The check keeps the extra view from being shown and measured again when it is
            // already visible.
            if (extraView.getVisibility() != View.VISIBLE)
            {
               extraView.setVisibility(View.VISIBLE);
               scrollView.measure(0, 0);
            }
            ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid24gEditor.setBackgroundResource(R.drawable.shadow_pass);
            ssid24gError.setText("");

            // Resetting the other four rows here means only one row looks active at a time,
            // whichever editor reported a focus change last.
            password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password24gError.setText("");
            
            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            ssid5gError.setText("");
            
            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password5gError.setText("");
            
            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
            adminPasswordError.setText("");
         }
      });
      // Moves focus to the band 1 password with the cursor at its end, hides the system UI and
      // recomputes the done item.
      ssid24gEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            // Other IME actions, and hardware Enter events that arrive with a different action id,
            // skip this block.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
               password24gEditor.requestFocus();
               password24gEditor.setSelection(password24gEditor.getText().length());
               AppState.hideSystemUi();
               updateDoneButton();
            }

            // Returning false leaves the action unconsumed, so TextView's own Done handling also
            // runs.
            return false;
         }
      });
      // For each edit the watcher runs beforeTextChanged, onTextChanged and then afterTextChanged.
      // onTextChanged filters the text and styles the row. afterTextChanged copies the text into
      // the band 2 SSID with a suffix, updates the counter and recomputes the done item.
      ssid24gEditor.addTextChangedListener(new TextWatcher()
      {
         private final JoinPoint.StaticPart onTextChangedJoinPoint;

         // Recomputed on each onTextChanged call; it reports whether findMatch flagged the current
         // text.
         private boolean matchFound;

         private boolean lengthValid;

         private boolean unsafeFound;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onTextChangedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onTextChanged", "com.telvetor.fragment.PowerLineAPSettingFragment$4", "java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void"), 308);
         }

         // Runs after onTextChanged has styled the row, so the updateDoneButton call here decides
         // the done item's final state for this edit.
         @Override
         public void afterTextChanged(Editable s)
         {
            // Every change to the band 1 SSID, including the watcher's own filtering setText calls
            // and the loader's fill, overwrites the band 2 SSID editor with this text plus
            // ".speed"; "Home" becomes "Home.speed". That setText runs the band 2 SSID watcher in
            // turn. This is why showLoadedSettings fills the band 2 values after the band 1
            // values.
            ssid5gEditor.setText(ssid24gEditor.getText().toString() + ".speed");
            // The counter shows the current length in UTF-16 units over a fixed figure, such as
            // "4/26". The figure is display text only; nothing in this watcher limits the length.
            ssid24gHint.setText(String.valueOf(ssid24gEditor.getText().length()) + "/26");
            updateDoneButton();
         }

         // The counter set here is overwritten by afterTextChanged within the same edit.
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
            // beforeTextChanged shows the length of the text as it was before the change.
            ssid24gHint.setText(s.length() + "/26");
         }

         // Checks the whole current text, not just the inserted part. If it holds a rejected
         // character, the watcher rewrites the text and marks the row failing; otherwise it marks
         // the row passing.
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
            JoinPoint joinPoint = Factory.makeJP(onTextChangedJoinPoint, this, this, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            // Reads the editor's text, which at this point already includes the change described
            // by start, before and count.
            String inputString = ssid24gEditor.getText().toString();
            // findMatch works with the pattern set in onAttach; containsUnsafeChar is a separate
            // test on the same text.
            matchFound = inputValidator.findMatch(inputString);
            unsafeFound = inputValidator.containsUnsafeChar(inputString);
            lengthValid = (ssid24gEditor.getText().length() >= 0);

            if (matchFound)
            {
               // A bad character typed last is cut off, else every pattern character is dropped.
               // setText re-enters this watcher with the shorter text before returning.
               if (start == inputString.length() - 1)
               {
                  // Example: typing "<" after "Home" gives "Home<" with start 4, which equals
                  // length minus 1, so the text becomes "Home" and the cursor goes to its end.
                  ssid24gEditor.setText(inputString.substring(0, start));
                  ssid24gEditor.setSelection(ssid24gEditor.getText().length());
               }
               else
               {
                  // Example: pasting "a<b" into "xy" at position 1 gives "xa<by" with start 1,
                  // which is not the last index, so every pattern character is removed, leaving
                  // "xaby".
                  ssid24gEditor.setText(inputString.replaceAll("['`\"<>^$]", ""));
                  ssid24gEditor.setSelection(ssid24gEditor.getText().length());
               }
               // Runs after the nested watcher call made by setText. That call saw clean text and
               // styled the row as passing, so this call, coming afterwards, is what leaves the
               // error message and failing style in place.
               setSsid24gStatus(false, getResources().getString(R.string.edittext_no_support_character));
               ssid24gInvalid = false;
            }
            else if (unsafeFound)
            {
               // This branch removes the one character (one or two UTF-16 units) at start. For
               // example, for length 5 and start 1, it keeps index 0 and indices 2 to 4.
               if (start == inputString.length() - 1)
               {
                  ssid24gEditor.setText(inputString.substring(0, start));
                  ssid24gEditor.setSelection(ssid24gEditor.getText().length());
               }
               else
               {
                  ssid24gEditor.setText(inputString.substring(0, start) + inputString.substring(start + Character.charCount(inputString.codePointAt(start))));
                  ssid24gEditor.setSelection(ssid24gEditor.getText().length());
               }
               setSsid24gStatus(false, getResources().getString(R.string.edittext_no_support_character));
               ssid24gInvalid = false;
            }
            else
            {
               // Clean text: the error is cleared and hidden, and the row takes the passing style.
               setSsid24gStatus(true, "");
               ssid24gInvalid = false;
            }
         }
      });

      // The band 1 password row uses the same Done action, focus styling and watcher pattern as
      // the band 1 SSID row, with its own views and counter.
      password24gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
      // Like the band 1 SSID focus listener, this runs on both gaining and losing focus. It marks
      // the band 1 password as changed and makes this row the only active-looking one.
      password24gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         private final JoinPoint.StaticPart onFocusChangeJoinPoint;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onFocusChangeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onFocusChange", "com.telvetor.fragment.PowerLineAPSettingFragment$5", "android.view.View:boolean", "v:hasFocus", "", "void"), 356);
         }

         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            JoinPoint joinPoint = Factory.makeJP(onFocusChangeJoinPoint, this, this, v, Conversions.booleanObject(hasFocus));
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            // SaveSettingsTask.onPreExecute overwrites this flag by comparison before it is read.
            password24gChanged = true;
            hiddenEditText.setEnabled(true);
            ssid24gHint.setVisibility(View.GONE);
            password24gHint.setVisibility(View.VISIBLE);
            adminPasswordHint.setVisibility(View.GONE);

            if (extraView.getVisibility() != View.VISIBLE)
            {
               extraView.setVisibility(View.VISIBLE);
               scrollView.measure(0, 0);
            }
            ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            ssid24gError.setText("");

            password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password24gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password24gEditor.setBackgroundResource(R.drawable.shadow_pass);
            password24gError.setText("");

            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            ssid5gError.setText("");
            
            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password5gError.setText("");
            
            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
            adminPasswordError.setText("");
         }
      });

      // The next stop depends on the row layout: when both band 2 rows are visible, focus moves to
      // the band 2 SSID; otherwise it moves to the admin field.
      password24gEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
               // Both band 2 rows must be visible to go to the band 2 SSID; any other state falls
               // through to the admin field.
               if (ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE)
               {
                  ssid5gEditor.requestFocus();
                  ssid5gEditor.setSelection(ssid5gEditor.getText().length());
               }
               else
               {
                  // The focus listeners that run during the requestFocus below can make the extra
                  // view visible again.
                  extraView.setVisibility(View.GONE);
                  adminPasswordEditor.requestFocus();
                  adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
               }
               AppState.hideSystemUi();
               updateDoneButton();

            }
            return false;
         }
      });
      // Filters the band 1 password with containsControlOrWideChar alone. The character-class
      // pattern set in onAttach is not applied to this field.
      password24gEditor.addTextChangedListener(new TextWatcher()
      {
         private final JoinPoint.StaticPart onTextChangedJoinPoint;

         private boolean matchFound;

         private boolean lengthValid;

         private boolean unsafeFound;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onTextChangedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onTextChanged", "com.telvetor.fragment.PowerLineAPSettingFragment$7", "java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void"), 429);
         }

         @Override
         public void afterTextChanged(Editable s)
         {
            // Each band 1 password change is copied unchanged into the band 2 password editor,
            // which runs that editor's watcher; typing "abc12345" leaves both fields reading
            // "abc12345". showLoadedSettings relies on filling band 2 afterwards to restore the
            // loaded band 2 value.
            password5gEditor.setText(password24gEditor.getText().toString());
            // The counter shows the length over 63, for example "8/63". The figure is display text
            // only.
            password24gHint.setText(String.valueOf(password24gEditor.getText().length()) + "/63");
            updateDoneButton();
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
            password24gHint.setText(s.length() + "/63");
         }

         // Checks the whole current password, and on a hit removes the one character (one or two
         // UTF-16 units) at start, or the last character if start is the last index.
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
            JoinPoint joinPoint = Factory.makeJP(onTextChangedJoinPoint, this, this, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            String inputString = password24gEditor.getText().toString();
            matchFound = false;
            // Unlike the SSID watchers, this field uses containsControlOrWideChar as its only
            // test.
            unsafeFound = inputValidator.containsControlOrWideChar(inputString);
            lengthValid = (password24gEditor.getText().length() >= 0);

            if (matchFound)
            {
               if (start == inputString.length() - 1)
               {
                  password24gEditor.setText(inputString.substring(0, start));
                  password24gEditor.setSelection(password24gEditor.getText().length());
               }
               else
               {
                  password24gEditor.setText(inputString.substring(0, start) + inputString.substring(start + 1, inputString.length()));
                  password24gEditor.setSelection(password24gEditor.getText().length());
               }
               setPassword24gStatus(false, getResources().getString(R.string.edittext_no_support_character));
               password24gInvalid = false;
            }
            else if (unsafeFound)
            {
               if (start == inputString.length() - 1)
               {
                  password24gEditor.setText(inputString.substring(0, start));
                  password24gEditor.setSelection(password24gEditor.getText().length());
               }
               else
               {
                  password24gEditor.setText(inputString.substring(0, start) + inputString.substring(start + Character.charCount(inputString.codePointAt(start))));
                  password24gEditor.setSelection(password24gEditor.getText().length());
               }
               // This status call runs after the nested watcher pass triggered by setText, so the
               // failing style and message are what remain.
               setPassword24gStatus(false, getResources().getString(R.string.edittext_no_support_character));
               password24gInvalid = false;
            }
            else
            {
               setPassword24gStatus(true, "");
               password24gInvalid = false;
            }
         }
      });
      
      // The band 2 SSID row uses the same focus, Done and filter pattern as the band 1 SSID. Its
      // text is not copied to any other editor.
      ssid5gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
      // Runs on both focus gain and loss. It marks the band 2 SSID as changed, shows its counter,
      // and hides only the band 2 password and admin counters.
      ssid5gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         private final JoinPoint.StaticPart onFocusChangeJoinPoint;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onFocusChangeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onFocusChange", "com.telvetor.fragment.PowerLineAPSettingFragment$8", "android.view.View:boolean", "v:hasFocus", "", "void"), 489);
         }

         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            JoinPoint joinPoint = Factory.makeJP(onFocusChangeJoinPoint, this, this, v, Conversions.booleanObject(hasFocus));
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            // This flag is recomputed by comparison in SaveSettingsTask.onPreExecute before it is
            // used.
            ssid5gChanged = true;
            hiddenEditText.setEnabled(true);
            ssid5gHint.setVisibility(View.VISIBLE);
            password5gHint.setVisibility(View.GONE);
            adminPasswordHint.setVisibility(View.GONE);

            if (extraView.getVisibility() != View.VISIBLE)
            {
               extraView.setVisibility(View.VISIBLE);
               scrollView.measure(0, 0);
            }
            ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            ssid24gError.setText("");

            password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password24gError.setText("");
            
            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_pass);
            ssid5gError.setText("");
            
            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password5gError.setText("");
            
            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
            adminPasswordError.setText("");
         }
      });
      // Done on the band 2 SSID moves focus to the band 2 password with the cursor at the end.
      // Returning false lets TextView's default handling run.
      ssid5gEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
               password5gEditor.requestFocus();
               password5gEditor.setSelection(password5gEditor.getText().length());
               AppState.hideSystemUi();
               updateDoneButton();
            }

            return false;
         }
      });
      // Uses the same filter as the band 1 SSID: findMatch first, then containsUnsafeChar. This
      // field is also written by the band 1 SSID watcher, and those writes run this watcher too.
      ssid5gEditor.addTextChangedListener(new TextWatcher()
      {
         private final JoinPoint.StaticPart onTextChangedJoinPoint;

         private boolean matchFound;

         private boolean lengthValid;

         private boolean unsafeFound;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onTextChangedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onTextChanged", "com.telvetor.fragment.PowerLineAPSettingFragment$10", "java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void"), 554);
         }

         // Only the counter and the done item are updated here; unlike band 1, nothing is copied
         // onward.
         @Override
         public void afterTextChanged(Editable s)
         {
            ssid5gHint.setText(String.valueOf(ssid5gEditor.getText().length()) + "/26");
            updateDoneButton();
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
            ssid5gHint.setText(s.length() + "/26");
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
            JoinPoint joinPoint = Factory.makeJP(onTextChangedJoinPoint, this, this, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            String inputString = ssid5gEditor.getText().toString();
            // Even when its text was copied from the band 1 SSID with ".speed" added, the result
            // is checked again by this watcher's own filters.
            matchFound = inputValidator.findMatch(inputString);
            unsafeFound = inputValidator.containsUnsafeChar(inputString);
            lengthValid = (ssid5gEditor.getText().length() >= 0);

            if (matchFound)
            {
               if (start == inputString.length() - 1)
               {
                  ssid5gEditor.setText(inputString.substring(0, start));
                  ssid5gEditor.setSelection(ssid5gEditor.getText().length());
               }
               else
               {
                  // A bad character anywhere other than the last index removes every pattern
                  // character in the text at once.
                  ssid5gEditor.setText(inputString.replaceAll("['`\"<>^$]", ""));
                  ssid5gEditor.setSelection(ssid5gEditor.getText().length());
               }
               setSsid5gStatus(false, getResources().getString(R.string.edittext_no_support_character));
               ssid5gInvalid = false;
            }
            else if (unsafeFound)
            {
               if (start == inputString.length() - 1)
               {
                  ssid5gEditor.setText(inputString.substring(0, start));
                  ssid5gEditor.setSelection(ssid5gEditor.getText().length());
               }
               else
               {
                  ssid5gEditor.setText(inputString.substring(0, start) + inputString.substring(start + Character.charCount(inputString.codePointAt(start))));
                  ssid5gEditor.setSelection(ssid5gEditor.getText().length());
               }
               setSsid5gStatus(false, getResources().getString(R.string.edittext_no_support_character));
               ssid5gInvalid = false;
            }
            else
            {
               setSsid5gStatus(true, "");
               ssid5gInvalid = false;
            }
         }
      });
      // The band 2 password row follows the same pattern as the band 1 password, including the
      // password-only character test.
      password5gEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
      // Runs on both focus gain and loss. It marks the band 2 password as changed and makes this
      // row the only active-looking one.
      password5gEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         private final JoinPoint.StaticPart onFocusChangeJoinPoint;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onFocusChangeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onFocusChange", "com.telvetor.fragment.PowerLineAPSettingFragment$11", "android.view.View:boolean", "v:hasFocus", "", "void"), 601);
         }

         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            JoinPoint joinPoint = Factory.makeJP(onFocusChangeJoinPoint, this, this, v, Conversions.booleanObject(hasFocus));
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            password5gChanged = true;
            hiddenEditText.setEnabled(true);
            ssid5gHint.setVisibility(View.GONE);
            password5gHint.setVisibility(View.VISIBLE);
            adminPasswordHint.setVisibility(View.GONE);

            if (extraView.getVisibility() != View.VISIBLE)
            {
               extraView.setVisibility(View.VISIBLE);
               scrollView.measure(0, 0);
            }
            ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            ssid24gError.setText("");

            password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password24gError.setText("");
            
            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            ssid5gError.setText("");
            
            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            password5gEditor.setBackgroundResource(R.drawable.shadow_pass);
            password5gError.setText("");
            
            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
            adminPasswordError.setText("");
         }
      });
      // Done on the band 2 password hides the extra view and moves focus to the admin field with
      // the cursor at its end.
      password5gEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {            
                // The focus listeners that run during the requestFocus below can show the extra
                // view again.
                extraView.setVisibility(View.GONE);
                adminPasswordEditor.requestFocus();
                adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
                AppState.hideSystemUi();
                updateDoneButton();
            }
            return false;
         }
      });
      // This field is also written by the band 1 password watcher, so this watcher and its counter
      // run on those copies as well.
      password5gEditor.addTextChangedListener(new TextWatcher()
      {
         private final JoinPoint.StaticPart onTextChangedJoinPoint;

         private boolean matchFound;

         private boolean lengthValid;

         private boolean unsafeFound;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onTextChangedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onTextChanged", "com.telvetor.fragment.PowerLineAPSettingFragment$13", "java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void"), 668);
         }

         @Override
         public void afterTextChanged(Editable s)
         {
            // The counter shows the length over 63. The figure is display text only.
            password5gHint.setText(String.valueOf(password5gEditor.getText().length()) + "/63");
            updateDoneButton();
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
            password5gHint.setText(s.length() + "/63");
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
            JoinPoint joinPoint = Factory.makeJP(onTextChangedJoinPoint, this, this, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            String inputString = password5gEditor.getText().toString();
            matchFound = false;
            // The same password-only test as the band 1 password; the pattern from onAttach is not
            // applied.
            unsafeFound = inputValidator.containsControlOrWideChar(inputString);
            lengthValid = (password5gEditor.getText().length() >= 0);

            if (matchFound)
            {
               if (start == inputString.length() - 1)
               {
                  password5gEditor.setText(inputString.substring(0, start));
                  password5gEditor.setSelection(password5gEditor.getText().length());
               }
               else
               {
                  password5gEditor.setText(inputString.substring(0, start) + inputString.substring(start + 1, inputString.length()));
                  password5gEditor.setSelection(password5gEditor.getText().length());
               }
               setPassword5gStatus(false, getResources().getString(R.string.edittext_no_support_character));
               password5gInvalid = false;
            }
            else if (unsafeFound)
            {
               if (start == inputString.length() - 1)
               {
                  password5gEditor.setText(inputString.substring(0, start));
                  password5gEditor.setSelection(password5gEditor.getText().length());
               }
               else
               {
                  password5gEditor.setText(inputString.substring(0, start) + inputString.substring(start + Character.charCount(inputString.codePointAt(start))));
                  password5gEditor.setSelection(password5gEditor.getText().length());
               }
               setPassword5gStatus(false, getResources().getString(R.string.edittext_no_support_character));
               password5gInvalid = false;
            }
            else
            {
               setPassword5gStatus(true, "");
               password5gInvalid = false;
            }
         }
      });
      
      // The admin row ends the Done chain. Its watcher uses the same filters as the SSID rows, and
      // its counter shows the length over 30.
      adminPasswordEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
      // Runs on both focus gain and loss. It shows only the admin counter of the three it touches,
      // and it clears every row's error text except the band 1 SSID's.
      adminPasswordEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         private final JoinPoint.StaticPart onFocusChangeJoinPoint;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onFocusChangeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onFocusChange", "com.telvetor.fragment.PowerLineAPSettingFragment$14", "android.view.View:boolean", "v:hasFocus", "", "void"), 721);
         }

         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            JoinPoint joinPoint = Factory.makeJP(onFocusChangeJoinPoint, this, this, v, Conversions.booleanObject(hasFocus));
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            // The only place adminChanged is set. Merely moving focus through this field makes the
            // next save send the admin password.
            adminChanged = true;
            hiddenEditText.setEnabled(true);
            ssid24gHint.setVisibility(View.GONE);
            password24gHint.setVisibility(View.GONE);
            adminPasswordHint.setVisibility(View.VISIBLE);

            if (extraView.getVisibility() != View.VISIBLE)
            {
               extraView.setVisibility(View.VISIBLE);
               scrollView.measure(0, 0);
            }
            ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);

            password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password24gError.setText("");
            
            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            ssid5gError.setText("");
            
            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            password5gError.setText("");
            
            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_pass);
            adminPasswordError.setText("");
         }
      });
      
      // The last stop of the Done chain. It recomputes the done item, parks focus on the hidden
      // sink and disables it, hides the keyboard, and then hides the extra view.
      adminPasswordEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
               // updateDoneButton runs before focus moves, so it sees the row styles and text as
               // the user left them.
               AppState.hideSystemUi();
               updateDoneButton();
               // Focus is requested before the sink is disabled. During the request, the admin
               // editor's focus-loss listener runs and re-enables the sink and shows the extra
               // view; both are undone by the steps that follow.
               hiddenEditText.requestFocus();
               hiddenEditText.setEnabled(false);
               // The toolbar's window token works here because the toolbar belongs to the same
               // window as the editors.
               inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);       
               extraView.setVisibility(View.GONE);
            }
            return false;
         }
      });
      // Filters the admin password with the same two tests as the SSIDs and updates a counter over
      // 30 after each change.
      adminPasswordEditor.addTextChangedListener(new TextWatcher()
      {
         private final JoinPoint.StaticPart onTextChangedJoinPoint;

         private boolean matchFound;

         private boolean lengthValid;

         private boolean unsafeFound;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onTextChangedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onTextChanged", "com.telvetor.fragment.PowerLineAPSettingFragment$16", "java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void"), 789);
         }

         @Override
         public void afterTextChanged(Editable s)
         {
            // The counter shows the length over 30, such as "5/30". The figure is display text
            // only; the menu-click check needs at least 4 characters.
            adminPasswordHint.setText(String.valueOf(adminPasswordEditor.getText().length()) + "/30");
            updateDoneButton();
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
            adminPasswordHint.setText(s.length() + "/30");
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
            JoinPoint joinPoint = Factory.makeJP(onTextChangedJoinPoint, this, this, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            String inputString = adminPasswordEditor.getText().toString();
            // The same pattern check used for the SSIDs; on a hit anywhere but the last index, the
            // whole character class is removed.
            matchFound = inputValidator.findMatch(inputString);
            unsafeFound = inputValidator.containsUnsafeChar(inputString);
            lengthValid = (adminPasswordEditor.getText().length() >= 0);

            if (matchFound)
            {
               if (start == inputString.length() - 1)
               {
                  adminPasswordEditor.setText(inputString.substring(0, start));
                  adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
               }
               else
               {
                  // This literal must match the pattern passed to setPattern in onAttach.
                  adminPasswordEditor.setText(inputString.replaceAll("['`\"<>^$]", ""));
                  adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
               }
               setAdminPasswordStatus(false, getResources().getString(R.string.edittext_no_support_character));
               adminInvalid = false;
            }
            else if (unsafeFound)
            {
               if (start == inputString.length() - 1)
               {
                  adminPasswordEditor.setText(inputString.substring(0, start));
                  adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
               }
               else
               {
                  adminPasswordEditor.setText(inputString.substring(0, start) + inputString.substring(start + Character.charCount(inputString.codePointAt(start))));
                  adminPasswordEditor.setSelection(adminPasswordEditor.getText().length());
               }
               setAdminPasswordStatus(false, getResources().getString(R.string.edittext_no_support_character));
               adminInvalid = false;
            }
            else
            {
               setAdminPasswordStatus(true, "");
               adminInvalid = false;
            }
         }
      });
     
      // Runs whenever the sink gains or loses focus. It hides all five counters and resets every
      // row to color_bdbdbd and shadow_normal. Error texts are left as they were.
      hiddenEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         private final JoinPoint.StaticPart onFocusChangeJoinPoint;

         {
            Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
            onFocusChangeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onFocusChange", "com.telvetor.fragment.PowerLineAPSettingFragment$17", "android.view.View:boolean", "v:hasFocus", "", "void"), 838);
         }

         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            JoinPoint joinPoint = Factory.makeJP(onFocusChangeJoinPoint, this, this, v, Conversions.booleanObject(hasFocus));
            AspectTracer.getInstance().logCallWithArgs(joinPoint);
            // Unlike the editors' listeners, this one does not touch the extra view or any changed
            // flag.
            ssid24gHint.setVisibility(View.GONE);
            password24gHint.setVisibility(View.GONE);
            ssid5gHint.setVisibility(View.GONE);
            password5gHint.setVisibility(View.GONE);
            adminPasswordHint.setVisibility(View.GONE);
            // Resets the styles that the editors' focus listeners and the watchers' passing status
            // may have applied.
            ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
   
            password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
            
            ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            
            password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
            
            adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
         }
      });   
      // Loading starts only after all listeners are attached, so the task's setText calls run the
      // watchers, including the band 1 to band 2 copying.
      new LoadSettingsTask().execute();
      return rootView;
   }

   /**
    * Created with the no-argument Handler constructor during field initialization, so it is bound
    * to the Looper of the thread that constructs the fragment. Message 0 starts the countdown and
    * message 1 navigates at once; other codes only reach super.
    */
   private Handler handler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
            // Sent by showCountdownDialog after countdownText has been assigned.
            case 0:
               countdownText.setVisibility(View.VISIBLE);
               // Runs for 60 000 ms with a tick every 1000 ms. Each tick shows whole seconds by
               // integer division, so 42 500 ms left shows "42".
               countDownTimer = new CountDownTimer(60000, 1000)
               {

                  // When the time runs out, the dialog is dismissed if it exists and the app moves
                  // to the flow selection screen.
                  @Override
                  public void onFinish()
                  {
                     countdownText.setVisibility(View.VISIBLE);
                     if (dialog != null)
                     {
                        dialog.dismiss();
                     }
                     navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                  }

                  // Each tick hides the extra view again, in case a focus listener showed it
                  // during the save.
                  @Override
                  public void onTick(long millisUntilFinished)
                  {
                     extraView.setVisibility(View.GONE);
                     Log.d(logTag, "count down = " + millisUntilFinished / 1000);
                     // Integer division drops the fraction, so the display moves from one whole
                     // second to the next.
                     countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                  }
               }.start();
               break;
            // Sent by onSaveComplete when no Wi-Fi value changed, so navigation happens without a
            // countdown.
            case 1:
               navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
               break;
         }
         super.handleMessage(msg);
      }
   };

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   /**
    * Logs through the tracer with the static part built in ajc$preClinit, then starts
    * statusRefresher.
    */
   @Override
   public void onResume()
   {
      JoinPoint joinPoint = Factory.makeJP(onResumeJoinPoint, this, this);
      AspectTracer.getInstance().logCall(joinPoint);
      super.onResume();
      // Paired with the stop call in onPause, so the refresher runs only while the fragment is
      // resumed.
      statusRefresher.start();
   }

   /**
    * Logs, stops the refresher started in onResume, and dismisses the countdown dialog if one was
    * created.
    */
   @Override
   public void onPause()
   {
      JoinPoint joinPoint = Factory.makeJP(onPauseJoinPoint, this, this);
      AspectTracer.getInstance().logCall(joinPoint);
      super.onPause();
      statusRefresher.stop();
      // The dialog cannot be cancelled by the user, so this and the timer's onFinish are the only
      // places it closes.
      if (dialog != null)
      {
         dialog.dismiss();
      }
   }

   /**
    * Carries out one save. onPreExecute, on the UI thread, copies the five editors into this
    * task's fields, locks the UI and recomputes the band change flags. doInBackground writes
    * through the registry. onPostExecute unlocks the UI and moves on. These fields hide the outer
    * fields of the same names, and the outer fields stay as the loaded baseline.
    */
   class SaveSettingsTask extends AsyncTask<String, Void, Boolean>
   {

      /**
       * Holds the edited band 1 SSID captured in onPreExecute;
       * PowerLineApSettingFragment.this.ssid24g still holds the loaded value.
       */
      private String ssid24g;

      private String password24g;

      private String ssid5g;

      private String password5g;
      
      private String adminPassword;

      /**
       * Runs off the UI thread and uses only values captured in onPreExecute plus the change
       * flags, never the views.
       */
      @Override
      protected Boolean doInBackground(String... params)
      {
         return saveSettings(params);
      }

      /**
       * Queues the SSID, password and a fixed security mode for each changed band, and the admin
       * password if adminChanged is set. It then calls sendData once to push the queued values.
       * Example: if only the band 2 password was edited and adminChanged is false, only the band 2
       * calls and sendData run. Without a registry it sends nothing and returns false.
       */
      protected Boolean saveSettings(String... params)
      {
         // A null registry means nothing can be written, so false is returned without touching the
         // device.
         if (gatewayApi != null)
         {
            Log.d(logTag, "2.4g Wifi SSID = " + ssid24g);
            Log.d(logTag, "5g Wifi SSID = " + ssid5g);

            // Band 1 is written as a whole unit: a changed SSID alone still resends the password
            // and the security mode.
            if (ssid24gChanged||password24gChanged)
            {
               gatewayApi.getNetworkManager().addWiFiSsidByBand(1, ssid24g);
               gatewayApi.getNetworkManager().addWiFiPasswordByBand(1, password24g);
               // The security mode written is this fixed string, whatever security24g held when
               // loaded.
               gatewayApi.getNetworkManager().addWiFiSecurity("WPA2PSk");
            }
            
            // Band 2 is written as a unit under the same rule as band 1, using the same band
            // indexes that LoadSettingsTask reads.
            if (ssid5gChanged || password5gChanged)
            {
               gatewayApi.getNetworkManager().addWiFiSsidByBand(2, ssid5g);
               gatewayApi.getNetworkManager().addWiFiPasswordByBand(2, password5g);
               gatewayApi.getNetworkManager().addWiFiSecurity("WPA2PSk");
            }
            
            // adminChanged is set by focus, not by comparison, so an unchanged admin password can
            // still be resent here.
            if (adminChanged)
            {
               gatewayApi.getDeviceManager().addDevicePassword(adminPassword);
            }
            // sendData runs even when no flag is set, in which case nothing was queued before it.
            gatewayApi.sendData();
            return true;
         }
         else
         {
            return false;
         }
      }

      /**
       * Runs on the UI thread. It re-enables the editors and the done item whatever the result,
       * and on success stores the admin password locally in two places. It then clears the busy
       * flag, and either shows the countdown when any Wi-Fi value changed or sends message 1 to
       * navigate at once. Neither the result nor adminChanged affects that choice.
       */
      protected void onSaveComplete(Boolean succesful)
      {
         // The done item is re-enabled with the normal icon here without consulting
         // updateDoneButton.
         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(true);
            doneMenuItem.setIcon(R.drawable.icon_done);
         }

         // Unlocks the editors disabled in onPreExecute; their text is still the text that was
         // sent.
         ssid24gEditor.setEnabled(true);
         password24gEditor.setEnabled(true);
         adminPasswordEditor.setEnabled(true);
         ssid5gEditor.setEnabled(true);
         password5gEditor.setEnabled(true);
        
         // Only a true result, meaning a registry was present and sendData was reached, stores the
         // admin password.
         if (succesful)
         {
            adminPasswordStore.savePassword(adminPasswordEditor.getText().toString());
            // Saves the admin password together with the device name that DeviceSettings already
            // holds, so only the password part of the pair is new.
            DeviceSettings.getInstance(activity).saveCredentials(adminPasswordEditor.getText().toString(), DeviceSettings.getInstance(activity).getDeviceName());
         }

         Log.d(logTag, "is 2.4g ssid change = " + ssid24gChanged);
         Log.d(logTag, "is 2.4g pw change = " + password24gChanged);
         Log.d(logTag, "is 5g ssid change = " + ssid5gChanged);
         Log.d(logTag, "is 5g pw change = " + password5gChanged);
         Log.d(logTag, "is admin change = " + adminChanged);
         // The busy flag is cleared before the countdown or navigation begins, so toolbar clicks
         // work again during the countdown.
         AppState.isFirstRun = false;
         
         // Any change to a Wi-Fi SSID or password leads to the 60 second countdown before leaving
         // this screen.
         if (ssid24gChanged || password24gChanged || ssid5gChanged || password5gChanged)
         {
            showCountdownDialog();
         }
         else
         {
            // Navigation goes through the handler, so it runs after this method returns rather
            // than inside it.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
         }
      }

      /**
       * onPostExecute runs on the UI thread, which is why onSaveComplete can touch views directly.
       */
      @Override
      protected void onPostExecute(Boolean result)
      {
         onSaveComplete(result);
      }

      /**
       * Runs on the UI thread before doInBackground. It parks focus, sets the busy flag, disables
       * the done item, captures and locks the five editors, and recomputes the four Wi-Fi change
       * flags by comparing the editors with the loaded values.
       */
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();

         // Moving focus runs the focused editor's focus-loss listener, which sets its changed
         // flag. The Wi-Fi flags are overwritten by the comparisons below, but if the admin editor
         // had focus, adminChanged stays set.
         hiddenEditText.requestFocus();
         hiddenEditText.setEnabled(false);
         // From here until onSaveComplete clears it, the toolbar's back and menu listeners ignore
         // clicks.
         AppState.isFirstRun = true;

         if (doneMenuItem != null)
         {
            doneMenuItem.setEnabled(false);
            doneMenuItem.setIcon(R.drawable.icon_done_disable);
         }
         // The text is captured here on the UI thread so that doInBackground never has to read a
         // view.
         ssid24g = ssid24gEditor.getText().toString();
         password24g = password24gEditor.getText().toString();
         ssid5g = ssid5gEditor.getText().toString();
         password5g = password5gEditor.getText().toString();
         adminPassword = adminPasswordEditor.getText().toString();
         // Locking the editors keeps their text from changing while the save is in progress.
         ssid24gEditor.setEnabled(false);
         password24gEditor.setEnabled(false);
         ssid5gEditor.setEnabled(false);
         password5gEditor.setEnabled(false);
         adminPasswordEditor.setEnabled(false);
         // Compare against the values loaded from the device
         if (PowerLineApSettingFragment.this.ssid24g.equals(ssid24gEditor.getText().toString()))
         {
            ssid24gChanged = false;

         }
         else
         {
            ssid24gChanged = true;
         }

         // Each of these comparisons calls equals on a loaded value, so a successful load must
         // have filled these fields before any save.
         if (PowerLineApSettingFragment.this.password24g.equals(password24gEditor.getText().toString()))
         {
            password24gChanged = false;
         }
         else
         {
            password24gChanged = true;
         }

         // Example: loaded band 1 SSID "Home" and band 2 SSID "Home5". Typing "Home2" into band 1
         // writes "Home2.speed" into band 2, so both ssid24gChanged and ssid5gChanged become true
         // and both bands are sent.
         if (PowerLineApSettingFragment.this.ssid5g.equals(ssid5gEditor.getText().toString()))
         {
            ssid5gChanged = false;
         }
         else
         {
            ssid5gChanged = true;
         }

         if (PowerLineApSettingFragment.this.password5g.equals(password5gEditor.getText().toString()))
         {
            password5gChanged = false;
         }
         else
         {
            password5gChanged = true;
         }

         Log.d(logTag, "is 2.4g ssid change = " + ssid24gChanged);
         Log.d(logTag, "is 2.4g pw change = " + password24gChanged);
         Log.d(logTag, "is 5g ssid change = " + ssid5gChanged);
         Log.d(logTag, "is 5g pw change = " + password5gChanged);
         Log.d(logTag, "is admin change = " + adminChanged);
      }
   }

   /**
    * Reads the device's current settings once for each created view. onPreExecute sets the busy
    * flag and shows progress, doInBackground fills the outer fields, and showLoadedSettings fills
    * the editors, picks the visible rows and resets the row styles.
    */
   class LoadSettingsTask extends AsyncTask<String, Void, Boolean>
   {
      /**
       * Read in loadSettings and used in showLoadedSettings to choose which band rows to show; it
       * is read only after a successful load.
       */
      private WiFiRadioProfile radioProfile;

      /**
       * Runs off the UI thread; the outer fields it writes are read only after it returns, in
       * onPostExecute.
       */
      @Override
      protected Boolean doInBackground(String... params)
      {

         return loadSettings(params);
      }

      /**
       * Reads the WAN info, each band's SSID, password and security mode, the admin password and
       * the radio profile through the registry. Band 1 and band 2 are the same indexes that
       * saveSettings writes. Without a registry nothing is read, the fields keep their previous
       * values, and false is returned.
       */
      protected Boolean loadSettings(String... params)
      {
         if (gatewayApi != null)
         {
            // Stored in the outer wanInfo field together with the other loaded values.
            wanInfo = gatewayApi.getDeviceManager().getWanInfo2();
            ssid24g = gatewayApi.getNetworkManager().getWiFiSsidByBand(1);
            password24g = gatewayApi.getNetworkManager().getWiFiPasswordByBand2(1);
            security24g = gatewayApi.getNetworkManager().getWiFiSecurityByBand2(1);
            ssid5g = gatewayApi.getNetworkManager().getWiFiSsidByBand(2);
            password5g = gatewayApi.getNetworkManager().getWiFiPasswordByBand2(2);
            security5g = gatewayApi.getNetworkManager().getWiFiSecurityByBand2(2);
            adminPassword = gatewayApi.getDeviceManager().getDevicePassword2();
            // The radio profile's per-band status values decide the row layout in
            // showLoadedSettings.
            radioProfile = gatewayApi.getProfileManager().getWiFiRadioProfile2();
            return true;
         }
         else
         {
            return false;
         }
      }

      /**
       * Runs on the UI thread, so showLoadedSettings can update views directly.
       */
      @Override
      protected void onPostExecute(Boolean result)
      {
         showLoadedSettings(result);
      }

      /**
       * Runs on the UI thread before the background read starts.
       */
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();

         // The busy flag makes the toolbar ignore back and menu clicks until showLoadedSettings
         // clears it.
         AppState.isFirstRun = true;
         progressBar.setVisibility(View.VISIBLE);
      }

      /**
       * Runs whether or not the load succeeded. Only on success does it set the row visibility and
       * fill the editors. In both cases it then resets every row's look, hides the counters, parks
       * focus and clears the busy flag.
       */
      protected void showLoadedSettings(Boolean succesful)
      {
         if (succesful)
         {
            // Status pairs (band 1, band 2): (0,1) shows band 2 only, (1,0) shows band 1 only, and
            // (1,1) shows both. Any other pair, such as (0,0), leaves visibility as the layout set
            // it, and then updateDoneButton and the menu check each skip their band-specific
            // branches.
            if (radioProfile.get_24gStatus() == 0 && radioProfile.get_5gStatus() == 1)
            {
               ssid24gLayout.setVisibility(View.GONE);
               password24gLayout.setVisibility(View.GONE);
               ssid5gLayout.setVisibility(View.VISIBLE);
               password5gLayout.setVisibility(View.VISIBLE);
            }
            else if (radioProfile.get_24gStatus() == 1 && radioProfile.get_5gStatus() == 0)
            {
               ssid24gLayout.setVisibility(View.VISIBLE);
               password24gLayout.setVisibility(View.VISIBLE);
               ssid5gLayout.setVisibility(View.GONE);
               password5gLayout.setVisibility(View.GONE);
            }
            else if (radioProfile.get_24gStatus() == 1 && radioProfile.get_5gStatus() == 1)
            {
               ssid24gLayout.setVisibility(View.VISIBLE);
               password24gLayout.setVisibility(View.VISIBLE);
               ssid5gLayout.setVisibility(View.VISIBLE);
               password5gLayout.setVisibility(View.VISIBLE);
            }
            
            // The band 1 values are filled before the band 2 values. These setText calls run the
            // band 1 watchers, which overwrite the band 2 SSID with the band 1 SSID plus ".speed"
            // and copy the band 1 password. The band 2 setText calls below then replace those with
            // the loaded values. Swapping the order would leave the copied values in band 2.
            ssid24gEditor.setText(ssid24g);
            password24gEditor.setText(password24g);
            
            Log.d(logTag, "2.4g security mode = " + security24g);

            // A band reporting "none" in any case gets a descriptive hint in its password field;
            // any other mode clears the hint. Android shows a hint only while the field is empty.
            if (security24g.equalsIgnoreCase("none"))
            {
               password24gEditor.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
            }
            else
            {
               password24gEditor.setHint("");
            }
            
            // These calls must come after the band 1 fill so that the loaded band 2 values win
            // over the copied ones.
            ssid5gEditor.setText(ssid5g);
            password5gEditor.setText(password5g);

            Log.d(logTag, "5g security mode = " + security5g);

            if (security5g.equalsIgnoreCase("none"))
            {
               password5gEditor.setHint(activity.getResources().getString(R.string.gateway_information_wifi_none_security_description));
            }
            else
            {
               password5gEditor.setHint("");
            }

            // The admin field is filled last; its watcher runs its filters on the loaded text like
            // any other edit.
            adminPasswordEditor.setText(adminPassword);
            Log.i(logTag, "PLA AP 2.4G WiFi SSID = " + ssid24g);
            Log.i(logTag, "PLA AP 2.4G WiFi Security = " + security24g);
            Log.i(logTag, "PLA AP 5G WiFi SSID = " + ssid5g);
            Log.i(logTag, "PLA AP 5G WiFi Security = " + security5g);
         }
         
         // These resets override the passing styles that the watchers applied while the fields
         // were filled, so every row starts with the normal look.
         ssid24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         ssid24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         ssid24gEditor.setBackgroundResource(R.drawable.shadow_normal);
         
         password24gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         password24gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         password24gEditor.setBackgroundResource(R.drawable.shadow_normal);
         
         ssid5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         ssid5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         ssid5gEditor.setBackgroundResource(R.drawable.shadow_normal);
         
         password5gTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         password5gHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         password5gEditor.setBackgroundResource(R.drawable.shadow_normal);
         
         adminPasswordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         adminPasswordHint.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
         adminPasswordEditor.setBackgroundResource(R.drawable.shadow_normal);
         
         // The counters are hidden again because the filling setText calls made no focus change
         // that would have needed them.
         ssid24gHint.setVisibility(View.GONE);
         password24gHint.setVisibility(View.GONE);
         ssid5gHint.setVisibility(View.GONE);
         password5gHint.setVisibility(View.GONE);
         adminPasswordHint.setVisibility(View.GONE);
         
         // Focus is parked on the sink and the sink is disabled, so no editor is left focused
         // after loading.
         hiddenEditText.requestFocus();
         hiddenEditText.setEnabled(false);
         progressBar.setVisibility(View.GONE);         
         // Cleared last, so the toolbar accepts clicks only after the rows and text are in place.
         AppState.isFirstRun = false;
      }

   }

   /**
    * Static parts for the tracing aspect, assigned once by ajc$preClinit when the class is
    * initialized.
    */
   private static JoinPoint.StaticPart onResumeJoinPoint;

   /**
    * Used by navigateBackToInfo.
    */
   private static JoinPoint.StaticPart onBackPressedJoinPoint;

   private static JoinPoint.StaticPart onPauseJoinPoint;


   /**
    * Runs once during class initialization, before any instance's onResume, onPause or
    * navigateBackToInfo reads the static parts.
    */
   static
   {
      ajc$preClinit();
   }

   // Join point metadata used by the tracing aspect
   private static void ajc$preClinit()
   {
      // Each static part describes one public void method of this class, so the tracer can log its
      // calls.
      Factory factory = new Factory("PowerLineAPSettingFragment.java", PowerLineApSettingFragment.class);
      onResumeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.PowerLineAPSettingFragment", "", "", "", "void"), 868);
      onBackPressedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.PowerLineAPSettingFragment", "", "", "", "void"), 873);
      onPauseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.fragment.PowerLineAPSettingFragment", "", "", "", "void"), 878);
   }

   /**
    * Logs through the tracer and navigates to the AP info screen. Unlike the toolbar's back
    * listener, it does not check the busy flag and does not hide the keyboard.
    */
   public void navigateBackToInfo()
   {
      JoinPoint joinPoint = Factory.makeJP(onBackPressedJoinPoint, this, this);
      AspectTracer.getInstance().logCall(joinPoint);
      navigator.navigateTo(AppState.FragmentType.PLAAPINFOFRAGMENT);
   }

   /**
    * Installs a back-navigation listener and a menu-click listener on the toolbar taken in
    * onAttach. Setting them replaces any listeners already on that toolbar. If there is no
    * toolbar, nothing is installed, and neither back navigation nor saving can be started from it.
    */
   public void setupToolbarListeners()
   {
      // A null toolbar skips the icon and both listeners.
      if (toolbar != null)
      {
         toolbar.setNavigationIcon(R.drawable.icon_back);
         // The back listener navigates to the AP info screen unless a load or save is running.
         toolbar.setNavigationOnClickListener(new View.OnClickListener()
         {
            private final JoinPoint.StaticPart onClickJoinPoint;

            {
               Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
               onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.PowerLineAPSettingFragment$18", "android.view.View", "v", "", "void"), 899);
            }

            @Override
            public void onClick(View v)
            {
               JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, v);
               AspectTracer.getInstance().logCallWithArgs(joinPoint);
               // While a task runs, back clicks are dropped rather than queued.
               if (!AppState.isFirstRun)
               {
                  inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                  navigator.navigateTo(AppState.FragmentType.PLAAPINFOFRAGMENT);
               }
            }
         });
         // The menu listener does not inspect the item, so any item on this toolbar starts the
         // same length check and save.
         toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
         {
            private final JoinPoint.StaticPart onMenuItemClickJoinPoint;

            {
               Factory factory = new Factory("PowerLineAPSettingFragment.java", getClass());
               onMenuItemClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.PowerLineAPSettingFragment$19", "android.view.MenuItem", "item", "", "boolean"), 909);
            }

            // Checks the visible rows against minimum lengths counted in UTF-16 units: 1 for
            // SSIDs, 8 for Wi-Fi passwords and 4 for the admin password. If every visible field
            // passes, it hides the keyboard and starts SaveSettingsTask. Otherwise it marks each
            // short field with its "required" message. It returns false in every path.
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
               JoinPoint joinPoint = Factory.makeJP(onMenuItemClickJoinPoint, this, this, item);
               AspectTracer.getInstance().logCallWithArgs(joinPoint);
               // Clicks during a load or save are ignored, which also keeps a second
               // SaveSettingsTask from starting while one runs.
               if (!AppState.isFirstRun)
               {
                  // Both bands visible: all five fields are checked. The branches that follow
                  // cover all 31 failing combinations in binary order over (band 1 SSID, band 1
                  // password, band 2 SSID, band 2 password, admin), and each marks only the fields
                  // that fall short. Example: "Home", "abc12345", "", "secret", "adm1n" fails only
                  // the band 2 SSID and password, so just those two rows are marked.
                  if (ssid24gLayout.getVisibility() == View.VISIBLE && password24gLayout.getVisibility() == View.VISIBLE && ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE)
                  {   
                     // All five minimums are met, so the save starts.
                     if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >=4)
                     {
                        inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                        new SaveSettingsTask().execute();
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        // This first group of eight covers the case where both band 1 fields are
                        // short; the band 2 and admin results then decide which extra rows are
                        // marked.
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        // In this group of eight the band 1 SSID is empty but the band 1 password
                        // meets its minimum of 8.
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        // In this group of eight the band 1 SSID has text but the band 1 password
                        // is shorter than 8.
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        // In these seven the band 1 fields pass, so only the band 2 and admin rows
                        // can be marked; the all-passing case was handled by the save branch
                        // above.
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                  }
                  else if (ssid24gLayout.getVisibility() == View.VISIBLE && password24gLayout.getVisibility() == View.VISIBLE && ssid5gLayout.getVisibility() == View.GONE && password5gLayout.getVisibility() == View.GONE)
                  {
                     // Band 1 only: the hidden band 2 fields are not checked, even if they are
                     // empty. The seven branches after the save cover every failing mix of band 1
                     // SSID, band 1 password and admin.
                     if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >=4)
                     {
                        inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                        new SaveSettingsTask().execute();
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        // Band 1 SSID, band 1 password and admin are all short, so all three rows
                        // are marked.
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >=4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() < 1 && password24gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() >= 4)
                     {
                        setSsid24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() < 8 && adminPasswordEditor.getText().toString().length() >=4)
                     {
                        setPassword24gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid24gEditor.getText().toString().length() >= 1 && password24gEditor.getText().toString().length() >= 8 && adminPasswordEditor.getText().toString().length() <4)
                     {
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     
                  }
                  else if (ssid24gLayout.getVisibility() == View.GONE && password24gLayout.getVisibility() == View.GONE && ssid5gLayout.getVisibility() == View.VISIBLE && password5gLayout.getVisibility() == View.VISIBLE)
                  {
                     // Band 2 only: the hidden band 1 fields are not checked. The branches after
                     // the save cover every failing mix of band 2 SSID, band 2 password and admin.
                     if (ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8&& adminPasswordEditor.getText().toString().length() >=4)
                     {
                        inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                        new SaveSettingsTask().execute();
                     }
                     else if (ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8&& adminPasswordEditor.getText().toString().length() < 4)
                     {
                        // All three band 2 mode fields are short, so all three rows are marked.
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() < 8&& adminPasswordEditor.getText().toString().length() >=4)
                     {
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8&& adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid5gEditor.getText().toString().length() < 1 && password5gEditor.getText().toString().length() >= 8&& adminPasswordEditor.getText().toString().length() >=4)
                     {
                        setSsid5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_1));
                     }
                     else if (ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8&& adminPasswordEditor.getText().toString().length() < 4)
                     {
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                     else if (ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() < 8&& adminPasswordEditor.getText().toString().length() >=4)
                     {
                        setPassword5gStatus(false, activity.getResources().getString(R.string.edittext_length_required_8));
                     }
                     else if (ssid5gEditor.getText().toString().length() >= 1 && password5gEditor.getText().toString().length() >= 8&& adminPasswordEditor.getText().toString().length() <4)
                     {
                        setAdminPasswordStatus(false, activity.getResources().getString(R.string.edittext_length_required_4));
                     }
                  }
               }
               // Reached after every branch. When the rows match none of the three layouts,
               // nothing is checked or saved.
               return false;
            }
         });
      }
   }
}
