/*
 * Shows the app's label and version name read from PackageManager, and sends every way back to the
 * Settings screen through the host's DeviceProfileListener. Those ways are system back, goBack and
 * the toolbar arrow. The toolbar comes from whichever host class AppState.isConfigured selects.
 * Both public back methods report themselves to AspectTracer before navigating.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * About screen opened from Settings. It shows the app's name and version as PackageManager reports
 * them, and back returns to Settings.
 */
public class AboutFragment extends Fragment {
    private static final String TAG = AboutFragment.class.getSimpleName();

    private View rootView;
    private Toolbar toolbar;
    private MenuItem transparentMenuItem;
    private DeviceProfileListener listener;
    private Activity activity;
    private TextView appNameView;
    private TextView versionView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The toolbar is fetched from a static getter of the host class chosen by
        // AppState.isConfigured; it may be null, which setupToolbar allows for.
        if (AppState.isConfigured) {
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            toolbar = MainActivity.getToolbar();
        }

        // The host activity must implement DeviceProfileListener, or this cast fails on attach.
        listener = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates a placeholder menu and disables its first item so that item cannot be tapped.
        inflater.inflate(R.menu.menu_transparent, menu);
        transparentMenuItem = menu.getItem(0);
        transparentMenuItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // setupToolbar runs here because it relies on the toolbar that onAttach has already
        // stored.
        setupToolbar();
        bindViews();
        return rootView;
    }

    private void bindViews() {
        appNameView = (TextView) rootView.findViewById(R.id.about_app_name);
        versionView = (TextView) rootView.findViewById(R.id.about_app_version);

        PackageManager packageManager = activity.getPackageManager();
        // The label comes from the application info, so it matches what the launcher shows for the
        // app.
        appNameView.setText(packageManager.getApplicationLabel(activity.getApplicationInfo()));
        try {
            // Flags 0 asks only for basic package info, enough for versionName; if the lookup
            // fails, the version view keeps whatever text the layout gave it.
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            versionView.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "package not found = " + activity.getPackageName());
        }
    }

    /**
     * Static join point descriptors, built once by initJoinPoints in the static initializer before
     * any instance exists; each back method pairs its own descriptor with this instance.
     */
    private static JoinPoint.StaticPart onBackPressedPointcut;
    private static JoinPoint.StaticPart goBackPointcut;

    private static void initJoinPoints() {
        Factory factory = new Factory("AboutFragment.java", AboutFragment.class);
        onBackPressedPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "unnamed.AboutFragment", "", "", "", "void"), 98);
        goBackPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "goBack", "unnamed.AboutFragment", "", "", "", "void"), 104);
    }

    public void onBackPressed() {
        // The call is reported to AspectTracer first, then the host is asked to show Settings.
        JoinPoint j = Factory.makeJP(onBackPressedPointcut, this, this);
        AspectTracer.getInstance().logCall(j);
        listener.navigateTo(AppState.FragmentType.SETTINGFRAGMENT);
    }

    /**
     * Same effect as onBackPressed; only the join point differs, so the trace can tell the two
     * entry points apart.
     */
    public void goBack() {
        JoinPoint j = Factory.makeJP(goBackPointcut, this, this);
        AspectTracer.getInstance().logCall(j);
        listener.navigateTo(AppState.FragmentType.SETTINGFRAGMENT);
    }

    static {
        initJoinPoints();
    }

    /**
     * Does nothing when the host supplied no toolbar.
     */
    public void setupToolbar() {
        if (toolbar != null) {
            // Like the product tour, the navigation icon is a back arrow that returns to Settings.
            toolbar.setNavigationIcon(R.drawable.icon_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.navigateTo(AppState.FragmentType.SETTINGFRAGMENT);
                }
            });
        }
    }
}
