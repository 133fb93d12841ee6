/*
 * Shows a loading screen while a background task asks a GatewayFilter for gateway profiles that
 * match the models expected for AppState.networkMode. It then moves the flow on through the host
 * activity's navigateTo. onAttach must run first, because it gathers the connection manager,
 * toolbar and navigator that onCreateView and the task rely on. The task stores its result both in
 * this fragment's profiles field and in AppState.gatewayProfiles, and sets AppState.isFirstRun to
 * true at its start and false at its end. The next screen depends on whether any returned profile
 * is named PLA5236.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class ConnectionCheckFragment extends Fragment {
    
    private ProgressBar loadingProgressBar;
    private ImageView modelImage;

    private View rootView;
    private Activity activity;
    private InputMethodManager inputMethodManager;
    private ControllerRegistry connectionManager;
    private DeviceProfileListener navigator;
    private Toolbar toolbar;
    private MenuItem menuItem;
    private DrawerLayout drawerLayout;

    private static final String TAG = ConnectionCheckFragment.class.getSimpleName();
    private ArrayList<String> modelNames = new ArrayList<String>();
    /**
     * Filled by ModelCheckTask on its background thread and read in onPostExecute, which AsyncTask
     * runs on the main thread only after doInBackground returns.
     */
    ArrayList<GatewayProfile> profiles = new ArrayList<GatewayProfile>();

    private void initViews() {
        loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.connection_loading_progressbar);
        loadingProgressBar.setVisibility(View.GONE);
        modelImage = (ImageView) rootView.findViewById(R.id.model_image);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // AppState.isConfigured picks which activity's static getters supply the manager and
        // toolbar; only the configured branch fills drawerLayout.
        if(AppState.isConfigured){
            connectionManager = PhoneMainActivity.getDataManager();
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        }
        else{
            connectionManager = MainActivity.getGatewayManager();
            toolbar = MainActivity.getToolbar();
        }
        // Throws ClassCastException unless the host activity implements DeviceProfileListener.
        navigator = (DeviceProfileListener) activity;
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never called.
        setHasOptionsMenu(true);
    }

    public void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.transparent);
        // With a transparent icon and a no-op listener, the toolbar's navigation button does
        // nothing while the check runs.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        // Takes the first item of the inflated menu and disables it so it cannot be tapped during
        // the check.
        menuItem = menu.getItem(0);
        if (menuItem != null) {
            menuItem.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_connection_check, container, false);
        // setupToolbar uses the toolbar fetched in onAttach, and initViews needs the rootView
        // inflated just above.
        setupToolbar();
        initViews();
        // Loading image for the selected network mode
        switch (AppState.networkMode)
        {
            case 1:
            	modelImage.setImageResource(R.drawable.nbg_6815_loading);
                break;
            case 2:
            	modelImage.setImageResource(R.drawable.armor_z2_loading);
            	break;
            case 3:
            	modelImage.setImageResource(R.drawable.nbg_6617_loading);
                break;
            // Any other mode, including 4, leaves modelImage as the layout inflated it.
            default:
                break;
        }

        // Started only after initViews, because onPreExecute shows loadingProgressBar and needs
        // that field set.
        new ModelCheckTask().execute();
        return rootView;
    }

    /**
     * onPreExecute prepares the screen and the detector on the main thread, doInBackground filters
     * profiles off it, and onPostExecute picks the next screen.
     */
    class ModelCheckTask extends AsyncTask<String, String, Boolean>{
    	boolean foundPla5236 = false;
    	GatewayFilter detector;
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = false;
            // With no connection manager the task returns false, and onPostExecute falls back to
            // FLOWSELECTIONFRAGMENT without any filtering.
            if (connectionManager!=null){
                // A fresh list is built on each run. Mode 2 asks for three models and modes 1, 3
                // and 4 for one each, while any other mode passes an empty list to the filter.
                ArrayList<String> modelNames = new ArrayList<String>();

                // Models expected for the selected network mode
                switch (AppState.networkMode) {
                    case 1:
                    	modelNames.add("NBG6815");
                        break;
                    case 2:
                    	modelNames.add("NBG6815");
                    	modelNames.add("NBG6817"); 	
                    	modelNames.add("PLA5236"); 	
                        break;
                    case 3:
                    	modelNames.add("NBG6617"); 
                        break;
                    case 4:
                    	modelNames.add("NBG6604");
                        break;
                    default:
                        break;
                }
                
                // detector is built in onPreExecute, which runs before this method, so it is set
                // here.
                profiles = detector.filterGatewayProfiles(modelNames);
                AppState.gatewayProfiles = profiles;
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                // A single profile named PLA5236 is enough, and the flag stays true once set. Of
                // the request lists above, only mode 2's includes that name.
                for (int i=0;i<profiles.size();i++){
                    if(profiles.get(i).getModelName().equals("PLA5236"))
                    {
                    	foundPla5236 = true;
                    } 
                }
                
                Log.d(TAG, "find pla5236 "+foundPla5236);
                // A found PLA5236 leads to WELLDONEFRAGMENT, and anything else leads to
                // PLATROUBLESHOOTINGFRAGMENT.
                if(foundPla5236)
                {
                    navigator.navigateTo(AppState.FragmentType.WELLDONEFRAGMENT);
                }
                else
                {
                	navigator.navigateTo(AppState.FragmentType.PLATROUBLESHOOTINGFRAGMENT);
                }
            } else{
                Log.d(TAG, "JNICALL NULL");
                navigator.navigateTo(AppState.FragmentType.FLOWSELECTIONFRAGMENT);
            }
            // Cleared on both paths, undoing the true set in onPreExecute.
            AppState.isFirstRun=false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the display awake during the check, using the window held in AppState.
            AppState.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            loadingProgressBar.setVisibility(View.VISIBLE);
            detector = new GatewayFilter(activity, navigator, connectionManager);
            AppState.isFirstRun=true;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
