/*
 * Shows the settings screen, with rows that open the product tour and the about screen and a fixed
 * version text. onAttach takes the toolbar, and when AppState.isConfigured is set also the drawer,
 * from PhoneMainActivity; otherwise it takes only the toolbar from MainActivity. setupToolbar then
 * either turns the navigation icon into a drawer opener or makes it transparent with no handler.
 * Row clicks and goBack navigate through the activity's DeviceProfileListener, and each handler
 * logs a join point with AspectTracer first.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SettingsFragment extends Fragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    private View rootView;
    private Toolbar toolbar;
    /**
     * Only assigned when AppState.isConfigured is set; it stays null otherwise.
     */
    private DrawerLayout drawerLayout;
    /**
     * The first item of menu_transparent, kept so that it can be disabled.
     */
    private MenuItem transparentMenuItem;
    private DeviceProfileListener listener;
    private Activity activity;
    private LinearLayout productTourRow;
    private LinearLayout aboutRow;
    private ProgressBar loadingBar;
    private TextView versionView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (AppState.isConfigured) {
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            toolbar = MainActivity.getToolbar();
        }

        // The host activity must implement DeviceProfileListener, or this cast throws
        // ClassCastException.
        listener = (DeviceProfileListener) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and the transparent item is inflated.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        transparentMenuItem = menu.getItem(0);
        // Disabled so the item cannot be clicked.
        transparentMenuItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings_info, container, false);
        setupToolbar();

        // Must run before the listeners below are set, since it fills productTourRow and aboutRow.
        bindViews();

        // Tapping the product tour row opens the product tour screen.
        productTourRow.setOnClickListener(new View.OnClickListener() {
            // join point describing this handler for the tracing aspect
            private final Factory factory = new Factory("SettingsFragment.java", getClass());
            private final JoinPoint.StaticPart onClickPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.SettingsFragment$1", "android.view.View", "v", "", "void"), 93);

            @Override
            public void onClick(View view) {
                JoinPoint j = Factory.makeJP(onClickPointcut, this, this, view);
                AspectTracer.getInstance().logCallWithArgs(j);
                listener.navigateTo(AppState.FragmentType.PRODUCTTOURFRAGMENT);
            }
        });

        // Tapping the about row opens the about screen.
        aboutRow.setOnClickListener(new View.OnClickListener() {
            // join point describing this handler for the tracing aspect
            private final Factory factory = new Factory("SettingsFragment.java", getClass());
            private final JoinPoint.StaticPart onClickPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.SettingsFragment$2", "android.view.View", "v", "", "void"), 100);

            @Override
            public void onClick(View view) {
                JoinPoint j = Factory.makeJP(onClickPointcut, this, this, view);
                AspectTracer.getInstance().logCallWithArgs(j);
                listener.navigateTo(AppState.FragmentType.ABOUTFRAGMENT);
            }
        });
        return rootView;
    }

    private void bindViews() {
        // Reads views from rootView, so it must follow the inflate in onCreateView; the loading
        // bar starts hidden.
        loadingBar = (ProgressBar) rootView.findViewById(R.id.settings_info_loading_progressbar);
        loadingBar.setVisibility(View.GONE);

        productTourRow = (LinearLayout) rootView.findViewById(R.id.settings_info_product_tour_linearlayout);
        aboutRow = (LinearLayout) rootView.findViewById(R.id.settings_info_about_linearlayout);
        versionView = (TextView) rootView.findViewById(R.id.app_version);
        // The version text is a fixed string set here, not read from elsewhere.
        versionView.setText("2.7.3.190325");
    }

    private static JoinPoint.StaticPart onResumePointcut;
    private static JoinPoint.StaticPart onBackPressedPointcut;

    private static void initJoinPoints() {
        Factory factory = new Factory("SettingsFragment.java", SettingsFragment.class);
        onResumePointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.SettingsFragment", "", "", "", "void"), 82);
        onBackPressedPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.SettingsFragment", "", "", "", "void"), 116);
    }

    public void goBack() {
        JoinPoint j = Factory.makeJP(onBackPressedPointcut, this, this);
        AspectTracer.getInstance().logCall(j);
        // Back from settings returns to the home network screen.
        listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }

    @Override
    public void onResume() {
        // onResume only logs the call and defers to the superclass; it does not redo the toolbar
        // setup.
        JoinPoint j = Factory.makeJP(onResumePointcut, this, this);
        AspectTracer.getInstance().logCall(j);

        super.onResume();

    }

    static {
        // Runs at class initialization, so the pointcuts exist before onResume or goBack first use
        // them.
        initJoinPoints();
    }

    public void setupToolbar(){
        if (toolbar != null) {
            // Same condition that onAttach used to fetch drawerLayout, so the drawer opener below
            // is only installed when the drawer was obtained.
            if (AppState.isConfigured) {
                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    // join point describing this handler for the tracing aspect
                    private final Factory factory = new Factory("SettingsFragment.java", getClass());
                    private final JoinPoint.StaticPart onClickPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.SettingsFragment$3", "android.view.View", "v", "", "void"), 129);

                    @Override
                    public void onClick(View v) {
                        JoinPoint j = Factory.makeJP(onClickPointcut, this, this, v);
                        AspectTracer.getInstance().logCallWithArgs(j);
                        // Loads the walkthrough state before the log reads it and the drawer
                        // opens.
                        DeviceSettings.getInstance(activity).loadNavigationGwWalkthrough();
                        Log.d(TAG, "status = " + DeviceSettings.getInstance(activity).isNavigationGwWalkthrough());
                        // Opens the drawer from the start edge, which is left in left-to-right
                        // layouts.
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                });
            } else {
                // Without configuration the icon is transparent and no navigation handler is set
                // here.
                toolbar.setNavigationIcon(R.drawable.transparent);
            }
        }
    }
}
