/*
 * Collects a new administrator password for the gateway, asks for it a second time to confirm it,
 * then saves it and logs in with it. onAttach picks the host activity, its manager and its toolbar
 * according to AppState.isConfigured. onCreateView wires focus, editor-action and text listeners
 * on the two password fields. setupToolbar, which runs again on every resume, attaches the done
 * handler to the host's toolbar. The text watchers keep passwordInvalid and confirmInvalid current
 * through setPasswordStatus and setConfirmStatus, and those two flags decide whether the done item
 * is enabled; pressing done checks lengths, then either warns about the default password or runs
 * SavePasswordTask, which stores the password off the UI thread and navigates by the login result.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.invoke.MethodHandles;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.aspectj.runtime.internal.Conversions;

public class AdminPasswordFragment extends Fragment {

    /**
     * Static join-point descriptions filled once by ajc$preClinit from the static initializer;
     * ajc$tjp_1 and ajc$tjp_2 are reported to AspectTracer at the start of onResume and onPause.
     */
    private static JoinPoint.StaticPart ajc$tjp_0 = null;
    private static JoinPoint.StaticPart ajc$tjp_1 = null;
    private static JoinPoint.StaticPart ajc$tjp_2 = null;
    private static final String TAG = AdminPasswordFragment.class.getSimpleName();
    /**
     * The host activity seen as a navigation target; the cast in onAttach throws
     * ClassCastException if the host does not implement DeviceProfileListener.
     */
    private DeviceProfileListener navigator;
    private MainActivity mainActivity;
    private PhoneMainActivity phoneMainActivity;
    private Activity activity;
    /**
     * Taken from the host activity; its device manager receives the new password and performs the
     * login afterwards, and savePassword reports failure when it is null.
     */
    private ControllerRegistry adminManager;
    private InputMethodManager inputMethodManager;
    /**
     * Belongs to the host activity, not to this fragment's layout, so other screens can replace
     * its listeners; its window token is also used to hide the soft keyboard.
     */
    private Toolbar toolbar;
    /**
     * invisibleEditText stays disabled so a tap cannot focus it, and is enabled only for a moment
     * to pull focus away from both password fields.
     */
    private EditText passwordEditor, confirmEditor, invisibleEditText;
    private TextView passwordTitle, confirmTitle, passwordHint, confirmHint, passwordError, confirmError;
    /**
     * Both flags start true, so the done item stays disabled until setPasswordStatus and
     * setConfirmStatus have marked each field valid; the focus listeners and the confirm watcher
     * enable done only when both are false.
     */
    private boolean passwordInvalid = true;
    private boolean confirmInvalid = true;
    /**
     * Null until onCreateOptionsMenu has run, which is why most callers check it before touching
     * it.
     */
    private MenuItem doneItem;
    /**
     * Reports whether a field's text holds a character the form rejects; its pattern is set in
     * onAttach.
     */
    private RegexFilter inputValidator;
    private ProgressBar progressBar;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private LinearLayout extraView;
    private ScrollView scrollView;
    /**
     * Minimum length for both fields, checked only when done is pressed, not while typing;
     * onAttach sets it to 4 again.
     */
    private int minPasswordLength = 4;
    private View rootView;
    private FirmwareProfileStore passwordStore;

    static {
        // Runs before any instance exists, so the join-point parts are ready before onResume or
        // onPause reports them.
        ajc$preClinit();
    }

    /**
     * Does nothing when onAttach found no toolbar. Toolbar listeners replace earlier ones, so a
     * listener installed by another screen of the same host would take over; onResume calls this
     * again to put these back.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            // With a transparent icon and a click handler that only reports the join point, the
            // navigation button has no visible effect on this screen.
            toolbar.setNavigationIcon(R.drawable.transparent);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                private static JoinPoint.StaticPart ajc$tjp_0 = null;

                static {
                    ajc$preClinit();
                }

                private static void ajc$preClinit() {
                     Factory factory = new Factory("AdminPasswordFragment.java", MethodHandles.lookup().lookupClass());
                     ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.AdminPasswordFragment$8", "android.view.View", "v", "", "void"), 791);
                }

                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                private static JoinPoint.StaticPart ajc$tjp_0 = null;

                static {
                    ajc$preClinit();
                }

                private static void ajc$preClinit() {
                    Factory factory = new Factory("AdminPasswordFragment.java", MethodHandles.lookup().lookupClass());
                    ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.AdminPasswordFragment$9", "android.view.MenuItem", "item", "", "boolean"), 796);
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, item);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
                    // Both fields meet the minimum length, so both are marked valid, the keyboard
                    // and system bars are hidden, and the confirm text picks the next step. The
                    // two texts are not compared here; a mismatch has already disabled the done
                    // item through setConfirmStatus in the text watchers.
                    if ((AdminPasswordFragment.this.passwordEditor.getText().toString().length()) >= AdminPasswordFragment.this.minPasswordLength && (AdminPasswordFragment.this.confirmEditor.getText().toString().length() >= AdminPasswordFragment.this.minPasswordLength)) {
                        AdminPasswordFragment.this.setPasswordStatus(true, "");
                        AdminPasswordFragment.this.setConfirmStatus(true, "");
                        AdminPasswordFragment.this.inputMethodManager.hideSoftInputFromWindow(AdminPasswordFragment.this.toolbar.getApplicationWindowToken(), 0);
                        AppState.hideSystemUi();

                        // A confirm text equal to the gateway_default_password resource shows a
                        // warning dialog instead of saving, so the user has to choose another
                        // password and press done again.
                        if (AdminPasswordFragment.this.confirmEditor.getText().toString().equals(AdminPasswordFragment.this.activity.getResources().getString(R.string.gateway_default_password))) {
                            AdminPasswordFragment.this.showDefaultPasswordDialog();
                        } else {
                            // No arguments are passed because onPreExecute reads the password from
                            // the editor on the UI thread.
                            new SavePasswordTask().execute(new String[0]);
                        }

                    } else if ((AdminPasswordFragment.this.passwordEditor.getText().toString().length()) < AdminPasswordFragment.this.minPasswordLength && (AdminPasswordFragment.this.confirmEditor.getText().toString().length() < AdminPasswordFragment.this.minPasswordLength)) {
                        // The remaining three branches cover every case where at least one field
                        // is shorter than the minimum, and each marks both fields invalid with the
                        // same length message; for example password "abc" with confirm "abcd"
                        // takes the branch where only the password is short, and both fields turn
                        // red.
                        AdminPasswordFragment.this.setPasswordStatus(false, AdminPasswordFragment.this.getResources().getString(R.string.edittext_length_required_4));
                        AdminPasswordFragment.this.setConfirmStatus(false, AdminPasswordFragment.this.getResources().getString(R.string.edittext_length_required_4));
                    } else if ((AdminPasswordFragment.this.passwordEditor.getText().toString().length()) < AdminPasswordFragment.this.minPasswordLength && (AdminPasswordFragment.this.confirmEditor.getText().toString().length() >= AdminPasswordFragment.this.minPasswordLength)) {
                        AdminPasswordFragment.this.setPasswordStatus(false, AdminPasswordFragment.this.getResources().getString(R.string.edittext_length_required_4));
                        AdminPasswordFragment.this.setConfirmStatus(false, AdminPasswordFragment.this.getResources().getString(R.string.edittext_length_required_4));
                    } else if ((AdminPasswordFragment.this.passwordEditor.getText().toString().length()) >= AdminPasswordFragment.this.minPasswordLength && AdminPasswordFragment.this.confirmEditor.getText().toString().length() < AdminPasswordFragment.this.minPasswordLength) {
                        AdminPasswordFragment.this.setPasswordStatus(false, AdminPasswordFragment.this.getResources().getString(R.string.edittext_length_required_4));
                        AdminPasswordFragment.this.setConfirmStatus(false, AdminPasswordFragment.this.getResources().getString(R.string.edittext_length_required_4));
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        }
    }

    /**
     * Applies the valid or invalid look to the password field and records the result in
     * passwordInvalid, which the done checks read. On valid input it enables the done item
     * directly, without looking at confirmInvalid, so the last status call made decides the item
     * until a focus or text callback checks both flags again.
     */
    private void setPasswordStatus(boolean validString, String message) {

        if (validString) {
            if (doneItem != null) {
                doneItem.setEnabled(true);
                doneItem.setIcon(R.drawable.icon_done);
            }

            // In the valid branch the error view is not hidden; it is emptied by passing "" as the
            // message.
            passwordError.setText(message);
            passwordError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            passwordEditor.setBackgroundResource(R.drawable.shadow_pass);
            passwordInvalid = false;

        } else {
            if (doneItem != null) {
                doneItem.setEnabled(false);
                doneItem.setIcon(R.drawable.icon_done_disable);
            }

            passwordError.setText(message);
            passwordError.setVisibility(View.VISIBLE);
            passwordError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            passwordEditor.setBackgroundResource(R.drawable.shadow_error);
            passwordInvalid = true;
        }
    }

    /**
     * Builds a dialog from the alertdialog_same_default_password layout whose ok view dismisses
     * it, and keeps it in dialog so onPause can dismiss it. Any exception while inflating or
     * showing is only printed, leaving the user on the form.
     */
    private void showDefaultPasswordDialog() {
        try {
            dialogBuilder = new AlertDialog.Builder(activity);
            // Not cancelable, so the back key and outside taps leave it open and only the ok view
            // closes it.
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView =  inflater.inflate(R.layout.alertdialog_same_default_password, null);
            TextView ok = (TextView) dialogView.findViewById(R.id.ok);

            ok.setOnClickListener(new View.OnClickListener() {
                private static JoinPoint.StaticPart ajc$tjp_0 = null;

                static {
                    ajc$preClinit();
                }

                private static void ajc$preClinit() {
                     Factory factory = new Factory("AdminPasswordFragment.java", MethodHandles.lookup().lookupClass());
                     ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.AdminPasswordFragment$10", "android.view.View", "v", "", "void"), 838);
                }

                @Override
                public void onClick(View v) {
                    JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(joinPoint);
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
     * Confirmation-field counterpart of setPasswordStatus, writing confirmInvalid; because both
     * methods drive the shared done item, calling one after the other can leave done enabled even
     * when the other flag is still true.
     */
    private void setConfirmStatus(boolean validString, String message) {
        if (validString) {
            if (doneItem != null) {
                doneItem.setEnabled(true);
                doneItem.setIcon(R.drawable.icon_done);
            }

            confirmError.setText(message);
            confirmError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            confirmHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            confirmEditor.setBackgroundResource(R.drawable.shadow_pass);
            confirmInvalid = false;

        } else {
            if (doneItem != null) {
                doneItem.setEnabled(false);
                doneItem.setIcon(R.drawable.icon_done_disable);
            }

            confirmError.setText(message);
            confirmError.setVisibility(View.VISIBLE);
            confirmError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            confirmHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            confirmEditor.setBackgroundResource(R.drawable.shadow_error);
            confirmInvalid = true;
        }
    }

    /**
     * The Factory takes the source file name and the class so each static part describes one
     * lifecycle method by name, modifiers and return type for AspectTracer.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("AdminPasswordFragment.java", AdminPasswordFragment.class);
        ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.AdminPasswordFragment", "", "", "", "void"), 128);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.AdminPasswordFragment", "", "", "", "void"), 132);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.fragment.AdminPasswordFragment", "", "", "", "void"), 138);
    }

    /**
     * Same colors as setPasswordStatus but leaves passwordInvalid and the done item untouched, so
     * the watcher can show or clear a forbidden-character error without changing whether done is
     * allowed.
     */
    private void updatePasswordColors(boolean validString, String message) {
        if (validString) {

            passwordError.setText(message);
            passwordError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            passwordEditor.setBackgroundResource(R.drawable.shadow_pass);

        } else {

            passwordError.setText(message);
            passwordError.setVisibility(View.VISIBLE);
            passwordError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            passwordHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            passwordEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    /**
     * Confirmation-field counterpart of updatePasswordColors; confirmInvalid and the done item are
     * left as they are.
     */
    private void updateConfirmColors(boolean validString, String message) {
        if (validString) {

            confirmError.setText(message);
            confirmError.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            confirmHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
            confirmEditor.setBackgroundResource(R.drawable.shadow_pass);

        } else {

            confirmError.setText(message);
            confirmError.setVisibility(View.VISIBLE);
            confirmError.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_bdbdbd));
            confirmHint.setTextColor(activity.getResources().getColor(R.color.color_fc942c));
            confirmEditor.setBackgroundResource(R.drawable.shadow_error);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        navigator = (DeviceProfileListener) activity;
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // AppState.isConfigured decides the host type: a PhoneMainActivity supplies getDataManager
        // and a MainActivity supplies getGatewayManager; a host of the other type throws
        // ClassCastException on the cast.
        if(AppState.isConfigured) {
            phoneMainActivity = (PhoneMainActivity) activity;
            adminManager = phoneMainActivity.getDataManager();
            toolbar = phoneMainActivity.getToolbar();
        } else {
            mainActivity = (MainActivity) activity;
            adminManager = mainActivity.getGatewayManager();
            toolbar = mainActivity.getToolbar();
        }
        // Built from the host activity; used only after a successful login to keep the new
        // password.
        passwordStore = new FirmwareProfileStore(activity);
        this.activity = activity;
        inputValidator = new RegexFilter();
        minPasswordLength = 4;
        // A character class, so a single ', `, ", <, >, ^ or $ anywhere in the text counts as a
        // match.
        inputValidator.setPattern("['`\"<>^$]");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu and the done item is never
        // created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_done, menu);
        // The done item is taken as the first entry of menu_done; it starts disabled because both
        // validity flags start true.
        doneItem = menu.getItem(0);
        doneItem.setEnabled(false);
        doneItem.setIcon(R.drawable.icon_done_disable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_admin_password, container, false);
        setupToolbar();
        scrollView = (ScrollView) rootView.findViewById(R.id.newAdminPassword_scroll_view);
        extraView = (LinearLayout) rootView.findViewById(R.id.newAdminPassword_extra_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.newAdminPassword_loading_progressbar);
        // Hidden until SavePasswordTask starts.
        progressBar.setVisibility(View.GONE);
        passwordTitle = (TextView) rootView.findViewById(R.id.admin_password_title);
        confirmTitle = (TextView) rootView.findViewById(R.id.admin_password_confirm_title);
        invisibleEditText = (EditText) rootView.findViewById(R.id.invisible_edittext);
        invisibleEditText.setEnabled(false);
        passwordHint = (TextView) rootView.findViewById(R.id.admin_password_editor_hint);
        confirmHint = (TextView) rootView.findViewById(R.id.admin_password_confirm_editor_hint);
        // Length counters stay hidden until their field gains focus.
        passwordHint.setVisibility(View.GONE);
        confirmHint.setVisibility(View.GONE);
        passwordError = (TextView) rootView.findViewById(R.id.admin_password_editor_error);
        confirmError = (TextView) rootView.findViewById(R.id.admin_password_confirm_editor_error);
        passwordEditor = (EditText) rootView.findViewById(R.id.admin_password_editor);
        confirmEditor = (EditText) rootView.findViewById(R.id.admin_password_confirm_editor);
        // With IME_ACTION_DONE the keyboard's action key reaches the editor action listener below,
        // which moves focus to the confirm field.
        passwordEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        passwordEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private static JoinPoint.StaticPart ajc$tjp_0 = null;

            static {
                ajc$preClinit();
            }

            private static void ajc$preClinit() {
                 Factory factory = new Factory("AdminPasswordFragment.java", MethodHandles.lookup().lookupClass());
                 ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onFocusChange", "com.telvetor.fragment.AdminPasswordFragment$1", "android.view.View:boolean", "v:hasFocus", "", "void"), 185);
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, v, Conversions.booleanObject(hasFocus));
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                passwordHint.setVisibility(View.VISIBLE);
                confirmHint.setVisibility(View.GONE);

                // Done is enabled only when neither field is flagged invalid.
                if (!(passwordInvalid || confirmInvalid)) {
                    if (doneItem != null) {
                        doneItem.setEnabled(true);
                        doneItem.setIcon(R.drawable.icon_done);
                    }
                } else {
                    if (doneItem != null) {
                        doneItem.setEnabled(false);
                        doneItem.setIcon(R.drawable.icon_done_disable);
                    }
                }

                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                passwordEditor.setBackgroundResource(R.drawable.shadow_pass);
                confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                confirmHint.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                confirmEditor.setBackgroundResource(R.drawable.shadow_normal);
            }
        });

        passwordEditor.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done key on the password field moves focus to the confirm field
                // and swaps which title shows the active color; returning false leaves the key to
                // default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmEditor.requestFocus();
                    passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                    confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));

                    AppState.hideSystemUi();
                }
                return false;
            }
        });

        passwordEditor.addTextChangedListener(new TextWatcher() {
            private static JoinPoint.StaticPart ajc$tjp_0 = null;

            private boolean textPresent = false;
            private boolean forbiddenCharFound = false;

            static {
                ajc$preClinit();
            }

            private static void ajc$preClinit() {
                 Factory factory = new Factory("AdminPasswordFragment.java", MethodHandles.lookup().lookupClass());
                 ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onTextChanged", "com.telvetor.fragment.AdminPasswordFragment$3", "java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void"), 265);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the current length over 30, for example "7/30" after seven
                // characters.
                passwordHint.setText(String.valueOf(passwordEditor.getText().length()) + "/" + 30);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before the edit is applied, so the counter briefly shows the old length
                // until afterTextChanged updates it.
                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                passwordHint.setText(String.valueOf(passwordEditor.getText().length()) + "/" + 30);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                String string = passwordEditor.getText().toString();
                // The whole current text is tested, not only the inserted characters.
                forbiddenCharFound = inputValidator.findMatch(string);

                if (passwordEditor.getText().length() >= 0) {
                    textPresent = true;
                } else {
                    textPresent = false;
                }

                if (forbiddenCharFound) {
                    // Drop the unsupported character that was just typed at the cursor position
                    if (start == string.length() - 1) {
                        // When the change starts at the last index the text is cut there, so "ab<"
                        // with start 2 becomes "ab".
                        passwordEditor.setText(string.substring(0, start));
                        // setText resets the selection, so the cursor is put back at the end.
                        passwordEditor.setSelection(passwordEditor.getText().length());
                    } else {
                        // Otherwise the one character at start is removed, so "a<b" with start 1
                        // becomes "ab".
                        passwordEditor.setText(string.substring(0, start) + string.substring(start + 1, string.length()));
                        passwordEditor.setSelection(passwordEditor.getText().length());
                    }

                    // setText above runs this watcher again at once with the cleaned text; that
                    // inner call shows the valid look, and this call then replaces it with the
                    // unsupported-character error.
                    updatePasswordColors(false, getResources().getString(R.string.edittext_no_support_character));

                } else {
                    // Clears any earlier forbidden-character error before comparing the two
                    // fields.
                    updatePasswordColors(true, "");

                    // Comparison runs only when both fields hold text; with either one empty, only
                    // the confirm error text and background are reset and both flags keep their
                    // values.
                    if ((confirmEditor.getText().toString().length() > 0) && (passwordEditor.getText().toString().length() > 0)) {
                        // Example: password "abcd" with confirm "abcd" marks both valid, so both
                        // flags are false and done is enabled; extending the password to "abcde"
                        // marks the confirm field invalid with the not-match message and disables
                        // done.
                        if (passwordEditor.getText().toString().equals(confirmEditor.getText().toString())) {
                            setPasswordStatus(true, "");
                        } else {
                            setConfirmStatus(false, getResources().getString(R.string.edittext_not_match));
                        }
                        if (confirmEditor.getText().toString().equals(passwordEditor.getText().toString())) {
                            setConfirmStatus(true, "");
                        } else {
                            setConfirmStatus(false, getResources().getString(R.string.edittext_not_match));
                        }
                    } else {
                        confirmError.setText("");
                        confirmEditor.setBackgroundResource(R.drawable.shadow_normal);
                    }
                }
            }
        });
        confirmEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        confirmEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private static JoinPoint.StaticPart ajc$tjp_0 = null;

            static {
                ajc$preClinit();
            }

            private static void ajc$preClinit() {
                 Factory factory = new Factory("AdminPasswordFragment.java", MethodHandles.lookup().lookupClass());
                 ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onFocusChange", "com.telvetor.fragment.AdminPasswordFragment$4", "android.view.View:boolean", "v:hasFocus", "", "void"), 428);
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, v, Conversions.booleanObject(hasFocus));
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                // Unlike the password listener this also ignores hasFocus, so losing focus repeats
                // the confirm-field styling, the extraView reveal and the scroll.
                invisibleEditText.setEnabled(true);

                passwordHint.setVisibility(View.GONE);
                confirmHint.setVisibility(View.VISIBLE);

                if (!(passwordInvalid || confirmInvalid)) {
                    if (doneItem != null) {
                        doneItem.setEnabled(true);
                        doneItem.setIcon(R.drawable.icon_done);
                    }
                } else {
                    if (doneItem != null) {
                        doneItem.setEnabled(false);
                        doneItem.setIcon(R.drawable.icon_done_disable);
                    }
                }

                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                passwordEditor.setBackgroundResource(R.drawable.shadow_normal);

                confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                confirmHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                confirmEditor.setBackgroundResource(R.drawable.shadow_pass);
                // extraView is shown and the scroll view is scrolled to its bottom to bring the
                // confirm field further up the screen.
                extraView.setVisibility(View.VISIBLE);
                scrollView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // Posted so the scroll runs after the next layout pass; before it, extraView's
                // getBottom still reflects the layout from before it became visible.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, extraView.getBottom());
                    }
                });
            }
        });

        confirmEditor.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done key on the confirm field moves focus off both fields, hides
                // the keyboard and hides extraView again; the second confirmTitle color call
                // replaces the first.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppState.hideSystemUi();
                    passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                    confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                    confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                    passwordHint.setTextColor(activity.getResources().getColor(R.color.color_19ffff));
                    // Move focus away from both editors through the hidden edit text
                    invisibleEditText.setEnabled(true);
                    invisibleEditText.requestFocus();
                    invisibleEditText.setEnabled(false);
                    // Uses the toolbar's window token because the hidden edit text is disabled
                    // again and the keyboard must be closed on the host window.
                    inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
                    extraView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        confirmEditor.addTextChangedListener(new TextWatcher() {
            private static JoinPoint.StaticPart ajc$tjp_0 = null;

            private boolean textPresent = false;
            private boolean forbiddenCharFound = false;

            static {
                ajc$preClinit();
            }

            private static void ajc$preClinit() {
                 Factory factory = new Factory("AdminPasswordFragment.java", MethodHandles.lookup().lookupClass());
                 ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onTextChanged", "com.telvetor.fragment.AdminPasswordFragment$6", "java.lang.CharSequence:int:int:int", "s:start:before:count", "", "void"), 505);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Either field empty disables done whatever the flags say; otherwise done follows
                // the two flags. For example, clearing the confirm text disables done even when
                // both flags were false.
                confirmHint.setText(String.valueOf(confirmEditor.getText().length()) + "/" + 30);
                if ((passwordEditor.getText().toString().length() == 0) || (confirmEditor.getText().toString().length() == 0)) {
                    if (doneItem != null) {
                        doneItem.setEnabled(false);
                        doneItem.setIcon(R.drawable.icon_done_disable);
                    }
                } else {
                    if (!(passwordInvalid || confirmInvalid)) {
                        if (doneItem != null) {
                            doneItem.setEnabled(true);
                            doneItem.setIcon(R.drawable.icon_done);
                        }
                    } else {
                        if (doneItem != null) {
                            doneItem.setEnabled(false);
                            doneItem.setIcon(R.drawable.icon_done_disable);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Refreshes the counter with the length before the edit; afterTextChanged then
                // shows the new one.
                confirmHint.setText(String.valueOf(confirmEditor.getText().length()) + "/" + 30);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, new Object[]{s, Conversions.intObject(start), Conversions.intObject(before), Conversions.intObject(count)});
                AspectTracer.getInstance().logCallWithArgs(joinPoint);
                String string = confirmEditor.getText().toString();
                // Same forbidden-character check as the password watcher, using the shared
                // inputValidator.
                forbiddenCharFound = inputValidator.findMatch(string);

                if (confirmEditor.getText().length() >= 0) {
                    textPresent = true;
                } else {
                    textPresent = false;
                }

                if (forbiddenCharFound) {
                    // Drop the unsupported character that was just typed at the cursor position
                    if (start == string.length() - 1) {
                        // Same removal as in the password field: "abcd$" with start 4 becomes
                        // "abcd".
                        confirmEditor.setText(string.substring(0, start));
                        confirmEditor.setSelection(confirmEditor.getText().length());
                    } else {
                        // A character in the middle is cut out, so "ab'c" with start 2 becomes
                        // "abc".
                        confirmEditor.setText(string.substring(0, start) + string.substring(start + 1, string.length()));
                        confirmEditor.setSelection(confirmEditor.getText().length());
                    }

                    // The recursive setText call has already applied the valid look; this replaces
                    // it with the unsupported-character error.
                    updateConfirmColors(false, getResources().getString(R.string.edittext_no_support_character));

                } else {
                    updateConfirmColors(true, "");

                    // Example: with password "abcd", typing confirm "abc" marks the confirm field
                    // invalid and disables done; typing the final "d" marks both fields valid and
                    // both flags become false.
                    if ((confirmEditor.getText().toString().length() > 0) && (passwordEditor.getText().toString().length() > 0)) {
                        if (confirmEditor.getText().toString().equals(passwordEditor.getText().toString())) {
                            setConfirmStatus(true, "");
                        } else {
                            setConfirmStatus(false, getResources().getString(R.string.edittext_not_match));
                        }
                        if (passwordEditor.getText().toString().equals(confirmEditor.getText().toString())) {
                            setPasswordStatus(true, "");
                        } else {
                            setConfirmStatus(false, getResources().getString(R.string.edittext_not_match));
                        }
                    } else {
                        confirmError.setText("");
                        confirmEditor.setBackgroundResource(R.drawable.shadow_normal);
                    }
                }
            }
        });
        // Reached when an editor-action handler or SavePasswordTask pulls focus off the password
        // fields: both fields return to the neutral look, both counters hide, and done is
        // recomputed from the two flags.
        invisibleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private static JoinPoint.StaticPart ajc$tjp_0 = null;

            static {
                ajc$preClinit();
            }

            private static void ajc$preClinit() {
                 Factory factory = new Factory("AdminPasswordFragment.java", MethodHandles.lookup().lookupClass());
                 ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onFocusChange", "com.telvetor.fragment.AdminPasswordFragment$7", "android.view.View:boolean", "v:hasFocus", "", "void"), 604);
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, v, Conversions.booleanObject(hasFocus));
                AspectTracer.getInstance().logCallWithArgs(joinPoint);

                passwordTitle.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                passwordHint.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                passwordEditor.setBackgroundResource(R.drawable.shadow_normal);
                passwordHint.setVisibility(View.GONE);
                confirmTitle.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                confirmHint.setTextColor(activity.getResources().getColor(R.color.color_d1d1d1));
                confirmEditor.setBackgroundResource(R.drawable.shadow_normal);
                confirmHint.setVisibility(View.GONE);

                if (!(passwordInvalid || confirmInvalid)) {
                    if (doneItem != null) {
                        doneItem.setEnabled(true);
                        doneItem.setIcon(R.drawable.icon_done);
                    }
                } else {
                    if (doneItem != null) {
                        doneItem.setEnabled(false);
                        doneItem.setIcon(R.drawable.icon_done_disable);
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Raw-typed AsyncTask. onPreExecute runs on the UI thread and captures the password,
     * doInBackground calls savePassword off the UI thread, and onPostExecute hands its Boolean to
     * onPasswordSaved back on the UI thread.
     */
    class SavePasswordTask extends AsyncTask {
        /**
         * Read from the editor in onPreExecute so the background work never touches the view.
         */
        private String password;

        /**
         * Returns false only when no manager is attached. Otherwise it adds the password to the
         * device manager, stores it with the current device name through DeviceSettings of
         * whichever host type is active, calls sendData and returns true; params is not read.
         */
        protected Boolean savePassword(String... params) {
            Boolean isSaved = false;
            if (adminManager != null) {
                adminManager.getDeviceManager().addDevicePassword(password);
                if(AppState.isConfigured) {
                    DeviceSettings.getInstance(phoneMainActivity).saveCredentials(password, DeviceSettings.getInstance(phoneMainActivity).getDeviceName());
                } else {
                    DeviceSettings.getInstance(mainActivity).saveCredentials(password, DeviceSettings.getInstance(mainActivity).getDeviceName());
                }
                adminManager.sendData();
                isSaved = true;
            }
            return isSaved;
        }

        /**
         * Logs in with the editor's text and AppState.errorCode and stores the result in
         * AppState.isConnected. A successful login records the feature info, clears isUpdating,
         * saves the password in passwordStore and DeviceSettings and opens MYHOMENETWORKFRAGMENT;
         * a failed login or a failed save opens FLOWSELECTIONFRAGMENT.
         */
        protected void onPasswordSaved(Boolean savedPass) {
            if (savedPass) {
                AppState.isConnected = adminManager.getDeviceManager().loginDevice2(AppState.errorCode, passwordEditor.getText().toString());
                // Re-enables the done item that onPreExecute disabled.
                doneItem.setEnabled(true);
                if (AppState.isConnected) {
                    AppState.featureInfo = adminManager.getDeviceManager().getAppFeature();
                    AppState.isUpdating = false;
                    passwordStore.savePassword(passwordEditor.getText().toString());
                    DeviceSettings.getInstance(activity).saveCredentials(passwordEditor.getText().toString(), DeviceSettings.getInstance(activity).getDeviceName());
                    navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
                } else {
                    navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
                }
            } else {
                navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives a String[] as its whole varargs array, so this cast holds; the
            // array is empty and savePassword does not read it.
            return this.savePassword((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns the Boolean from savePassword, so the cast holds.
            onPasswordSaved((Boolean) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling done blocks a second save while this one runs; focus is then pulled off
            // both fields through the hidden edit text, and the progress bar is shown.
            doneItem.setEnabled(false);
            invisibleEditText.setEnabled(true);
            invisibleEditText.requestFocus();
            invisibleEditText.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            password = passwordEditor.getText().toString();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the soft keyboard through the toolbar's window token, since the toolbar belongs
        // to the host and still has a window after this fragment's views are gone.
        inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
    }
    @Override
    public void onPause() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_2, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        super.onPause();
        // Dismisses the default-password dialog so it does not stay on screen after the fragment
        // leaves the foreground.
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this);
        AspectTracer.getInstance().logCall(joinPoint);
        super.onResume();
        // Puts this fragment's listeners back on the shared toolbar each time the fragment returns
        // to the foreground.
        setupToolbar();
    }
}
