/*
 * Runs a four-page installation guide for a home gateway and ends in either Wi-Fi selection or
 * QR-code scanning; each page's pictures and text are chosen from AppState.networkMode, with
 * values 1 to 7 handled. onAttach must run first to capture the activity, toolbar and
 * DeviceProfileListener. onCreateView then inflates the root, wires the toolbar and builds the
 * pages in setUpViews, and only afterwards attaches the ripple listener, because rippleView is
 * assigned inside setUpViews. The pages change only through the ripple-wrapped action button
 * (forward) and the toolbar icon (backward); each moves the ViewPager and then calls updatePage so
 * the button label, dots and last-page hint follow the index. Leaving the last page goes through
 * permission checks, and onRequestPermissionsResult finishes the navigation once access is
 * granted, while lifecycle and click methods report to AspectTracer through static join-point
 * descriptors.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import android.support.v4.content.ContextCompat;

/**
 * Holds the guide state for one host activity: the four inflated page views and their widgets, the
 * shared action button, and references taken from the activity in onAttach. Most fields stay null
 * until onAttach and onCreateView have run, so methods that use activity, rootView or the page
 * widgets must not be called earlier.
 */
public class NbgInstallationFragment extends Fragment {
    // Static join point descriptors handed to the tracing aspect
    private static JoinPoint.StaticPart onResumePart = null;
    /**
     * Descriptor for onBackPressed; like the other two descriptors, initJoinPoints fills it from
     * the static initializer, before any instance exists.
     */
    private static JoinPoint.StaticPart onBackPressedPart = null;
    private static JoinPoint.StaticPart onPausePart = null;
    /**
     * Log tag holding the simple class name. Every Log.d call here uses it, including the one in
     * the ripple listener, which reaches it through the outer class.
     */
    private static final String tag = NbgInstallationFragment.class.getSimpleName();

    static {
        // Runs once when the class loads, so the descriptors are set before onResume,
        // onBackPressed or onPause first builds a join point from them.
        initJoinPoints();
    }

    /**
     * Page roots inflated in setUpViews without a parent; the adapter adds them to the ViewPager
     * and removes them as the pager asks.
     */
    private View page1View;
    private View page2View;
    private View page3View;
    private View page4View;
    private TextView page1Title;
    private TextView page1Description;
    private TextView page2Title;
    private TextView page2Description;
    private TextView page3Title;
    private TextView page3Description;
    private TextView page4Title;
    private TextView page4Description;
    /**
     * Last-page label naming the device to return to. setUpViews shows it only for modes 1, 3, 4
     * and 6 and hides it for 2, 5 and 7.
     */
    private TextView backLabel;
    private TextView getBackText;
    /**
     * Last-page hint line. Both setUpViews and updatePage(3) write it, and setUpViews itself calls
     * updatePage, so the text from updatePage wins whenever it sets one.
     */
    private TextView wifiHint;
    /**
     * Secondary tappable row on the last page. setUpViews hides it for every mode from 1 to 7, and
     * updatePage(3) shows it again only for modes 2, 5 and 7.
     */
    private RelativeLayout getBackLayout;
    /**
     * Ordered page list handed to the adapter. Index i here is pager position i, so the order of
     * the adds in setUpViews decides the order of the guide.
     */
    List<View> pageViews = new ArrayList<>();
    ViewPager viewPager;
    ImageView page1Image;
    ImageView page2Image;
    ImageView page3Image;
    ImageView page4Image;
    /**
     * Shared button below the pager whose label updatePage changes per page. Taps are handled
     * through the completion listener that onCreateView registers on rippleView.
     */
    private Button actionButton;
    private RippleView rippleView;
    private Activity activity;
    private MenuItem menuItem;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    /**
     * Manager object taken in onAttach from whichever host activity class matches
     * AppState.isConfigured.
     */
    private ControllerRegistry mainHelper;
    private View rootView;
    /**
     * Host activity, cast in onAttach. Every move to another screen in this class goes through its
     * navigateTo.
     */
    private DeviceProfileListener fragmentNavigator;
    private ZXingScannerView scannerView;
    private ArrayList<String> names = new ArrayList<>();
    ArrayList<GatewayProfile> gatewayProfiles = new ArrayList<>();

    /**
     * Builds the three method-execution descriptors with AspectJ's Factory. Each method signature
     * gives modifiers, name, declaring type, parameter types, parameter names, exception types and
     * return type, here for no-argument void methods. The trailing integers are passed through as
     * given.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("NBGInstallationFragment.java", NbgInstallationFragment.class);
        onResumePart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.bundlefragment.NBGInstallationFragment", "", "", "", "void"), 143);
        onBackPressedPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.bundlefragment.NBGInstallationFragment", "", "", "", "void"), 494);
        onPausePart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onPause", "com.telvetor.bundlefragment.NBGInstallationFragment", "", "", "", "void"), 504);
    }

    /**
     * Refreshes the shared controls for pager position index. Pages 0 to 2 set the 'next' label
     * and highlight their dot. Any other index is drawn as the last page, whose button label,
     * picture, hint and secondary row depend on networkMode, hasBackCamera and
     * AppState.isAutoSave. It does not move the pager, so every caller first calls setCurrentItem
     * with the same index and then this method.
     */
    private void updatePage(int index) {
        // Each dot branch sets all four dots, not just the old and new ones, so the result does
        // not depend on which page was shown before.
        if (index == 0) {
            this.actionButton.setText(this.activity.getString(R.string.bundle_button_next));
            this.rootView.findViewById(R.id.dot1).setBackgroundResource(R.drawable.current_page);
            this.rootView.findViewById(R.id.dot2).setBackgroundResource(R.drawable.other_page);
            this.rootView.findViewById(R.id.dot3).setBackgroundResource(R.drawable.other_page);
            this.rootView.findViewById(R.id.dot4).setBackgroundResource(R.drawable.other_page);
        } else if (index == 1) {
            this.actionButton.setText(this.activity.getString(R.string.bundle_button_next));
            this.rootView.findViewById(R.id.dot1).setBackgroundResource(R.drawable.other_page);
            this.rootView.findViewById(R.id.dot2).setBackgroundResource(R.drawable.current_page);
            this.rootView.findViewById(R.id.dot3).setBackgroundResource(R.drawable.other_page);
            this.rootView.findViewById(R.id.dot4).setBackgroundResource(R.drawable.other_page);
        } else if (index == 2) {
            this.actionButton.setText(this.activity.getString(R.string.bundle_button_next));
            this.rootView.findViewById(R.id.dot1).setBackgroundResource(R.drawable.other_page);
            this.rootView.findViewById(R.id.dot2).setBackgroundResource(R.drawable.other_page);
            this.rootView.findViewById(R.id.dot3).setBackgroundResource(R.drawable.current_page);
            this.rootView.findViewById(R.id.dot4).setBackgroundResource(R.drawable.other_page);
        } else {
            Log.d(tag, "bundel id = " + AppState.networkMode);
            Log.d(tag, "qr code resule = " + AppState.isAutoSave);
            // Modes 2, 5 and 7 have a QR-code route. When hasBackCamera reports false they fall
            // back to the manual connect route.
            if (AppState.networkMode == 2 || AppState.networkMode == 5 || AppState.networkMode == 7) {
                if (hasBackCamera()) {
                    // With isAutoSave set, the main button becomes the QR-scan action and the
                    // secondary row offers the Wi-Fi route. Without it the roles swap: the button
                    // connects and the row reopens the scanner.
                    if (AppState.isAutoSave) {
                        if (AppState.networkMode == 7) {
                            this.page4Image.setImageResource(R.drawable.nbg_6604_installation_03);
                        } else {
                            this.page4Image.setImageResource(R.drawable.armor_z2_installation_04);
                        }
                        this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_scan_qrcode));
                        String description = "";
                        if (AppState.networkMode == 7) {
                            description = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_scan_qr_code), new Object[]{"NBG6604"});
                        } else {
                            description = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_scan_qr_code), new Object[]{"ARMOR Z2"});
                        }
                        this.wifiHint.setText(description);
                        // setOnClickListener replaces the row's previous listener, so repeated
                        // visits to the last page leave one handler, matching the branch taken
                        // most recently.
                        this.getBackLayout.setVisibility(View.VISIBLE);
                        this.getBackText.setText(this.activity.getResources().getString(R.string.bundle_connect));
                        this.getBackLayout.setOnClickListener(new View.OnClickListener() {
                            private static JoinPoint.StaticPart onClickPart = null;

                            static {
                                initJoinPointPart();
                            }

                            private static void initJoinPointPart() {
                                // The listener's own class
                                Factory factory = new Factory("NBGInstallationFragment.java", new Object() { }.getClass().getEnclosingClass());
                                // Descriptor for this listener's onClick, which takes one View
                                // parameter named v. Each anonymous listener class keeps its own
                                // copy, built when that class first loads.
                                onClickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.NBGInstallationFragment$4", "android.view.View", "v", "", "void"), 605);
                            }

                            @Override
                            public void onClick(View v) {
                                // Reports the click with the listener as both this and target and
                                // the clicked view as the argument, then navigates.
                                AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onClickPart, this, this, v));
                                // Goes to Wi-Fi selection, which may first ask for location
                                // permission.
                                NbgInstallationFragment.this.openWifiSelection();
                            }
                        });
                    } else {
                        if (AppState.networkMode == 7) {
                            this.page4Image.setImageResource(R.drawable.nbg_6604_installation_04);
                        } else {
                            this.page4Image.setImageResource(R.drawable.armor_z2_installation_03);
                        }
                        this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_connect));
                        // Modes 2 and 5 take the variant tap-setting string, and mode 7 takes the
                        // plain one.
                        switch (AppState.networkMode) {
                            case 1:
                                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                                break;
                            case 2:
                                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting_armor_z2));
                                break;
                            case 3:
                                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                                break;
                            case 4:
                                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                                break;
                            case 5:
                                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting_armor_z2));
                                break;
                            case 6:
                                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                                break;
                            case 7:
                                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                                break;
                        }
                        this.getBackLayout.setVisibility(View.VISIBLE);
                        // Here the row offers rescanning, and tapping it goes back through
                        // openQrScanner.
                        this.getBackText.setText(this.activity.getResources().getString(R.string.bundle_rescan_qrcode));
                        this.getBackLayout.setOnClickListener(new View.OnClickListener() {
                            private static JoinPoint.StaticPart onClickPart = null;

                            static {
                                initJoinPointPart();
                            }

                            private static void initJoinPointPart() {
                                // The listener's own class
                                Factory factory = new Factory("NBGInstallationFragment.java", new Object() { }.getClass().getEnclosingClass());
                                onClickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.NBGInstallationFragment$5", "android.view.View", "v", "", "void"), 644);
                            }

                            @Override
                            public void onClick(View v) {
                                AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onClickPart, this, this, v));
                                // Passes through the camera permission check before the scanner
                                // screen is requested.
                                NbgInstallationFragment.this.openQrScanner();
                            }
                        });
                    }
                } else {
                    // When hasBackCamera reports false the QR route is not offered: the button
                    // connects, and the row stays visible while its text is removed.
                    if (AppState.networkMode == 7) {
                        this.page4Image.setImageResource(R.drawable.nbg_6604_installation_04);
                    } else {
                        this.page4Image.setImageResource(R.drawable.armor_z2_installation_03);
                    }
                    this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_connect));
                    switch (AppState.networkMode) {
                        case 1:
                            this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                            break;
                        case 2:
                            this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting_armor_z2));
                            break;
                        case 3:
                            this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                            break;
                        case 4:
                            this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                            break;
                        case 5:
                            this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting_armor_z2));
                            break;
                        case 6:
                            this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                            break;
                        case 7:
                            this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                            break;
                    }
                    this.getBackLayout.setVisibility(View.VISIBLE);
                    this.getBackText.setVisibility(View.GONE);
                }
            } else if (AppState.networkMode == 1 || AppState.networkMode == 4) {
                this.page4Image.setImageResource(R.drawable.nbg_6815_installation_03);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_connect));
            } else if (AppState.networkMode == 3 || AppState.networkMode == 6) {
                this.page4Image.setImageResource(R.drawable.nbg_6617_installation_03);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_connect));
            } else if (AppState.networkMode == 7) {
                this.page4Image.setImageResource(R.drawable.nbg_6604_installation_04);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_connect));
            }
            // A mode outside 1 to 7 skips every branch above and only has its dots updated here.
            this.rootView.findViewById(R.id.dot1).setBackgroundResource(R.drawable.other_page);
            this.rootView.findViewById(R.id.dot2).setBackgroundResource(R.drawable.other_page);
            this.rootView.findViewById(R.id.dot3).setBackgroundResource(R.drawable.other_page);
            this.rootView.findViewById(R.id.dot4).setBackgroundResource(R.drawable.current_page);
        }
    }

    /**
     * Builds all four pages and fills them for the current networkMode, then picks the starting
     * page. It needs activity and rootView already set, and it must run before onCreateView
     * touches rippleView or viewPager. Per-mode values replace the defaults set just after
     * inflation, so a mode outside 1 to 7 keeps the default pictures and the layouts' own texts.
     */
    private void setUpViews() {
        // Clears the shared isPlaApp flag in AppState each time the views are built.
        AppState.isPlaApp = false;
        // Both fonts load from asset paths held in string resources, and every page reuses them
        // for its title and description.
        Typeface boldTypeFace = Typeface.createFromAsset(this.activity.getAssets(), getString(R.string.font_bold));
        Typeface regularTypeFace = Typeface.createFromAsset(this.activity.getAssets(), getString(R.string.font_regular));
        this.viewPager = (ViewPager) this.rootView.findViewById(R.id.view_page);
        this.viewPager.setPageTransformer(true, new DepthPageTransformer());
        // Inflated with a null parent and attachToRoot false, so the pages stay detached until the
        // adapter adds them to the pager.
        this.page1View = LayoutInflater.from(this.activity).inflate(R.layout.gateway_install_guide1, null, false);
        this.page2View = LayoutInflater.from(this.activity).inflate(R.layout.gateway_install_guide2, null, false);
        this.page3View = LayoutInflater.from(this.activity).inflate(R.layout.gateway_install_guide3, null, false);
        this.page4View = LayoutInflater.from(this.activity).inflate(R.layout.gateway_install_guide4, null, false);
        this.page1Image = (ImageView) this.page1View.findViewById(R.id.setup1_img);
        this.page1Image.setImageResource(R.drawable.nbg_6815_installation_01);
        this.page2Image = (ImageView) this.page2View.findViewById(R.id.setup2_img);
        this.page2Image.setImageResource(R.drawable.nbg_6815_installation_02);
        this.page3Image = (ImageView) this.page3View.findViewById(R.id.setup3_img);
        this.page3Image.setImageResource(R.drawable.check_wifi_nbg_6815);
        this.page4Image = (ImageView) this.page4View.findViewById(R.id.setup4_img);
        this.page4Image.setImageResource(R.drawable.nbg_6815_installation_03);
        this.page1Title = (TextView) this.page1View.findViewById(R.id.title);
        this.page1Description = (TextView) this.page1View.findViewById(R.id.description);
        // Modes pair up by device on every page: 1 and 4, 2 and 5, and 3 and 6 use the same
        // picture and name, and 7 has its own.
        switch (AppState.networkMode) {
            case 1:
                this.page1Image.setImageResource(R.drawable.nbg_6815_installation_01);
                // The resource string serves as a format pattern with the model name as its only
                // argument, so it must not need more than one argument or String.format throws.
                String title1 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_modem_description), new Object[]{"NBG6815"});
                this.page1Description.setText(title1);
                break;
            case 2:
                this.page1Image.setImageResource(R.drawable.armor_z2_installation_01);
                String title2 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_modem_description), new Object[]{"ARMOR Z2"});
                this.page1Description.setText(title2);
                break;
            case 3:
                this.page1Image.setImageResource(R.drawable.nbg_6617_installation_01);
                String title3 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_modem_description), new Object[]{"NBG6617"});
                this.page1Description.setText(title3);
                break;
            case 4:
                this.page1Image.setImageResource(R.drawable.nbg_6815_installation_01);
                String title4 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_modem_description), new Object[]{"NBG6815"});
                this.page1Description.setText(title4);
                break;
            case 5:
                this.page1Image.setImageResource(R.drawable.armor_z2_installation_01);
                String title5 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_modem_description), new Object[]{"ARMOR Z2"});
                this.page1Description.setText(title5);
                break;
            case 6:
                this.page1Image.setImageResource(R.drawable.nbg_6617_installation_01);
                String title6 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_modem_description), new Object[]{"NBG6617"});
                this.page1Description.setText(title6);
                break;
            case 7:
                this.page1Image.setImageResource(R.drawable.nbg_6604_installation_01);
                String title7 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_modem_description), new Object[]{"NBG6604"});
                this.page1Description.setText(title7);
                break;
        }
        // Page 1 gets only a description here; its title keeps whatever the layout gives it.
        this.page1Title.setTypeface(boldTypeFace);
        this.page1Description.setTypeface(regularTypeFace);
        this.page2Title = (TextView) this.page2View.findViewById(R.id.title);
        this.page2Description = (TextView) this.page2View.findViewById(R.id.description);
        switch (AppState.networkMode) {
            case 1:
                this.page2Image.setImageResource(R.drawable.nbg_6815_installation_02);
                String page3titleStr = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_title), new Object[]{"NBG6815"});
                this.page2Title.setText(page3titleStr);
                String page3desStr = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_description), new Object[]{"NBG6815"});
                this.page2Description.setText(page3desStr);
                break;
            case 2:
                this.page2Image.setImageResource(R.drawable.armor_z2_installation_02);
                String page3titleStr2 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_title), new Object[]{"ARMOR Z2"});
                this.page2Title.setText(page3titleStr2);
                String page3desStr2 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_description), new Object[]{"ARMOR Z2"});
                this.page2Description.setText(page3desStr2);
                break;
            case 3:
                this.page2Image.setImageResource(R.drawable.nbg_6617_installation_02);
                String page3titleStr3 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_title), new Object[]{"NBG6617"});
                this.page2Title.setText(page3titleStr3);
                String page3desStr3 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_description), new Object[]{"NBG6617"});
                this.page2Description.setText(page3desStr3);
                break;
            case 4:
                this.page2Image.setImageResource(R.drawable.nbg_6815_installation_02);
                String page3titleStr4 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_title), new Object[]{"NBG6815"});
                this.page2Title.setText(page3titleStr4);
                String page3desStr4 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_description), new Object[]{"NBG6815"});
                this.page2Description.setText(page3desStr4);
                break;
            case 5:
                this.page2Image.setImageResource(R.drawable.armor_z2_installation_02);
                String page3titleStr5 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_title), new Object[]{"ARMOR Z2"});
                this.page2Title.setText(page3titleStr5);
                String page3desStr5 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_description), new Object[]{"ARMOR Z2"});
                this.page2Description.setText(page3desStr5);
                break;
            case 6:
                this.page2Image.setImageResource(R.drawable.nbg_6617_installation_02);
                String page3titleStr6 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_title), new Object[]{"NBG6617"});
                this.page2Title.setText(page3titleStr6);
                String page3desStr6 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_description), new Object[]{"NBG6617"});
                this.page2Description.setText(page3desStr6);
                break;
            case 7:
                this.page2Image.setImageResource(R.drawable.nbg_6604_installation_02);
                String page3titleStr7 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_title), new Object[]{"NBG6604"});
                this.page2Title.setText(page3titleStr7);
                String page3desStr7 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_gateway_description), new Object[]{"NBG6604"});
                this.page2Description.setText(page3desStr7);
                break;
        }
        this.page2Title.setTypeface(boldTypeFace);
        this.page2Description.setTypeface(regularTypeFace);
        this.page3Title = (TextView) this.page3View.findViewById(R.id.title);
        this.page3Description = (TextView) this.page3View.findViewById(R.id.description);
        // Page 3 changes only its picture; its title and description keep their inflated text.
        switch (AppState.networkMode) {
            case 1:
                this.page3Image.setImageResource(R.drawable.check_wifi_nbg_6815);
                break;
            case 2:
                this.page3Image.setImageResource(R.drawable.check_wifi_nbg_6817);
                break;
            case 3:
                this.page3Image.setImageResource(R.drawable.check_wifi_nbg_6617);
                break;
            case 4:
                this.page3Image.setImageResource(R.drawable.check_wifi_nbg_6815);
                break;
            case 5:
                this.page3Image.setImageResource(R.drawable.check_wifi_nbg_6817);
                break;
            case 6:
                this.page3Image.setImageResource(R.drawable.check_wifi_nbg_6617);
                break;
            case 7:
                this.page3Image.setImageResource(R.drawable.check_wifi_nbg_6604);
                break;
        }
        this.page3Title.setTypeface(boldTypeFace);
        this.page3Description.setTypeface(regularTypeFace);
        this.page4Title = (TextView) this.page4View.findViewById(R.id.title);
        this.page4Description = (TextView) this.page4View.findViewById(R.id.description);
        this.backLabel = (TextView) this.page4View.findViewById(R.id.back_label);
        this.page4Title.setTypeface(boldTypeFace);
        this.page4Description.setTypeface(regularTypeFace);
        this.wifiHint = (TextView) this.page4View.findViewById(R.id.setup4_wifi_hint);
        this.getBackLayout = (RelativeLayout) this.page4View.findViewById(R.id.get_back);
        this.getBackText = (TextView) this.page4View.findViewById(R.id.get_back_text);
        // The button and its ripple wrapper belong to rootView, outside the pages, so they stay in
        // place while pages change.
        this.rippleView = (RippleView) this.rootView.findViewById(R.id.action_button_ripple);
        this.actionButton = (Button) this.rootView.findViewById(R.id.action_button);
        // Clearing first keeps the list at four entries when the views are rebuilt, matching the
        // fixed count that InstallGuideAdapter.getCount returns.
        this.pageViews.clear();
        this.pageViews.add(this.page1View);
        this.pageViews.add(this.page2View);
        this.pageViews.add(this.page3View);
        this.pageViews.add(this.page4View);
        // A new adapter is made on every call, bound to this page list and this pager.
        this.viewPager.setAdapter(new InstallGuideAdapter(this.pageViews, this.viewPager));
        Log.d(tag, "has back camera = " + hasBackCamera());
        // Sets the last-page defaults. Modes 1, 3, 4 and 6 use the connect button with the back
        // label shown; 2, 5 and 7 start with the QR-scan button and hint and the back label
        // hidden. The secondary row starts hidden in every case, and updatePage(3) may change
        // these values.
        switch (AppState.networkMode) {
            case 1:
                this.page4Image.setImageResource(R.drawable.nbg_6815_installation_03);
                String manuallyTitleStr1 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi), new Object[]{"NBG6815"});
                this.page4Title.setText(manuallyTitleStr1);
                String label1 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_back_label), new Object[]{"NBG6815"});
                this.backLabel.setText(label1);
                this.backLabel.setVisibility(View.VISIBLE);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_connect));
                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                this.getBackLayout.setVisibility(View.GONE);
                break;
            case 2:
                this.page4Image.setImageResource(R.drawable.armor_z2_installation_04);
                String scanTitleStr = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi), new Object[]{"ARMOR Z2"});
                this.page4Title.setText(scanTitleStr);
                this.backLabel.setVisibility(View.GONE);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_scan_qrcode));
                String connectDesStr1 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_scan_qr_code), new Object[]{"ARMOR Z2"});
                this.wifiHint.setText(connectDesStr1);
                this.getBackLayout.setVisibility(View.GONE);
                break;
            case 3:
                this.page4Image.setImageResource(R.drawable.nbg_6617_installation_03);
                String mannualTitleStr3 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi), new Object[]{"NBG6617"});
                this.page4Title.setText(mannualTitleStr3);
                String label3 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_back_label), new Object[]{"NBG6617"});
                this.backLabel.setText(label3);
                this.backLabel.setVisibility(View.VISIBLE);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_connect));
                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                this.getBackLayout.setVisibility(View.GONE);
                break;
            case 4:
                this.page4Image.setImageResource(R.drawable.nbg_6815_installation_03);
                String manuallyTitleStr4 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi), new Object[]{"NBG6815"});
                this.page4Title.setText(manuallyTitleStr4);
                String label4 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_back_label), new Object[]{"NBG6815"});
                this.backLabel.setText(label4);
                this.backLabel.setVisibility(View.VISIBLE);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_connect));
                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                this.getBackLayout.setVisibility(View.GONE);
                break;
            case 5:
                this.page4Image.setImageResource(R.drawable.armor_z2_installation_04);
                String scanTitleStr2 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi), new Object[]{"ARMOR Z2"});
                this.page4Title.setText(scanTitleStr2);
                this.backLabel.setVisibility(View.GONE);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_scan_qrcode));
                String connectDesStr2 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_scan_qr_code), new Object[]{"ARMOR Z2"});
                this.wifiHint.setText(connectDesStr2);
                this.getBackLayout.setVisibility(View.GONE);
                break;
            case 6:
                this.page4Image.setImageResource(R.drawable.nbg_6617_installation_03);
                String mannualTitleStr6 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi), new Object[]{"NBG6617"});
                this.page4Title.setText(mannualTitleStr6);
                String label6 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_back_label), new Object[]{"NBG6617"});
                this.backLabel.setText(label6);
                this.backLabel.setVisibility(View.VISIBLE);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_connect));
                this.wifiHint.setText(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi_tap_setting));
                this.getBackLayout.setVisibility(View.GONE);
                break;
            case 7:
                this.page4Image.setImageResource(R.drawable.nbg_6604_installation_03);
                String scanTitleStr3 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_wifi), new Object[]{"NBG6604"});
                this.page4Title.setText(scanTitleStr3);
                this.backLabel.setVisibility(View.GONE);
                this.actionButton.setText(this.activity.getResources().getString(R.string.bundle_scan_qrcode));
                String connectDesStr3 = String.format(this.activity.getResources().getString(R.string.nbg_installation_connect_to_scan_qr_code), new Object[]{"NBG6604"});
                this.wifiHint.setText(connectDesStr3);
                this.getBackLayout.setVisibility(View.GONE);
                break;
        }
        // When isAutoSave is false the guide opens on the last page. For example, mode 2 with
        // hasBackCamera true lands at index 3 with the connect label and the rescan row. Otherwise
        // it starts at page 0.
        if (!AppState.isAutoSave) {
            this.viewPager.setCurrentItem(3);
            updatePage(3);
            return;
        }
        this.viewPager.setCurrentItem(0);
        updatePage(0);
    }

    /**
     * Compares the result with 0, the value of PackageManager.PERMISSION_GRANTED, using the
     * application context.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this.activity.getApplicationContext(), "android.permission.CAMERA") == 0;
    }

    /**
     * With permission granted it asks the host for the scanner screen. On API 23 and above it
     * requests CAMERA with request code 1, which onRequestPermissionsResult matches. Below API 23,
     * without permission, it does nothing.
     */
    private void openQrScanner() {
        if (hasCameraPermission()) {
            Log.d(tag, "Has camera permission!");
            this.fragmentNavigator.navigateTo(AppState.FragmentType.QRCODESCANNERFRAGMENT);
        } else if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{"android.permission.CAMERA"}, 1);
        }
    }

    /**
     * True only when both coarse and fine location are granted; one of them alone is not enough.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this.activity.getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") == 0 && ContextCompat.checkSelfPermission(this.activity.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == 0;
    }

    /**
     * Same pattern as openQrScanner, but with request code 3 and both location permissions
     * requested together, so the answer arrives as one callback with two entries.
     */
    private void openWifiSelection() {
        if (hasLocationPermission()) {
            Log.d(tag, "Has Access Coarse and fine Location permission!");
            this.fragmentNavigator.navigateTo(AppState.FragmentType.WIFISELECTIONFRAGMENT);
        } else if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 3);
        }
    }

    @Override
    public void onResume() {
        // The trace entry is recorded before the framework's onResume runs.
        AspectTracer.getInstance().logCall(Factory.makeJP(onResumePart, this, this));
        super.onResume();
    }

    /**
     * Fragment has no such callback, so this runs only when the host calls it. It logs the current
     * page and stops the camera of a scanner view if one is held, without changing the page or
     * leaving the fragment.
     */
    public void onBackPressed() {
        AspectTracer.getInstance().logCall(Factory.makeJP(onBackPressedPart, this, this));
        int currentIndex = this.viewPager.getCurrentItem();
        Log.d(tag, "current installation index = " + currentIndex);
        if (this.scannerView != null) {
            this.scannerView.stopCamera();
        }
    }

    /**
     * Pager adapter over a fixed list of views built in advance; it creates no views, only
     * attaches and detaches the ones it was given.
     */
    class InstallGuideAdapter extends PagerAdapter {
        List<View> pages = null;
        ViewPager pager = null;

        InstallGuideAdapter(List<View> pages, ViewPager pager) {
            this.pages = pages;
            this.pager = pager;
        }

        // Page count
        @Override
        public int getCount() {
            // Fixed at four regardless of pages.size(), so the list must hold at least four views,
            // or instantiateItem throws IndexOutOfBoundsException.
            return 4;
        }

        // Adds the page view for the position
        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            View page = this.pages.get(position);
            // Sets the page's view id to its position, 0 to 3, replacing any id from the layout.
            page.setId(position);
            // Returns the view itself as the key. isViewFromObject compares keys by identity, and
            // destroyItem casts the key back to View to remove it.
            viewGroup.addView(page);
            return page;
        }

        // Removes the page view
        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            // The key is the view that instantiateItem returned, so casting it back removes
            // exactly that page.
            viewGroup.removeView((View) object);
        }

        // Whether the view belongs to the page object
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * True only when the device reports more than one camera; a device with one camera gives 1 >
     * 1, which is false, and takes the branches without the QR route.
     */
    public boolean hasBackCamera() {
        return Camera.getNumberOfCameras() > 1;
    }

    /**
     * Installs the back icon and a listener that steps the guide backward. It does nothing when
     * onAttach found no toolbar.
     */
    public void setupToolbar() {
        if (this.toolbar != null) {
            this.toolbar.setNavigationIcon(R.drawable.icon_back);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                private static JoinPoint.StaticPart onClickPart = null;

                static {
                    initJoinPointPart();
                }

                private static void initJoinPointPart() {
                    // The listener's own class
                    Factory factory = new Factory("NBGInstallationFragment.java", new Object() { }.getClass().getEnclosingClass());
                    onClickPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.bundlefragment.NBGInstallationFragment$3", "android.view.View", "v", "", "void"), 528);
                }

                @Override
                public void onClick(View v) {
                    AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onClickPart, this, this, v));
                    // From page 0 it leaves the guide for the start-install screen, and from pages
                    // 1 and 2 it goes back one page. Any other index, 3 included, returns to page
                    // 2.
                    int currentIndex = NbgInstallationFragment.this.viewPager.getCurrentItem();
                    if (currentIndex == 0) {
                        NbgInstallationFragment.this.fragmentNavigator.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
                    } else if (currentIndex == 1) {
                        NbgInstallationFragment.this.viewPager.setCurrentItem(0);
                        NbgInstallationFragment.this.updatePage(0);
                    } else if (currentIndex == 2) {
                        NbgInstallationFragment.this.viewPager.setCurrentItem(1);
                        NbgInstallationFragment.this.updatePage(1);
                    } else {
                        NbgInstallationFragment.this.viewPager.setCurrentItem(2);
                        NbgInstallationFragment.this.updatePage(2);
                    }
                }
            });
        }
    }

    /**
     * Captures the host and picks where shared objects come from. With AppState.isConfigured set
     * they come from PhoneMainActivity's static getters, drawer layout included; otherwise they
     * come from MainActivity, and drawerLayout is not assigned.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (AppState.isConfigured) {
            this.mainHelper = PhoneMainActivity.getDataManager();
            this.toolbar = PhoneMainActivity.getToolbar();
            this.drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            this.mainHelper = MainActivity.getGatewayManager();
            this.toolbar = MainActivity.getToolbar();
        }
        // The host must implement DeviceProfileListener, or this cast throws ClassCastException
        // during attach.
        this.fragmentNavigator = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The first item of the inflated menu is kept in menuItem and disabled.
        inflater.inflate(R.menu.menu_transparent, menu);
        this.menuItem = menu.getItem(0);
        if (this.menuItem != null) {
            this.menuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to container.
        this.rootView = inflater.inflate(R.layout.gateway_installation, container, false);
        setupToolbar();
        // Order matters here: setUpViews assigns rippleView and viewPager, and the two listeners
        // below dereference them.
        setUpViews();
        this.rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            private static JoinPoint.StaticPart onCompletePart = null;

            static {
                initJoinPointPart();
            }

            private static void initJoinPointPart() {
                // The listener's own class
                Factory factory = new Factory("NBGInstallationFragment.java", new Object() { }.getClass().getEnclosingClass());
                onCompletePart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onComplete", "com.telvetor.bundlefragment.NBGInstallationFragment$1", "com.andexert.library.RippleView", "rippleView", "", "void"), 155);
            }

            @Override
            public void onComplete(RippleView rippleView) {
                // Forward step: pages 0 to 2 advance by one with animation, and on the last page
                // the exit depends on mode. For example, mode 1 goes to Wi-Fi selection. Mode 7
                // with hasBackCamera true and isAutoSave true opens the QR scanner, while mode 7
                // with isAutoSave false or hasBackCamera false opens Wi-Fi selection.
                AspectTracer.getInstance().logCallWithArgs(Factory.makeJP(onCompletePart, this, this, rippleView));
                int currentItem = NbgInstallationFragment.this.viewPager.getCurrentItem();
                if (currentItem == 0) {
                    NbgInstallationFragment.this.viewPager.setCurrentItem(1, true);
                    NbgInstallationFragment.this.updatePage(1);
                } else if (currentItem == 1) {
                    NbgInstallationFragment.this.viewPager.setCurrentItem(2, true);
                    NbgInstallationFragment.this.updatePage(2);
                } else if (currentItem == 2) {
                    NbgInstallationFragment.this.viewPager.setCurrentItem(3, true);
                    NbgInstallationFragment.this.updatePage(3);
                } else if (AppState.networkMode == 1 || AppState.networkMode == 3 || AppState.networkMode == 4 || AppState.networkMode == 6) {
                    // The airplane-mode setting is read only for the log line; either way the flow
                    // continues to Wi-Fi selection.
                    if (Settings.System.getString(NbgInstallationFragment.this.activity.getContentResolver(), "airplane_mode_on").equals("0")) {
                        Log.d(NbgInstallationFragment.tag, "airplain mode is off");
                    } else {
                        Log.d(NbgInstallationFragment.tag, "airplain mode is on");
                    }
                    NbgInstallationFragment.this.openWifiSelection();
                } else if (NbgInstallationFragment.this.hasBackCamera()) {
                    if (AppState.isAutoSave) {
                        NbgInstallationFragment.this.openQrScanner();
                    } else {
                        NbgInstallationFragment.this.openWifiSelection();
                    }
                } else {
                    NbgInstallationFragment.this.openWifiSelection();
                }
            }
        });
        // Returning true keeps the pager's own onTouchEvent from running, which blocks swiping, so
        // only the button and toolbar change the page.
        this.viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return this.rootView;
    }

    @Override
    public void onPause() {
        // Stops the camera only when a scanner view exists and is activated, after the framework's
        // onPause.
        AspectTracer.getInstance().logCall(Factory.makeJP(onPausePart, this, this));
        super.onPause();
        if (this.scannerView != null && this.scannerView.isActivated()) {
            this.scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the camera request from openQrScanner and code 3 the location request from
        // openWifiSelection; a 0 in grantResults means granted. An empty result array counts as
        // denied, and other codes are ignored.
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Log.d(tag, "Camera permission denied!");
                    return;
                }
                Log.d(tag, "Camera permission granted!");
                this.fragmentNavigator.navigateTo(AppState.FragmentType.QRCODESCANNERFRAGMENT);
                return;
            case 3:
                // Both entries must be granted. For example, grantResults {0, -1}, with fine
                // location refused, logs a denial and leaves the user on the page.
                if (grantResults.length < 2 || grantResults[0] != 0 || grantResults[1] != 0) {
                    Log.d(tag, "Access Coarse and fine Location permission denied!");
                    return;
                }
                Log.d(tag, "Access Coarse and fine Location permission granted!");
                this.fragmentNavigator.navigateTo(AppState.FragmentType.WIFISELECTIONFRAGMENT);
                return;
            default:
                return;
        }
    }
}
