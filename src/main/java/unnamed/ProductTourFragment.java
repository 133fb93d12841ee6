/*
 * Shows a swipeable product tour with an icon indicator and sends back navigation to the settings
 * screen or the device list, depending on AppState.isConnected. onAttach takes the toolbar through
 * static getters on one of two activity classes. onCreateView then inflates the layout, sets up
 * the toolbar, binds the pager and indicator, and links them through a TutorialPagerAdapter.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPageIndicator;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

public class ProductTourFragment extends Fragment {

    private Toolbar toolbar;
    private View rootView;
    private IconPageIndicator indicator;
    private ViewPager viewPager;
    private TutorialPagerAdapter adapter;
    private MenuItem menuItem;

    private DrawerLayout drawerLayout;

    private DeviceProfileListener fragmentSwitcher;

    private static final String TAG = ProductTourFragment.class.getSimpleName();

    public ProductTourFragment() {

    }

    /**
     * Requires rootView, so it is called only after onCreateView has inflated the layout.
     */
    private void bindViews() {
        viewPager = (ViewPager) rootView.findViewById(R.id.product_tour_view_pager);
        indicator = (IconPageIndicator) rootView.findViewById(R.id.product_tour_view_pager_indicator);
    }

    @MethodLog
    @Override
    public void onResume() {
        super.onResume();
    }

    @MethodLog
    public void onBackPressed() {
        if (AppState.isConnected) {
            fragmentSwitcher.navigateTo(AppState.FragmentType.SETTINGFRAGMENT);
        } else {
            fragmentSwitcher.navigateTo(AppState.FragmentType.DEVICELISTFRAGMENT);
        }
    }

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppState.isConnected) {
                    fragmentSwitcher.navigateTo(AppState.FragmentType.SETTINGFRAGMENT);
                } else {
                    fragmentSwitcher.navigateTo(AppState.FragmentType.DEVICELISTFRAGMENT);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (AppState.isConfigured) {
            // These getters are called on the class and not on the attached activity instance.
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            toolbar = MainActivity.getToolbar();
        }

        fragmentSwitcher = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);

        // The first item of the inflated menu is disabled so that it cannot be tapped.
        menuItem = menu.getItem(0);
        menuItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_product_tour, container, false);

        // Depends on the toolbar that onAttach obtained.
        setupToolbar();
        bindViews();

        adapter = new TutorialPagerAdapter(getActivity());

        viewPager.setAdapter(adapter);

        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        // Called after setAdapter so that the indicator can read its pages from the pager's
        // adapter.
        indicator.setViewPager(viewPager);

        Log.d(TAG, "is login = " + AppState.isConnected);

        return rootView;
    }


}
