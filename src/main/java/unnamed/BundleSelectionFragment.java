/*
 * Shows a vertical list of seven tappable pack images and an invisible trailing spacer inside a
 * LinearLayout from the inflated layout. Tapping an image sets shared AppState flags and a
 * networkMode from 1 to 7, by its place in the list, then asks the host activity to open the
 * install-start screen. onAttach must run first: it casts the host to DeviceProfileListener and
 * takes the config and toolbar from PhoneMainActivity or MainActivity, depending on
 * AppState.isConfigured. Back navigation, from the toolbar or onBackPressed, returns to the
 * flow-selection screen.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

public class BundleSelectionFragment extends  Fragment{

    private static final String TAG = BundleSelectionFragment.class.getSimpleName();

    private Activity activity;
    private View rootView;

    /**
     * Host activity seen through its navigation interface; every tap handler and back action
     * routes through it.
     */
    private DeviceProfileListener navigationCallback;
    private ControllerRegistry config;

    private MenuItem menuItem;
    private Toolbar toolbar;

    private LinearLayout bundleListLayout;
    private ImageView pack01Image;
    private ImageView pack02Image;
    private ImageView pack03Image;
    private ImageView nbg6815Image;
    private ImageView armorZ2Image;
    private ImageView nbg6617Image;
    private ImageView nbg6604Image;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        // The cast throws ClassCastException at attach time if the host does not implement
        // DeviceProfileListener, so a wrong host fails here rather than on the first tap.
        navigationCallback = (DeviceProfileListener) activity;

        // Both getters are static on the activity classes, so the branch picks which activity's
        // shared instances to use, not the attached activity object itself.
        if(AppState.isConfigured){
            config = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
        }else {
            config = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        // The first item of the inflated menu is disabled so it shows but cannot be tapped on this
        // screen.
        menuItem = menu.getItem(0);
        if (menuItem != null) {
            menuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_bundle_selection, container, false);
        // initBundleList must run before initPackImages, which adds views into the layout it
        // finds.
        initToolbar();
        initBundleList();
        initPackImages();
        return rootView;
    }

    private void initBundleList(){
        bundleListLayout = (LinearLayout) rootView.findViewById(R.id.bundle_list_linearalyout);
        bundleListLayout.setVisibility(View.VISIBLE);
    }

    private void initPackImages(){
        // Converts a 15 dp margin to pixels; for example, density 2.0 gives 30 px, and density 1.5
        // gives 22.5, which the int cast truncates to 22.
        float scale = activity.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (15 * scale);

        // A single params object is shared by all seven images, so changing it would change every
        // one of them; the spacer gets none and takes the layout's defaults when added.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(0, dpAsPixels, 0, dpAsPixels);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        int imageTotalHeight = 0;
        pack01Image = new ImageView(activity);
        pack02Image = new ImageView(activity);
        pack03Image = new ImageView(activity);
        nbg6815Image = new ImageView(activity);
        armorZ2Image = new ImageView(activity);
        nbg6617Image = new ImageView(activity);
        nbg6604Image = new ImageView(activity);
        ImageView spaceImage = new ImageView(activity);

        pack01Image.setBackgroundResource(R.drawable.pack_01);
        pack02Image.setBackgroundResource(R.drawable.pack_02);
        pack03Image.setBackgroundResource(R.drawable.pack_03);
        nbg6815Image.setBackgroundResource(R.drawable.nbg_6815_pack_only);
        armorZ2Image.setBackgroundResource(R.drawable.armor_z2_pack_only);
        nbg6617Image.setBackgroundResource(R.drawable.nbg_6617_pack_only);
        nbg6604Image.setBackgroundResource(R.drawable.nbg_6604_pack_only);
        // INVISIBLE, unlike GONE, keeps the spacer's space in the layout, leaving empty room after
        // the last pack.
        spaceImage.setBackgroundResource(R.drawable.pack_04);
        spaceImage.setVisibility(View.INVISIBLE);

        pack01Image.setLayoutParams(params);
        pack02Image.setLayoutParams(params);
        pack03Image.setLayoutParams(params);
        nbg6815Image.setLayoutParams(params);
        armorZ2Image.setLayoutParams(params);
        nbg6617Image.setLayoutParams(params);
        nbg6604Image.setLayoutParams(params);

        // measure(0, 0) passes an UNSPECIFIED spec, so each image measures at its background's
        // natural size before any layout pass has run.
        pack01Image.measure(0, 0);
        pack02Image.measure(0, 0);
        pack03Image.measure(0, 0);
        nbg6815Image.measure(0, 0);
        armorZ2Image.measure(0, 0);
        nbg6617Image.measure(0, 0);
        nbg6604Image.measure(0, 0);

        imageTotalHeight = imageTotalHeight + pack01Image.getMeasuredHeight();
        // addView order fixes the top-to-bottom order on screen, which matches the networkMode
        // values 1 to 7 set by the click handlers below.
        bundleListLayout.addView(pack01Image);
        imageTotalHeight = imageTotalHeight +pack02Image.getMeasuredHeight();
        bundleListLayout.addView(pack02Image);
        imageTotalHeight = imageTotalHeight +pack03Image.getMeasuredHeight();
        bundleListLayout.addView(pack03Image);
        imageTotalHeight = imageTotalHeight +nbg6815Image.getMeasuredHeight();
        bundleListLayout.addView(nbg6815Image);
        imageTotalHeight = imageTotalHeight +armorZ2Image.getMeasuredHeight();
        bundleListLayout.addView(armorZ2Image);
        imageTotalHeight = imageTotalHeight +nbg6617Image.getMeasuredHeight();
        bundleListLayout.addView(nbg6617Image);
        imageTotalHeight = imageTotalHeight +nbg6604Image.getMeasuredHeight();
        bundleListLayout.addView(nbg6604Image);
        imageTotalHeight = imageTotalHeight + spaceImage.getMeasuredHeight();
        bundleListLayout.addView(spaceImage);

        // The seven handlers differ only in the networkMode they write; ConnectWiFiFragment later
        // reads that value to choose its image and label.
        pack01Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.isAutoSave =  true;
                AppState.networkMode = 1;
                // The AppState fields are written before navigating so the next screen reads the
                // new values.
                navigationCallback.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        pack02Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.isAutoSave =  true;
                AppState.networkMode = 2;
                navigationCallback.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        pack03Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.isAutoSave =  true;
                AppState.networkMode = 3;
                navigationCallback.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        nbg6815Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.isAutoSave =  true;
                AppState.networkMode = 4;
                navigationCallback.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        armorZ2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.isAutoSave =  true;
                AppState.networkMode = 5;
                navigationCallback.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        nbg6617Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.isAutoSave =  true;
                AppState.networkMode = 6;
                navigationCallback.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });

        nbg6604Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.isRebooting = true;
                AppState.isTourShown = false;
                AppState.isAutoSave =  true;
                AppState.networkMode = 7;
                navigationCallback.navigateTo(AppState.FragmentType.NBGSTARTINSTALLFRAGMENT);
            }
        });
    }

    /**
     * The toolbar is shared with the activity, so this replaces the icon and click handler left by
     * the previous screen.
     */
    public void initToolbar(){
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationCallback.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
            }
        });
    }

    /**
     * Fragment has no back callback of its own, so this runs only when the host activity calls it;
     * it goes to the same screen as the toolbar arrow.
     */
    public void onBackPressed(){
        navigationCallback.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
