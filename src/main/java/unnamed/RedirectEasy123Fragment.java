/*
 * Shows a choice screen whose toolbar back button is hidden and inert. Completing the ripple on
 * redirect_ripple sets AppState.isDiagnosing and opens CONNECTIONFRAGMENT, and tapping
 * redirect_text opens WELCOMEBACKFRAGMENT. onAttach stores the toolbar and the navigator that
 * onCreateView and both listeners use, so it has to run first.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

public class RedirectEasy123Fragment extends Fragment {
    private static final String TAG = RedirectEasy123Fragment.class.getSimpleName();

    private Activity activity;
    private View fragmentView;
    private MenuItem optionsMenuItem;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private DeviceProfileListener navigator;
    private RippleView redirectRipple;
    private TextView redirectText;
    private LinearLayout neverMindView;

    private void bindViews() {
        redirectRipple = (RippleView) fragmentView.findViewById(R.id.redirect_ripple);
        redirectText = (TextView) fragmentView.findViewById(R.id.redirect_text);
        neverMindView = (LinearLayout) fragmentView.findViewById(R.id.never_mind);
    }

    /**
     * A transparent icon with an empty handler leaves the toolbar's navigation button invisible
     * and without effect.
     */
    public void setupBackButton() {
        toolbar.setNavigationIcon(R.drawable.transparent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @MethodLog
            @Override
            public void onClick(View v) {
                // No back navigation from this screen
            }
        });
    }

    @Override
    public void onAttach(Activity ownerActivity) {
        super.onAttach(ownerActivity);
        this.activity = ownerActivity;
        // The toolbar comes from PhoneMainActivity when AppState.isConfigured is true and from
        // MainActivity otherwise. The owner activity must implement DeviceProfileListener for the
        // cast to succeed.
        if (AppState.isConfigured) {
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            toolbar = MainActivity.getToolbar();
        }
        this.navigator = (DeviceProfileListener) ownerActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);

        // Only the first item of menu_transparent is disabled.
        optionsMenuItem = menu.getItem(0);
        if (optionsMenuItem != null) {
            optionsMenuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup fragmentContainer, Bundle savedInstanceState) {
        this.fragmentView = inflater.inflate(R.layout.fragment_redirect_easy123, fragmentContainer, false);

        setupBackButton();
        // Must follow the inflate, because bindViews looks up views in fragmentView.
        bindViews();

        // The listener fires when the ripple animation completes, not at the moment of the touch.
        redirectRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @MethodLog
            @Override
            public void onComplete(RippleView rippleView) {
                // The flag is set before navigating, so it is already true when the connection
                // screen is shown.
                AppState.isDiagnosing = true;
                navigator.navigateTo(AppState.FragmentType.CONNECTIONFRAGMENT);
            }
        });

        redirectText.setOnClickListener(new View.OnClickListener() {
            @MethodLog
            @Override
            public void onClick(View v) {
                navigator.navigateTo(AppState.FragmentType.WELCOMEBACKFRAGMENT);
            }
        });

        return fragmentView;
    }

    @MethodLog
    @Override
    public void onResume() {
        super.onResume();
    }
}
