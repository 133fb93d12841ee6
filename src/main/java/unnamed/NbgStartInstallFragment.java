/*
 * Shows the start-of-installation screen for the router model chosen by AppState.networkMode.
 * onAttach takes the toolbar from PhoneMainActivity or MainActivity, depending on
 * AppState.isConfigured, and keeps the activity for resources and assets. onCreateView sets the
 * back icon, fills in the model image and the formatted description, applies fonts and wires the
 * action ripple. Back returns to bundle selection, and the ripple moves on to the NBG installation
 * screen.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import unnamed.AppState.FragmentType;

public class NbgStartInstallFragment extends Fragment {

    private static final String TAG = NbgStartInstallFragment.class.getSimpleName();
    private View rootView;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private DeviceProfileListener navigator;
    private MenuItem homeMenuItem;
    private Button actionButton;
    /**
     * Set in onAttach and used in onCreateView for strings and assets, so the fragment must be
     * attached before its view is built.
     */
    private Activity activity;
    private RippleView actionRipple;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // drawerLayout is set only in the configured case and stays null otherwise.
        if (AppState.isConfigured) {
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        }
        else {
            toolbar = MainActivity.getToolbar();
        }

        // Throws ClassCastException if the host activity does not implement DeviceProfileListener.
        navigator = (DeviceProfileListener) activity;
    }

    /**
     * Has no null check: toolbar must have been set by onAttach, or this throws
     * NullPointerException.
     */
    public void setupToolbarListener(){
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.navigateTo(FragmentType.BUNDLESELECTIONFRAGMENT);
            }
        });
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
        homeMenuItem = menu.getItem(0);
        // The first item of the transparent menu is disabled on this screen, and nothing here
        // enables it again.
        if (homeMenuItem != null)
            homeMenuItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_nbg_start_installation, container, false);
        setupToolbarListener();
        actionRipple = (RippleView) rootView.findViewById(R.id.action_button_ripple);

        TextView title = (TextView) rootView.findViewById(R.id.title);
        TextView description = (TextView) rootView.findViewById(R.id.description);
        ImageView modelImage = (ImageView) rootView.findViewById(R.id.model_image);
        // Modes 1 and 4 show NBG6815, 2 and 5 show ARMOR Z2, 3 and 6 show NBG6617, and 7 shows
        // NBG6604. Any other value leaves the image and description as the layout defines them.
        // Each description puts the model name into the same format string; for example, mode 3
        // inserts "NBG6617".
        switch (AppState.networkMode){
            case 1:
                modelImage.setImageResource(R.drawable.nbg_6815);
                description.setText(String.format(activity.getResources().getString(R.string.nbg_installation_let_start_description), "NBG6815"));
                break;
            case 2:
                modelImage.setImageResource(R.drawable.armor_z2);
                description.setText(String.format(activity.getResources().getString(R.string.nbg_installation_let_start_description), "ARMOR Z2"));
                break;
            case 3:
                modelImage.setImageResource(R.drawable.nbg_6617);
                description.setText(String.format(activity.getResources().getString(R.string.nbg_installation_let_start_description), "NBG6617"));
                break;
            case 4:
                modelImage.setImageResource(R.drawable.nbg_6815);
                description.setText(String.format(activity.getResources().getString(R.string.nbg_installation_let_start_description), "NBG6815"));
                break;
            case 5:
                modelImage.setImageResource(R.drawable.armor_z2);
                description.setText(String.format(activity.getResources().getString(R.string.nbg_installation_let_start_description), "ARMOR Z2"));
                break;
            case 6:
                modelImage.setImageResource(R.drawable.nbg_6617);
                description.setText(String.format(activity.getResources().getString(R.string.nbg_installation_let_start_description), "NBG6617"));
                break;
            case 7:
                modelImage.setImageResource(R.drawable.nbg_6604);
                description.setText(String.format(activity.getResources().getString(R.string.nbg_installation_let_start_description), "NBG6604"));
                break;
        }
        // Both fonts are loaded from asset paths held in string resources and applied to the title
        // and the description.
        Typeface typefaceBold = Typeface.createFromAsset(activity.getAssets(), getString(R.string.font_bold));

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), getString(R.string.font_regular));
        title.setTypeface(typefaceBold);
        description.setTypeface(typeface);
        actionButton = (Button) rootView.findViewById(R.id.action_button);
        // Navigation is attached to the ripple's completion callback rather than to actionButton,
        // so it fires once the ripple animation ends.
        actionRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                navigator.navigateTo(FragmentType.NBGINSTALLATIONFRAGMENT);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
