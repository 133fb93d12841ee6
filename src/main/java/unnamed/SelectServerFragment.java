/*
 * Lets the user pick one speed test server from a single-choice list and returns to the speed test
 * screen. setServers must supply the servers before the view is created, because onCreateView
 * hands the list the field holds at that moment to a SpeedTestServerAdapter. A tap stores the row
 * index in both selectedIndex and AppState.retryCount. The toolbar back button resets that choice
 * to 0 before navigating, while the done menu item keeps it and clears AppState.isPolling.
 * Navigation goes through the activity's DeviceProfileListener, and each handler first logs a join
 * point with AspectTracer.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SelectServerFragment extends Fragment {
    private static final String TAG = SelectServerFragment.class.getSimpleName();

    private View rootView;
    private Toolbar toolbar;
    private ListView serverListView;
    private DeviceProfileListener listener;
    private Activity activity;
    /**
     * Replaced by setServers with the caller's list; the two string lists below are filled from
     * it.
     */
    private ArrayList<ServerInfo> servers = new ArrayList<>();
    private ArrayList<String> serverNames = new ArrayList<>();
    private ArrayList<String> serverLabels = new ArrayList<>();
    /**
     * Mirrored into AppState.retryCount on every tap and on back.
     */
    private int selectedIndex = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The host activity must implement DeviceProfileListener, or this cast throws
        // ClassCastException.
        listener = (DeviceProfileListener) activity;
        if (AppState.isConfigured) {
            toolbar = PhoneMainActivity.getToolbar();
        } else {
            toolbar = MainActivity.getToolbar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and the done item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_server, container, false);
        setupToolbar();

        serverListView = (ListView) rootView.findViewById(R.id.server_list);

        // The adapter receives the list the field holds now; setServers reassigns the field, so a
        // list set after this point is not the one passed here.
        final SpeedTestServerAdapter adapter = new SpeedTestServerAdapter(activity, servers);
        adapter.setServers(servers);

        serverListView.setAdapter(adapter);
        // Single-choice mode lets only one row be checked at a time.
        serverListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View itemview,
                                    final int position, final long id) {
                Log.d(TAG, "ITEM SELECTED = " + position);
                // Tapping the third row gives position 2, which becomes both the local selection
                // and AppState.retryCount.
                selectedIndex = position;
                AppState.retryCount = selectedIndex;
                // Asks the list to redraw its rows after the selection changes.
                adapter.notifyDataSetChanged();
            }
        });
        return rootView;
    }

    /**
     * Built by initJoinPoints in the static block below; onResume and goBack pass them to
     * Factory.makeJP for AspectTracer.
     */
    private static JoinPoint.StaticPart onResumePointcut;
    private static JoinPoint.StaticPart onBackPressedPointcut;

    @Override
    public void onResume() {
        JoinPoint j = Factory.makeJP(onResumePointcut, this, this);
        AspectTracer.getInstance().logCall(j);

        super.onResume();
    }

    static {
        // Runs at class initialization, so both pointcuts are set before any instance is resumed.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("SelectServerFragment.java", SelectServerFragment.class);
        onResumePointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "com.telvetor.fragment.SelectServerFragment", "", "", "", "void"), 81);
        onBackPressedPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.SelectServerFragment", "", "", "", "void"), 122);
    }

    public void goBack() {
        JoinPoint j = Factory.makeJP(onBackPressedPointcut, this, this);
        AspectTracer.getInstance().logCall(j);
        // Unlike the toolbar back button, this path leaves selectedIndex and AppState.retryCount
        // unchanged.
        listener.navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
    }

    public void setupToolbar(){
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icon_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                // join point describing this handler for the tracing aspect
                private final Factory factory = new Factory("SelectServerFragment.java", getClass());
                private final JoinPoint.StaticPart onClickPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.telvetor.fragment.SelectServerFragment$2", "android.view.View", "v", "", "void"), 134);

                @Override
                public void onClick(View v) {
                    JoinPoint j = Factory.makeJP(onClickPointcut, this, this, v);
                    AspectTracer.getInstance().logCallWithArgs(j);
                    // Going back discards the choice and resets it to the first entry, index 0.
                    selectedIndex = 0;
                    AppState.retryCount = selectedIndex;
                    listener.navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                // join point describing this handler for the tracing aspect
                private final Factory factory = new Factory("SelectServerFragment.java", getClass());
                private final JoinPoint.StaticPart onMenuItemClickPointcut = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onMenuItemClick", "com.telvetor.fragment.SelectServerFragment$3", "android.view.MenuItem", "item", "", "boolean"), 143);

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    JoinPoint j = Factory.makeJP(onMenuItemClickPointcut, this, this, item);
                    AspectTracer.getInstance().logCallWithArgs(j);
                    // Done keeps the chosen index but clears AppState.isPolling before returning
                    // to the speed test screen.
                    AppState.isPolling = false;
                    listener.navigateTo(AppState.FragmentType.SPEEDTESTFRAGMENT);
                    // Returns false, so the click is reported as not consumed.
                    return false;
                }
            });
        }
    }

    /**
     * Requires a non-null activity whenever the list has entries, because it reads a string
     * resource from it.
     */
    public void setServers(ArrayList<ServerInfo> servers, Activity activity) {
        // A null or empty list is ignored, leaving every field unchanged.
        if (servers != null && servers.size() > 0) {
            this.servers = servers;
            ServerInfo s  = servers.get(0);
            // The first entry's city becomes the auto-select label; since this.servers is the
            // caller's own list, the caller sees the change too.
            s.city = activity.getResources().getString(R.string.speed_test_auto_select);
            servers.set(0, s);
            // Appends a name and a city label for each server to the existing lists, in list
            // order.
            for (int i = 0; i < this.servers.size(); i++) {
                serverNames.add(this.servers.get(i).name);
                serverLabels.add(this.servers.get(i).city);
            }
        }
    }
}
