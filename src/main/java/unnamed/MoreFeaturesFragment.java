/*
 * Shows a "more features" screen whose two image views each open the same web address in whatever
 * app handles a view intent for it. onAttach takes the toolbar from the host activity's static
 * getters, plus the drawer when AppState.isConfigured is true, and keeps the activity as a
 * DeviceProfileListener. onCreateView then inflates the layout, calls setupToolbar and wires the
 * two click listeners. Back handling routes to the home network screen through that listener.
 * onResume, onBackPressed and each click first hand AspectTracer a join point built from a static
 * descriptor, so those descriptors must exist before any of these calls.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class MoreFeaturesFragment extends Fragment {

    static {
        // The join point fields below have no initializers, so the values assigned here during
        // class initialization are not overwritten when those declarations are reached.
        initJoinPoints();
    }

    private static JoinPoint.StaticPart onResumeJoinPoint;
    private static JoinPoint.StaticPart onBackPressedJoinPoint;
    private static JoinPoint.StaticPart navigationClickJoinPoint;
    private static JoinPoint.StaticPart linkButtonClickJoinPoint;
    private static JoinPoint.StaticPart linkImageClickJoinPoint;

    // Static join point descriptors passed to the tracing aspect.
    private static void initJoinPoints() {
        // One Factory, keyed by this file name and class, creates every descriptor. Each
        // descriptor records the method kind, the signature and the declaring type as written,
        // with anonymous listeners identified by a $n suffix.
        Factory jpFactory = new Factory("MoreFeaturesFragment.java",
                MoreFeaturesFragment.class);
        onResumeJoinPoint = jpFactory.makeSJP("method-execution",
                jpFactory.makeMethodSig("1", "onResume", "com.telvetor.fragment.MoreFeaturesFragment",
                        "", "", "", "void"), 68);
        onBackPressedJoinPoint = jpFactory.makeSJP("method-execution",
                jpFactory.makeMethodSig("1", "onBackPressed", "com.telvetor.fragment.MoreFeaturesFragment",
                        "", "", "", "void"), 99);
        navigationClickJoinPoint = jpFactory.makeSJP("method-execution",
                jpFactory.makeMethodSig("1", "onClick", "com.telvetor.fragment.MoreFeaturesFragment$3",
                        "android.view.View", "v", "", "void"), 112);
        linkButtonClickJoinPoint = jpFactory.makeSJP("method-execution",
                jpFactory.makeMethodSig("1", "onClick", "com.telvetor.fragment.MoreFeaturesFragment$1",
                        "android.view.View", "v", "", "void"), 79);
        linkImageClickJoinPoint = jpFactory.makeSJP("method-execution",
                jpFactory.makeMethodSig("1", "onClick", "com.telvetor.fragment.MoreFeaturesFragment$2",
                        "android.view.View", "v", "", "void"), 89);
    }

    private DeviceProfileListener listener;

    private MenuItem navMenuItem;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;

    private String url = "https://mycloud.example";

    private ImageView linkButton;
    private ImageView linkImage;

    @Override
    public void onResume() {
        JoinPoint jp = Factory.makeJP(onResumeJoinPoint, this, this);
        AspectTracer.getInstance().logCall(jp);
        super.onResume();
    }

    public void onBackPressed() {
        JoinPoint jp = Factory.makeJP(onBackPressedJoinPoint, this, this);
        AspectTracer.getInstance().logCall(jp);
        listener.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
    }

    /**
     * Called from onCreateView, after onAttach has set the toolbar; with no toolbar it does
     * nothing. When configured, tapping the navigation icon opens the drawer from the start edge.
     * Otherwise a transparent icon is set and no new click listener is installed.
     */
    public void setupToolbar() {
        if (toolbar != null) {
            if (AppState.isConfigured == true) {
                toolbar.setNavigationIcon(R.drawable.icon_navdrawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inside the anonymous listener, this is the listener object rather than
                        // the fragment, which matches the descriptor that names the inner class.
                        JoinPoint jp = Factory.makeJP(navigationClickJoinPoint, this, this, v);
                        AspectTracer.getInstance().logCallWithArgs(jp);
                        drawerLayout.openDrawer(Gravity.START);
                    }
                });
            } else {
                toolbar.setNavigationIcon(R.drawable.transparent);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // drawerLayout is assigned only in this branch, the same condition under which
        // setupToolbar installs the listener that opens it.
        if (AppState.isConfigured == true) {
            toolbar = PhoneMainActivity.getToolbar();
            drawerLayout = PhoneMainActivity.getDrawerLayout();
        } else {
            toolbar = MainActivity.getToolbar();
        }

        // Throws ClassCastException if the host activity does not implement DeviceProfileListener.
        listener = (DeviceProfileListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transparent, menu);
        // The first inflated item is kept and disabled so it cannot be selected.
        navMenuItem = menu.getItem(0);

        navMenuItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more_features, container, false);
        setupToolbar();

        linkButton = (ImageView) rootView.findViewById(R.id.more_feature_link_button);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinPoint jp = Factory.makeJP(linkButtonClickJoinPoint, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(jp);

                // Both listeners parse the url field at click time, so changing that field changes
                // what either image opens. startActivity throws ActivityNotFoundException when no
                // app can handle the view intent.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        linkImage = (ImageView) rootView.findViewById(R.id.more_feature_link_image);
        linkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JoinPoint jp = Factory.makeJP(linkImageClickJoinPoint, this, this, v);
                AspectTracer.getInstance().logCallWithArgs(jp);

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        });

        return rootView;
    }
}
