/*
 * Loads the gateway's web page in a WebView behind a walkthrough overlay and runs a captive-portal
 * check at the same time. onAttach takes the toolbar from PhoneMainActivity or MainActivity,
 * depending on AppState.isConfigured, and uses the host activity as the navigator. onCreateView
 * then sets up the toolbar, loads the page, starts WalledGardenCheckTask and installs the touch
 * rules. The shared touchEnabled flag starts true, so the WebView consumes every touch and both
 * close paths do nothing. Tapping the overlay's close layout clears the flag; touches then reach
 * the page, and the close icon or a back press sets AppState.isNbgMode and goes to the Wi-Fi
 * connection screen.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.AppState.FragmentType;

public class Easy123Fragment extends Fragment {

    private static final String TAG = Easy123Fragment.class.getSimpleName();
    private View rootView;
    private Toolbar toolbar;
    private Activity activity;
    private DrawerLayout drawerLayout;
    private DeviceProfileListener navigator;
    private MenuItem homeMenuItem;
    private InputMethodManager inputMethodManager;
    private FrameLayout easy123Frame;
    private RelativeLayout walkthroughCloseLayout;

    private String gatewayIp = "192.168.1.1";
    /**
     * Starts true and is cleared only by the overlay's close listener. It is read by the touch
     * listener, the toolbar close listener and onBackPressed.
     */
    private boolean touchEnabled = true;

    private WebView webView;

    /**
     * Needs rootView to be inflated already. It resets AppState.isNbgMode, which in this fragment
     * only the two close paths set back to true.
     */
    private void findViews() {
        AppState.isNbgMode = false;
        easy123Frame = (FrameLayout) rootView.findViewById(R.id.mEasy123FrameLayout);
        walkthroughCloseLayout = (RelativeLayout) rootView.findViewById(R.id.walkthrough_close_relativelayout);
    }

    /**
     * Fragment has no back-press callback of its own, so this runs only when a caller invokes it.
     * It does nothing until the walkthrough has been closed.
     */
    public void onBackPressed() {
        if (!touchEnabled) {
            AppState.isNbgMode = true;
            navigator.navigateTo(FragmentType.CONNECTWIFIFRAGMENT);
        }
    }

    /**
     * Sets the toolbar's navigation icon and its click listener.
     */
    public void setupToolbar() {
        // The close icon follows the same rule as onBackPressed. The toolbar must already have
        // been set by onAttach, which runs before onCreateView calls this method.
        toolbar.setNavigationIcon(R.drawable.web_close_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!touchEnabled){
                    AppState.isNbgMode = true;
                    navigator.navigateTo(FragmentType.CONNECTWIFIFRAGMENT);
                }
            }
        });
    }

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
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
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
        if (homeMenuItem != null)
            homeMenuItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_easy123, container, false);
        setupToolbar();
        findViews();

        String gatewayIp = "192.168.1.1";

        if(AppState.gatewayProfiles!= null && AppState.gatewayProfiles.size()>0){
            gatewayIp = AppState.gatewayProfiles.get(0).getIP();
        }

        StringBuilder sb=new StringBuilder();
        sb.append("http://").append(gatewayIp);
        Log.d(TAG, "default gateway ip = " + sb.toString());
        String url = sb.toString();

        // The check runs in the background and does not delay the page load. AppState.isFirstRun
        // is true while the check runs.
        new Easy123Fragment.WalledGardenCheckTask().execute(new String[0]);

        webView = (WebView) rootView.findViewById(R.id.mEasy123WebView);
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient makes links open inside this WebView instead of in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.requestFocus(View.FOCUS_DOWN);
        // Touches are swallowed while the walkthrough overlay is shown.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchEnabled;
            }
        });

        walkthroughCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                walkthroughCloseLayout.setVisibility(View.GONE);
                if(walkthroughCloseLayout.getVisibility()==View.GONE){
                    touchEnabled= false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides any soft keyboard left open by the page. It uses the toolbar's window token, so
        // toolbar must be non-null here.
        inputMethodManager.hideSoftInputFromWindow(toolbar.getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Raw AsyncTask: the parameters and the result travel as Object and are cast back to String[]
     * and Boolean.
     */
    class WalledGardenCheckTask extends AsyncTask {

        HttpURLConnection urlConnection = null;
        InputStream in  = null;

        // Anything other than HTTP 204 means the request was intercepted by a captive portal.
        protected Boolean checkWalledGarden(String... par) {
            URL url;
            try {
                url = new URL("http://clients3.google.com/generate_204");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed and caching is off, so the code read is the network's
                // own reply to this request. Each timeout is 10 seconds.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                in = urlConnection.getInputStream();
                Log.d(TAG, "response code = " + urlConnection.getResponseCode());
                // Example: a reply of 204 gives false, and a portal answering 302 or 200 gives
                // true.
                return urlConnection.getResponseCode() != 204;
            } catch (IOException e) {
                // Any network failure, including a timeout, is reported as false.
                Log.d(TAG, "Walled garden check - probably not a portal: exception " + e);
                return false;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        protected void onCheckFinished(Boolean hasInternetAccess) {
            AppState.isFirstRun = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppState.isFirstRun = true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return checkWalledGarden((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCheckFinished((Boolean) result);
        }
    }
}
