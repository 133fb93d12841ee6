/*
 * Runs the app's own screens under Robolectric to cover the welcome tour, finding gateways,
 * logging in, setting the admin password, switching gateway, connection loss and exiting.
 * GatewayStandIn decides which gateways are present and what passwords they hold, and its raise
 * calls inject the codes whose effects the tests assert. Tests tap views and poll the AppState
 * flags, the device_setting preferences and FirmwareProfileStore. An ActivityCreated callback
 * registered before each test collects every activity the app creates. After the test, close waits
 * for the AsyncTask pool to drain and then takes those activities down. The package-visible
 * helpers (launch, tapRow, close, destroy, prefs, ActivityCreated) can be reused by other tests in
 * the package.
 */
package com.telvetor.jobs;

import static com.telvetor.host.App.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telvetor.host.App;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AdminPasswordFragment;
import unnamed.AppState;
import unnamed.BundleSelectionFragment;
import unnamed.DeviceListFragment;
import unnamed.DeviceListSelectionFragment;
import unnamed.DeviceNetworkFragment;
import unnamed.FirmwareProfileStore;
import unnamed.FlowSelectionFragment;
import unnamed.LoginFragment;
import unnamed.MyHomeNetworkFragment;

/**
 * Welcome tour, finding and logging in to a gateway, the admin password, switching gateway,
 * connection loss and exit, run through the app's own screens on the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeAndLoginJobsTest {

    /**
     * JUnit makes a new instance for each test method, so this list holds only the activities
     * created during the current test.
     */
    private final java.util.List<Activity> started = new java.util.ArrayList<>();

    @Before
    public void track() {
        // Registered on the application, the callback sees activities the app starts by itself as
        // well as those the test starts.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityCreated(started));
    }

    /**
     * Closes the test's activities as the system would (their timers stop in onPause) once the
     * background tasks they started have finished, so nothing of this test reaches the next one.
     */
    @After
    public void settle() {
        // close waits for background work first, so a task still running cannot touch an activity
        // after it is destroyed.
        close(started);
    }

    // ---- welcome ----

    @Test
    public void welcomeTourStepsThroughThreePagesOnceOnAPhone() throws Exception {
        welcomeTour(false, PhoneMainActivity.class);
    }

    @Test
    public void welcomeTourStepsThroughThreePagesOnceOnATablet() throws Exception {
        welcomeTour(true, MainActivity.class);
    }

    /**
     * Each tap on the start ripple moves one page. The label reads Next on pages 0 and 1 and Start
     * on page 2, and the third tap launches the main activity for the device type. A second start
     * must skip the tour entirely.
     */
    private void welcomeTour(boolean tablet, Class<?> mainClass) throws Exception {
        App.prepare(tablet);
        Activity welcome = App.welcome();
        View start = welcome.findViewById(R.id.welcome_start_ripple);
        TextView label = (TextView) welcome.findViewById(R.id.welcome_start);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) welcome.findViewById(R.id.welcome_view_pager);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Next", label.getText().toString());
        App.tap(start);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Next", label.getText().toString());
        App.tap(start);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Start", label.getText().toString());
        // peekNextStartedActivity does not consume the intent, and null here proves nothing was
        // launched before the last page.
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        App.tap(start);
        Intent next = shadowOf(welcome).peekNextStartedActivity();
        assertEquals(mainClass.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The default passed is true, so reading false proves the tour wrote false.
        assertFalse(prefs().getBoolean("welcome", true));

        // a later start goes on to the main activity without the tour
        Activity later = App.welcome();
        assertEquals(View.GONE, later.findViewById(R.id.welcome_start_ripple).getVisibility());
        assertNull(((android.support.v4.view.ViewPager) later.findViewById(R.id.welcome_view_pager)).getAdapter());
        // getNextStartedActivity consumes the intent that the later welcome started at once,
        // without any tap.
        assertEquals(mainClass.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    // ---- finding gateways ----

    @Test
    public void findGatewaysListsTheSupportedGatewaysFound() throws Exception {
        // a set-up gateway (init flag 1) leads straight to the gateway list; the excluded family is dropped
        Activity main = launch(false);
        // This class's launch helper already waited for isFirstRun to clear, so the gateway rows
        // are built. App.text returns null when no view shows the text.
        assertNotNull(App.text(main.getWindow().getDecorView(), "NBG6817"));
        assertNotNull(App.text(main.getWindow().getDecorView(), "PLA5236"));
        assertNull(App.text(main.getWindow().getDecorView(), "VMG8825-B50B"));
        // Two profiles remain, NBG6817 and PLA5236, because the VMG8825-B50B family is left out.
        assertEquals(2, AppState.gatewayProfiles.size());

        // only a new gateway (init flag 0): flow selection offers Install and Log in
        Activity next = startToFlowSelection(false);
        // Install opens bundle selection, and back must restore flow selection with its Log in
        // ripple visible again.
        App.tap(next.findViewById(R.id.installation_button_ripple));
        App.waitFor("bundle selection", 5000, () -> App.screen(next) instanceof BundleSelectionFragment);
        next.onBackPressed();
        App.waitFor("flow selection", 20000, () -> App.screen(next) instanceof FlowSelectionFragment
                && next.findViewById(R.id.login_button_ripple).getVisibility() == View.VISIBLE);
        App.tap(next.findViewById(R.id.login_button_ripple));
        App.waitFor("the gateway list", 20000, () -> App.screen(next) instanceof DeviceListFragment
                && App.text(next.getWindow().getDecorView(), "NBG6815") != null);
        // The first profile's serial is the NBG6815's, the same one that loginNewGateway's tests
        // read from FirmwareProfileStore.
        assertEquals("S180Z31000477", AppState.gatewayProfiles.get(0).getSerial());
    }

    @Test
    public void aNewGatewayBesideAnUnsupportedSetUpOneStillOffersInstallOrLogIn() throws Exception {
        // the VMG is set up (init flag 1) but the app drops its family, so only the new NBG6815 counts
        App.prepare(false);
        // Only these two gateways are present. welcome=false skips the tour, so the main activity
        // starts straight away.
        GatewayStandIn.present("NBG6815", "VMG8825-B50B");
        prefs().edit().putBoolean("welcome", false).commit();
        Activity main = App.follow(App.welcome());
        // Either outcome ends the wait, so the next assert can name the screen that actually came
        // up instead of timing out.
        App.waitFor("the search to end", 20000, () -> App.screen(main) instanceof DeviceListFragment
                || shown(main.getWindow().getDecorView(), R.id.login_button_ripple) != null);
        assertTrue("went on to " + App.screen(main), App.screen(main) instanceof FlowSelectionFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.installation_button_ripple).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_button_ripple).getVisibility());
        assertEquals(1, AppState.gatewayProfiles.size());
        assertEquals("NBG6815", AppState.gatewayProfiles.get(0).getModelName());
    }

    // ---- logging in ----

    @Test
    public void logInWithTheDefaultPasswordLeadsToTheAdminPasswordScreen() throws Exception {
        // With only NBG6815 present the app stops at flow selection. Logging in with its default
        // password must open the admin password screen.
        Activity main = startToFlowSelection(false);
        App.tap(main.findViewById(R.id.login_button_ripple));
        App.waitFor("the gateway list", 20000, () -> App.text(main.getWindow().getDecorView(), "NBG6815") != null);
        App.tapText(main, "NBG6815");
        App.waitFor("the admin password screen", 20000, () -> App.screen(main) instanceof AdminPasswordFragment);
        assertTrue(AppState.isConnected);
        assertEquals("S180Z31000477", GatewayStandIn.state().getJSONObject("profile").getString("Serial"));
    }

    @Test
    public void logInWithATypedPasswordWhenTheStoredOneIsWrong() throws Exception {
        // Tapping NBG6817 opens the login screen, so the app does not get in with what it has
        // stored.
        Activity main = launch(false);
        App.tapText(main, "NBG6817");
        App.waitFor("the login screen", 20000, () -> App.screen(main) instanceof LoginFragment);
        assertNotNull(App.text(main.getWindow().getDecorView(), "Enter the admin password of your NBG6817"));
        EditText password = (EditText) main.findViewById(R.id.login_password);

        // too short: not sent, the code's own message
        password.setText("abc");
        // A 3-character password is refused before sending, and isConnected stays false.
        App.tap(main.findViewById(R.id.login_button_ripple));
        assertEquals("Enter at least 4 characters.",
                ((TextView) main.findViewById(R.id.login_password_editor_error)).getText().toString());
        assertFalse(AppState.isConnected);

        // wrong: refused by the gateway, the incorrect-password hint
        password.setText("Garden4Rout");
        // A wrong password is refused by the gateway: the screen stays, the field is cleared and
        // the hint changes.
        App.tap(main.findViewById(R.id.login_button_ripple));
        assertTrue(App.screen(main) instanceof LoginFragment);
        assertEquals("", password.getText().toString());
        assertEquals("Incorrect password, try again", password.getHint().toString());

        password.setText("Garden4Route");
        App.tap(main.findViewById(R.id.login_button_ripple));
        // The right password reaches the walkthrough frame and is stored against the NBG6817
        // serial.
        App.waitFor("the home network", 20000, () -> main.findViewById(R.id.walktrhoughFramelayout).isShown());
        assertTrue(AppState.isConnected);
        assertEquals("Garden4Route", new FirmwareProfileStore(main).getPasswordForSerial("S172Y36001234"));
    }

    // ---- admin password ----

    @Test
    public void changeTheDefaultAdminPasswordOnAPhone() throws Exception {
        changeAdminPassword(false);
    }

    @Test
    public void changeTheDefaultAdminPasswordOnATablet() throws Exception {
        changeAdminPassword(true);
    }

    private void changeAdminPassword(boolean tablet) throws Exception {
        Activity main = loginNewGateway(tablet);
        EditText password = (EditText) main.findViewById(R.id.admin_password_editor);
        EditText confirm = (EditText) main.findViewById(R.id.admin_password_confirm_editor);
        password.setText("Maple2024");
        confirm.setText("Maple2025");
        assertEquals("The passwords do not match.", text(main, R.id.admin_password_confirm_editor_error));
        assertFalse(toolbarMenuItem(main, R.id.menu_done_item).isEnabled());
        confirm.setText("Maple2024");
        assertEquals("", text(main, R.id.admin_password_confirm_editor_error));
        App.tap(toolbarMenuItem(main, R.id.menu_done_item));
        // Either the walkthrough or the home screen may follow, so both end the wait.
        App.waitFor("the home network", 20000, () -> main.findViewById(R.id.walktrhoughFramelayout).isShown()
                || App.screen(main) instanceof MyHomeNetworkFragment);
        assertEquals("Maple2024", GatewayStandIn.gateway("NBG6815").getString("password"));
        assertEquals("Maple2024", new FirmwareProfileStore(main).getPasswordForSerial("S180Z31000477"));
        assertTrue(AppState.isConnected);
    }

    @Test
    public void adminPasswordRulesKeepAShortOrDefaultPasswordFromTheGateway() throws Exception {
        Activity main = loginNewGateway(false);
        EditText password = (EditText) main.findViewById(R.id.admin_password_editor);
        EditText confirm = (EditText) main.findViewById(R.id.admin_password_confirm_editor);

        // Appending "<" leaves the text as Maple, so the character is filtered out as typed, with
        // its own message.
        password.setText("Maple");
        password.append("<");
        assertEquals("Maple", password.getText().toString());
        assertEquals("This character is not supported.", text(main, R.id.admin_password_editor_error));

        password.setText("abc");
        confirm.setText("abc");
        // Three characters fail the minimum-length rule, and both fields show the same error.
        App.tap(toolbarMenuItem(main, R.id.menu_done_item));
        assertEquals("Enter at least 4 characters.", text(main, R.id.admin_password_editor_error));
        assertEquals("Enter at least 4 characters.", text(main, R.id.admin_password_confirm_editor_error));

        password.setText("1234");
        confirm.setText("1234");
        App.tap(toolbarMenuItem(main, R.id.menu_done_item));
        // A 4-digit password raises an alert. OK closes it and the app stays on the admin password
        // screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        App.tap(dialog.findViewById(R.id.ok));
        assertFalse(dialog.isShowing());
        assertTrue(App.screen(main) instanceof AdminPasswordFragment);
        App.idle(2000);
        assertEquals("1234", GatewayStandIn.gateway("NBG6815").getString("password"));
    }

    // ---- switching gateway ----

    @Test
    public void switchGatewayFromTheDrawerHeader() throws Exception {
        Activity main = launch(false);
        App.login(main, "NBG6817", "Garden4Route");
        dismissMyNetworkWalkthrough(main);

        // Tapping the drawer header lists the found gateways. Cancel returns home without
        // switching.
        App.tap(main.findViewById(R.id.navigation_drawer_model_linearlayout));
        App.waitFor("the found gateways", 20000, () -> App.screen(main) instanceof DeviceListSelectionFragment && !AppState.isFirstRun);
        App.tap(toolbarMenuItem(main, R.id.menu_cancel_item));
        App.waitFor("home", 5000, () -> App.screen(main) instanceof MyHomeNetworkFragment);

        App.tap(main.findViewById(R.id.navigation_drawer_model_linearlayout));
        App.waitFor("the found gateways", 20000, () -> App.screen(main) instanceof DeviceListSelectionFragment && !AppState.isFirstRun);
        // The excluded VMG family stays out of the selection list too.
        assertNull(App.text(main.getWindow().getDecorView(), "VMG8825-B50B"));
        // The row is tapped by position as a finger would, with the password typed on the login
        // screen that follows.
        tapRow(main, "PLA5236");
        App.waitFor("the login screen", 20000, () -> App.screen(main) instanceof LoginFragment);
        ((EditText) main.findViewById(R.id.login_password)).setText("plaHome88");
        App.tap(main.findViewById(R.id.login_button_ripple));
        App.waitFor("the power-line home", 20000, () -> App.screen(main) instanceof DeviceNetworkFragment);
        assertEquals("PLA5236", ((TextView) main.findViewById(R.id.navigation_drawer_model)).getText().toString());
        assertEquals("S171X20000888", GatewayStandIn.state().getJSONObject("profile").getString("Serial"));
        // The power-line home hides the guest Wi-Fi and diagnostic entries.
        assertEquals(View.GONE, main.findViewById(R.id.guest_wifi).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.diagnostic).getVisibility());
        // Loading the power-line home may take up to 60 s before isFirstRun clears.
        App.waitFor("the power-line home to load", 60000, () -> !AppState.isFirstRun);

        // its drawer button first shows the navigation walkthrough, for the access point
        App.tap(DrawerAndSettingsJobsTest.navigationButton(main));
        App.waitFor("the navigation walkthrough", 5000, () -> main.findViewById(R.id.walkthrough_device_pager).isShown());
        assertNotNull(App.text(main.findViewById(R.id.walkthrough_device_pager), "Powerline AP information"));
        App.tap(shown(main.getWindow().getDecorView(), R.id.walkthrough_gateway_info_action_text));
        App.waitFor("the power-line home", 20000, () -> App.screen(main) instanceof DeviceNetworkFragment);
        App.waitFor("the power-line home to load", 60000, () -> !AppState.isFirstRun);

        // the stored password of the first gateway logs in without asking
        App.tap(main.findViewById(R.id.navigation_drawer_model_linearlayout));
        App.waitFor("the found gateways", 20000, () -> App.screen(main) instanceof DeviceListSelectionFragment && !AppState.isFirstRun);
        tapRow(main, "NBG6817");
        App.waitFor("home", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        assertEquals("NBG6817", ((TextView) main.findViewById(R.id.navigation_drawer_model)).getText().toString());
        assertEquals("S172Y36001234", GatewayStandIn.state().getJSONObject("profile").getString("Serial"));
    }

    @Test
    public void switchGatewayFromTheSideMenuHeaderOnATablet() throws Exception {
        Activity main = launch(true);
        App.login(main, "NBG6817", "Garden4Route");
        dismissMyNetworkWalkthrough(main);
        App.tap(main.findViewById(R.id.navigation_drawer_model_linearlayout));
        App.waitFor("the found gateways", 20000, () -> App.screen(main) instanceof DeviceListSelectionFragment && !AppState.isFirstRun);
        tapRow(main, "PLA5236");
        App.waitFor("the login screen", 20000, () -> App.screen(main) instanceof LoginFragment);
        ((EditText) main.findViewById(R.id.login_password)).setText("plaHome88");
        App.tap(main.findViewById(R.id.login_button_ripple));
        App.waitFor("the power-line home", 20000, () -> App.screen(main) instanceof DeviceNetworkFragment);
        assertEquals("PLA5236", text(main, R.id.navigation_drawer_model));
        assertEquals("S171X20000888", GatewayStandIn.state().getJSONObject("profile").getString("Serial"));
        assertEquals("plaHome88", new FirmwareProfileStore(main).getPasswordForSerial("S171X20000888"));
    }

    // ---- connection loss and a password changed elsewhere ----

    @Test
    public void lostConnectionReturnsToFlowSelectionOnAPhone() throws Exception {
        Activity main = launch(false);
        App.login(main, "NBG6817", "Garden4Route");
        dismissMyNetworkWalkthrough(main);

        // Code -118 sets AppState.isUpdating but leaves the home screen in place.
        GatewayStandIn.raise(-118);
        App.waitFor("the updating mark", 5000, () -> AppState.isUpdating);
        assertTrue(App.screen(main) instanceof MyHomeNetworkFragment);

        // Code -2 sends the app back through flow selection to the gateway list and sets
        // isRouterReady.
        GatewayStandIn.raise(-2);
        awaitFlowSelection(main);
        assertTrue(AppState.isRouterReady);

        // logging in again (the stored password) clears the marks; a disconnect (-356) also leaves
        App.tapText(main, "NBG6817");
        // Logging in again with the stored password clears both isRouterReady and isUpdating.
        App.waitFor("home", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        assertFalse(AppState.isRouterReady);
        assertFalse(AppState.isUpdating);
        GatewayStandIn.raise(-356);
        awaitFlowSelection(main);

        // not logged in, the login screen stays put on a lost socket
        App.tapText(main, "PLA5236");
        App.waitFor("the login screen", 20000, () -> App.screen(main) instanceof LoginFragment);
        // A -4 raised while only the login screen is open leaves that screen in place after 2 s.
        GatewayStandIn.raise(-4);
        App.idle(2000);
        assertTrue(App.screen(main) instanceof LoginFragment);
    }

    @Test
    public void lostConnectionReturnsToFlowSelectionOnATablet() throws Exception {
        Activity main = launch(true);
        App.login(main, "NBG6817", "Garden4Route");
        dismissMyNetworkWalkthrough(main);
        // Code -5 on a tablet also returns through flow selection.
        GatewayStandIn.raise(-5);
        awaitFlowSelection(main);
        assertTrue(AppState.isRouterReady);
    }

    @Test
    public void passwordChangedElsewhereAsksForTheNewPasswordOnATablet() throws Exception {
        Activity main = loginNewGateway(true);
        ((EditText) main.findViewById(R.id.admin_password_editor)).setText("Maple2024");
        ((EditText) main.findViewById(R.id.admin_password_confirm_editor)).setText("Maple2024");
        // This first sets a known admin password through Done, then clears the walkthrough to
        // reach home.
        App.tap(toolbarMenuItem(main, R.id.menu_done_item));
        dismissMyNetworkWalkthrough(main);

        // the gateway's web page sets another password
        GatewayStandIn.gateway("NBG6815").put("password", "Birch-77");
        GatewayStandIn.raise(-120);
        App.waitFor("the login screen", 60000, () -> App.screen(main) instanceof LoginFragment);
        ((EditText) main.findViewById(R.id.login_password)).setText("Birch-77");
        App.tap(main.findViewById(R.id.login_button_ripple));
        App.waitFor("home", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
        assertTrue(AppState.isConnected);
        assertEquals("Birch-77", new FirmwareProfileStore(main).getPasswordForSerial("S180Z31000477"));
    }

    @Test
    public void passwordChangedElsewhereAfterATypedLoginRestartsThePhone() throws Exception {
        Activity main = launch(false);
        App.login(main, "NBG6817", "Garden4Route");
        dismissMyNetworkWalkthrough(main);
        GatewayStandIn.gateway("NBG6817").put("password", "Birch-77");
        // After a typed login on a phone the same code finishes the activity instead.
        GatewayStandIn.raise(-120);
        App.waitFor("the restart", 60000, () -> main.isFinishing());
        // The finished activity is taken down before following to its restart, so its timers stop.
        destroy(main);
        Activity restarted = App.follow(main);
        assertTrue(restarted instanceof PhoneMainActivity);
        App.waitFor("the gateway list", 20000, () -> App.screen(restarted) instanceof DeviceListFragment
                && AppState.gatewayProfiles != null && !AppState.isFirstRun);
        // The restarted app is a PhoneMainActivity, and the new password logs in and is stored for
        // the NBG6817 serial.
        App.login(restarted, "NBG6817", "Birch-77");
        assertEquals("Birch-77", new FirmwareProfileStore(restarted).getPasswordForSerial("S172Y36001234"));
    }

    // ---- exit ----

    @Test
    public void backOnTheHomeScreenAsksToExitAndRemembersOnAPhone() throws Exception {
        Activity main = launch(false);
        App.login(main, "NBG6817", "Garden4Route");
        dismissMyNetworkWalkthrough(main);

        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the app?", shadowOf(dialog).getTitle().toString());
        CheckBox remember = (CheckBox) dialog.findViewById(R.id.checkbox);
        assertEquals("Don't ask me again", remember.getText().toString());
        // The negative button closes the dialog and keeps the activity running.
        App.tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking the box and confirming finishes the activity and stores exit=false; the default
        // true rules out a value that was never written.
        App.tap(dialog.findViewById(R.id.checkbox));
        App.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean("exit", true));

        // the next start exits on back without asking
        destroy(main);
        // The next start, going through welcome, logs in from the list with the stored password.
        Activity next = App.follow(App.welcome());
        App.waitFor("the gateway list", 20000, () -> App.screen(next) instanceof DeviceListFragment && AppState.gatewayProfiles != null && !AppState.isFirstRun);
        App.tapText(next, "NBG6817");
        App.waitFor("home", 20000, () -> App.screen(next) instanceof MyHomeNetworkFragment);
        next.onBackPressed();
        assertTrue(next.isFinishing());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Passes only if no newer dialog was shown (latest is still the old object) or the newest
        // one is not the exit question.
        assertTrue(latest == dialog || !"Exit the app?".equals(String.valueOf(shadowOf(latest).getTitle())));
    }

    @Test
    public void cancelTheExitDialogWithDontAskTickedAndALostConnectionStillReturnsToFlowSelectionOnAPhone() throws Exception {
        Activity main = launch(false);
        App.login(main, "NBG6817", "Garden4Route");
        dismissMyNetworkWalkthrough(main);

        // the box is ticked, but Cancel stays in the app
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking the box and then cancelling keeps the app open. Connection-loss handling must
        // still work afterwards.
        App.tap(dialog.findViewById(R.id.checkbox));
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox)).isChecked());
        App.tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // the app still moves on its own screens: a lost connection goes back to flow selection
        GatewayStandIn.raise(-5);
        awaitFlowSelection(main);
        assertTrue(AppState.isRouterReady);
    }

    @Test
    public void backOnTheHomeScreenAsksToExitOnATablet() throws Exception {
        Activity main = launch(true);
        App.login(main, "NBG6817", "Garden4Route");
        dismissMyNetworkWalkthrough(main);
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the app?", shadowOf(dialog).getTitle().toString());
        App.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
        // With the box unticked, OK still finishes. The default false means true was really
        // written.
        assertTrue(prefs().getBoolean("exit", false));
    }

    // ---- helpers ----

    /** App.launch, then waits until the gateway list has built its rows. */
    static Activity launch(boolean tablet) throws Exception {
        Activity main = App.launch(tablet);
        // Waits up to 20 s for isFirstRun to clear after App.launch, which tests take as the
        // gateway rows being built.
        App.waitFor("the gateway rows", 20000, () -> !AppState.isFirstRun);
        return main;
    }

    /** Waits until the app went back through flow selection (a new search) to the gateway list. */
    private static void awaitFlowSelection(Activity main) {
        // The callbacks are registered before waiting, so only fragments created from now on
        // count. An old gateway list alone does not end the wait; a new FlowSelectionFragment must
        // appear first. false means child fragments are not reported.
        java.util.List<android.app.Fragment> created = new java.util.ArrayList<>();
        main.getFragmentManager().registerFragmentLifecycleCallbacks(new android.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(android.app.FragmentManager fm, android.app.Fragment f, android.os.Bundle state) {
                created.add(f);
            }
        }, false);
        App.waitFor("flow selection", 20000, () -> created.stream().anyMatch(f -> f instanceof FlowSelectionFragment)
                && App.screen(main) instanceof DeviceListFragment && AppState.gatewayProfiles != null && !AppState.isFirstRun);
    }

    /** Starts the app (a later start) with only the new gateway present, up to flow selection's choice. */
    private static Activity startToFlowSelection(boolean tablet) throws Exception {
        // App.prepare runs first, then only NBG6815 is made present and the tour is turned off.
        // The wait ends once flow selection shows its Log in ripple.
        App.prepare(tablet);
        GatewayStandIn.present("NBG6815");
        prefs().edit().putBoolean("welcome", false).commit();
        Activity main = App.follow(App.welcome());
        App.waitFor("flow selection's choice", 20000, () -> App.screen(main) instanceof FlowSelectionFragment
                && main.findViewById(R.id.login_button_ripple).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Logs in to the new gateway with the default password, up to the admin password screen. */
    private static Activity loginNewGateway(boolean tablet) throws Exception {
        Activity main = startToFlowSelection(tablet);
        App.tap(main.findViewById(R.id.login_button_ripple));
        App.waitFor("the gateway list", 20000, () -> App.text(main.getWindow().getDecorView(), "NBG6815") != null);
        App.tapText(main, "NBG6815");
        App.waitFor("the admin password screen", 20000, () -> App.screen(main) instanceof AdminPasswordFragment);
        // The idle lets the admin password screen finish laying out its editors and toolbar.
        App.idle(500);
        return main;
    }

    /** Taps "Got it" on each page of the my-network walkthrough until the home screen shows. */
    private static void dismissMyNetworkWalkthrough(Activity main) {
        // There is one link per walkthrough page. The loop stops at the first link that is not
        // shown, so a shorter walkthrough also ends cleanly before the wait for home.
        int[] links = {R.id.walkthrough_traffic_action_text, R.id.walkthrough_connected_number_action_text,
                R.id.walkthrough_wifi_blocked_action_text, R.id.walkthrough_unauthorized_action_text};
        App.waitFor("the walkthrough", 20000, () -> main.findViewById(R.id.walktrhoughFramelayout).isShown());
        for (int link : links) {
            View shown = shown(main.getWindow().getDecorView(), link);
            if (shown == null) {
                break;
            }
            App.tap(shown);
            App.idle(500);
        }
        App.waitFor("home", 20000, () -> App.screen(main) instanceof MyHomeNetworkFragment);
    }

    /** Taps the row of the found-gateways list that shows this text, as a finger on the list does. */
    static void tapRow(Activity main, String text) {
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.devices);
        // App.text finds the text view. The loop climbs to the list's direct child, since the
        // touch must land in the list's own coordinates.
        View row = App.text(list, text);
        assertNotNull("no row " + text, row);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        long now = android.os.SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Down and up share one down time and are 200 ms apart. Idling between and after lets the
        // list's press and click handling run.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        App.idle(200);
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 200, android.view.MotionEvent.ACTION_UP, x, y, 0));
        App.idle(200);
    }

    /** The toolbar's action view for the menu item with this id (or at this index when id is 0..9). */
    private static View toolbarMenuItem(Activity main, int id) {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar);
        App.idle(100);
        android.support.v7.widget.ActionMenuView menu = null;
        // If the toolbar held more than one ActionMenuView, the last one found would be used.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.support.v7.widget.ActionMenuView) {
                menu = (android.support.v7.widget.ActionMenuView) toolbar.getChildAt(i);
            }
        }
        assertNotNull("no menu in the toolbar", menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            // An item matches on its menu id or on its index. For example, toolbarMenuItem(main,
            // 0) returns the first item view.
            if (item instanceof android.support.v7.view.menu.ActionMenuItemView
                    && (((android.support.v7.view.menu.ActionMenuItemView) item).getItemData().getItemId() == id || i == id)) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void close(java.util.List<Activity> activities) {
        // AsyncTask's shared pool is used as a ThreadPoolExecutor. The wait needs no active task
        // and an empty queue for up to 60 s before anything is destroyed.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        App.waitFor("the background tasks", 60000, () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        for (Activity activity : activities) {
            destroy(activity);
        }
        // The idle lets work posted during teardown run before the next test.
        App.idle(1000);
    }

    /** Takes a finished activity down as the system does (pause, stop, destroy). */
    static void destroy(Activity activity) {
        // Activities already destroyed are skipped, so a test that destroyed one itself does not
        // get a second destroy in settle. Pause, stop and destroy are called in the system's
        // order.
        if (!activity.isDestroyed()) {
            android.app.Instrumentation instrumentation = new android.app.Instrumentation();
            instrumentation.callActivityOnPause(activity);
            instrumentation.callActivityOnStop(activity);
            instrumentation.callActivityOnDestroy(activity);
        }
    }

    /** Collects the activities the app creates. */
    static final class ActivityCreated implements android.app.Application.ActivityLifecycleCallbacks {
        /**
         * The list is shared with the test that owns it, and only onActivityCreated adds to it.
         */
        private final java.util.List<Activity> activities;

        ActivityCreated(java.util.List<Activity> activities) {
            this.activities = activities;
        }

        @Override public void onActivityCreated(Activity activity, android.os.Bundle state) { activities.add(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    static android.content.SharedPreferences prefs() {
        // This is the same device_setting file that the speed test class resets; MODE_PRIVATE is
        // 0, the mode it passes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("device_setting", Context.MODE_PRIVATE);
    }
}
