/*
 * Shows a first-run welcome pager, or forwards straight to the main screen, and picks a phone or
 * tablet layout from the screen's smallest width. onCreate starts the crash SDK, hides the system
 * bars and measures the display. It sets AppState.isConfigured (true for phone-sized screens) and
 * the matching orientation, builds the widgets and reads the welcome flag into
 * AppState.isSupported. It then posts a delayed message. When the message arrives, openMainScreen
 * either attaches the pager or starts PhoneMainActivity or MainActivity. The ripple button steps
 * through the three pages and, on the last one, launchMainScreen leaves the welcome flow.
 * Lifecycle and UI callbacks are passed to AspectTracer as join points built from static parts.
 */
package com.telvetor.oneconnect;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.viewpagerindicator.IconPageIndicator;

import java.lang.invoke.MethodHandles;
import java.util.Date;
import java.util.Locale;

import unnamed.AppState;
import unnamed.AspectTracer;
import crashkit.ClientConfig;
import crashkit.ClientOptions;
import crashkit.ClientSdk;
import unnamed.DeviceSettings;
import org.aspectj.runtime.reflect.Factory;
import unnamed.SpeedTestConfig;
import unnamed.WelcomePagerAdapter;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;

public class WelcomeActivity extends Activity {

    /**
     * Logging constants
     */
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * Widgets
     */
    private ViewPager viewPager;
    private WelcomePagerAdapter adapter;
    private IconPageIndicator pageIndicator;
    private RippleView startRipple;
    private TextView startButton;
    private TextView splashDescription;
    private SpannableString buttonText;

    /**
     * Set in onCreate and read again in onWindowFocusChanged; it is static, so it holds 0 until
     * the first onCreate, and the immersive re-apply is skipped until then.
     */
    private static int sdkVersion;
    private Date startTime = new Date();
    /**
     * Filled once by initJoinPoints in the static initializer, before any instance can call
     * onResume or onPause.
     */
    private static JoinPoint.StaticPart onResumeJoinPoint = null;
    private static JoinPoint.StaticPart onPauseJoinPoint = null;

    /**
     * Only what == 0 does anything; scheduleStart posts that message and onDestroy removes any
     * still pending.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                openMainScreen();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Runs once per delivered start message. Both orientation branches do the same work; they
     * differ only in the orientation requested and the activity started. When isSupported is
     * false, the welcome pages are skipped entirely.
     */
    private void openMainScreen() {
        Bundle extras = new Bundle();
        // Passes the phone/tablet decision to the next activity under the SCREEN_SIZE key.
        extras.putBoolean("SCREEN_SIZE", AppState.isConfigured);

        // change orientation for tablet and phone
        if (AppState.isConfigured) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // welcome support
            if (AppState.isSupported) {
                // The adapter is attached here rather than in onCreate, so the pager stays empty
                // during the splash delay and pages appear only when the welcome flow is wanted.
                splashDescription.setVisibility(View.GONE);
                viewPager.setAdapter(adapter);
                pageIndicator.setViewPager(viewPager);
                startRipple.setVisibility(View.VISIBLE);
            } else {
                splashDescription.setVisibility(View.GONE);
                // finish() removes this activity from the back stack, so Back from the main screen
                // does not return to the splash.
                startActivity(new Intent(this, PhoneMainActivity.class).putExtras(extras));
                finish();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            // welcome support
            if (AppState.isSupported) {
                splashDescription.setVisibility(View.GONE);
                viewPager.setAdapter(adapter);
                pageIndicator.setViewPager(viewPager);
                startRipple.setVisibility(View.VISIBLE);
            } else {
                splashDescription.setVisibility(View.GONE);
                startActivity(new Intent(this, MainActivity.class).putExtras(extras));
                finish();
            }
        }
    }

    private void scheduleStart() {
        // A fresh Message with what = 0 is the only code the handler acts on.
        Message startMessage = new Message();
        startMessage.what = 0;

        // Delays the decision by 1500 ms; if the activity is destroyed first, onDestroy removes
        // the message and openMainScreen never runs.
        handler.sendMessageDelayed(startMessage, 1500);
    }

    /**
     * Reached only from the ripple on the last page (index 2). It stores false through saveWelcome
     * and drops the keep-screen-on flag set in onCreate before it starts the main screen and
     * finishes.
     */
    protected void launchMainScreen() {
        Bundle extras = new Bundle();
        extras.putBoolean("SCREEN_SIZE", AppState.isConfigured);

        /* update welcome support */
        DeviceSettings.getInstance(this).saveWelcome(false);

        /* clear keep screen on */
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* change orientation for tablet and phone */
        if (AppState.isConfigured) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            startActivity(new Intent(this, PhoneMainActivity.class).putExtras(extras));
            finish();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            startActivity(new Intent(this, MainActivity.class).putExtras(extras));
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before anything else in onCreate, with the config's flag set
        // to false.
        ClientConfig config = new ClientConfig
                .Builder()
                .setFlag(false)
                .build();
        ClientOptions options = new ClientOptions
                .Builder()
                .setConfig(config)
                .build();
        ClientSdk.init(this, options);

        // Keeps the display awake during the splash and welcome pages; launchMainScreen clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Stores the device model in AppState.pendingAction and the default locale's display
        // language in AppState.serverAddress.
        AppState.pendingAction = Build.MODEL;
        AppState.serverAddress = Locale.getDefault().getDisplayLanguage();

        // On KitKat and newer, immersive mode also hides the navigation bar; older versions only
        // get a full-screen layout.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        /* initialize paths for speedtest config */
        SpeedTestConfig.initPaths(this);

        /* get display metrics and use it to get screen size, screen densitiy, and smallest width */
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // AppState.connectionType receives the density in dpi as density × 160. For example,
        // density 2.0 gives 320.
        float density = metrics.density;

        /* get screen densitiy dpi value */
        AppState.connectionType = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
        Log.d(TAG, "device density dpi = " + AppState.connectionType);

        /* get min width */
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float scaleWidth = widthPixels / density;
        float scaleHeight = heightPixels / density;
        // Smallest width in dp, with the fraction truncated by the int cast. For example,
        // 1080×1920 px at density 3.0 gives min(360, 640) = 360.
        AppState.statusCode = (int) (Math.min(scaleWidth, scaleHeight));
        Log.d(TAG, "smallest width = " + AppState.statusCode);

        // At 552 dp or more the device counts as a tablet (isConfigured false, landscape,
        // MainActivity). For example, 1600×2560 at density 2.0 gives 800 and takes this branch,
        // while 360 is below it and is treated as a phone.
        if (AppState.statusCode >= 552) {
            AppState.isConfigured = false;
        } else {
            AppState.isConfigured = true;
        }

        // change orientation for tablet and phone
        if (AppState.isConfigured) {
            // The orientation is requested before setContentView, so the layout is inflated for
            // the chosen orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setContentView(R.layout.activity_welcome);

        /* initialize widgets */
        viewPager = (ViewPager) findViewById(R.id.welcome_view_pager);
        pageIndicator = (IconPageIndicator) findViewById(R.id.welcome_view_pager_indicator);
        startRipple = (RippleView) findViewById(R.id.welcome_start_ripple);

        startButton = (TextView) findViewById(R.id.welcome_start);
        buttonText = new SpannableString(getResources().getString(R.string.button_text_next));
        // The underline span covers the whole label, from 0 to its length; the same pattern is
        // repeated wherever the label changes.
        buttonText.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
        startButton.setText(buttonText);

        splashDescription = (TextView) findViewById(R.id.welcome_splash_description);
        // The description and the start ripple both start hidden; openMainScreen or onPageSelected
        // make the ripple visible.
        splashDescription.setVisibility(View.GONE);

        startRipple.setVisibility(View.GONE);
        startRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            // Built once by this anonymous class's static initializer and reused for every
            // onComplete call.
            private static JoinPoint.StaticPart onCompleteJoinPoint = null;

            static {
                initJoinPoint();
            }

            // Each tap advances one page: 0 goes to 1, 1 goes to 2 with the label switched to the
            // start text, and 2 leaves through launchMainScreen. Other indices do nothing.
            @Override
            public void onComplete(RippleView rippleView) {
                /** AspectJ Advice */
                JoinPoint joinPoint = Factory.makeJP(onCompleteJoinPoint, this,
                        this, rippleView);
                AspectTracer.getInstance().logCallWithArgs(joinPoint);

                switch (viewPager.getCurrentItem()) {
                case 0:
                    viewPager.setCurrentItem(1);
                    break;
                case 1:
                    viewPager.setCurrentItem(2);

                    /* update text button text for last page */
                    buttonText = new SpannableString(getResources().getString(
                            R.string.button_text_start));
                    buttonText.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
                    startButton.setText(buttonText);
                    break;
                case 2:
                    launchMainScreen();
                    break;
                default:
                    break;
                }

            }

            /**
             * Advice factory
             */
            private static void initJoinPoint() {
                // Builds the static part that describes onComplete, looking up the enclosing
                // anonymous class as the owner.
                Factory joinPointFactory = new Factory(
                        "WelcomeActivity.java",
                        MethodHandles.lookup().lookupClass());
                onCompleteJoinPoint = joinPointFactory.makeSJP(
                        "method-execution", joinPointFactory.makeMethodSig("1",
                                "onComplete",
                                "com.telvetor.oneconnect.WelcomeActivity$2",
                                "com.andexert.library.RippleView", "rippleView",
                                "", "void"), 131);
            }

        });

        // Created now but attached to the pager only in openMainScreen, when the welcome flow is
        // shown.
        adapter = new WelcomePagerAdapter(this);

        // A limit of 3 keeps all three welcome pages in memory, so moving between them does not
        // rebuild page views.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private static JoinPoint.StaticPart onPageSelectedJoinPoint = null;

            static {
                initJoinPoint();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Runs for both swipes and the setCurrentItem calls from the ripple. It keeps the
            // label in step with the page: "next" on pages 0 and 1, "start" on page 2.
            @Override
            public void onPageSelected(int index) {
                /** AspectJ Advice */
                JoinPoint joinPoint = Factory.makeJP(onPageSelectedJoinPoint,
                        this, this, Conversions.intObject(index));
                AspectTracer.getInstance().logCallWithArgs(joinPoint);

                switch (index) {
                case 0:
                    /* update button text */
                    buttonText = new SpannableString(getResources().getString(
                            R.string.button_text_next));
                    buttonText.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
                    startButton.setText(buttonText);
                    startRipple.setVisibility(View.VISIBLE);
                    splashDescription.setVisibility(View.GONE);

                    break;
                case 1:
                    /* update button text */
                    buttonText = new SpannableString(getResources().getString(
                            R.string.button_text_next));
                    buttonText.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
                    startButton.setText(buttonText);
                    startRipple.setVisibility(View.VISIBLE);
                    splashDescription.setVisibility(View.GONE);

                    break;
                case 2:
                    /* update text button text for last page */
                    buttonText = new SpannableString(getResources().getString(
                            R.string.button_text_start));
                    buttonText.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
                    startButton.setText(buttonText);
                    startRipple.setVisibility(View.VISIBLE);
                    splashDescription.setVisibility(View.GONE);

                    break;
                default:
                    // Any index outside 0–2 hides the button, so a page without a mapped action
                    // cannot trigger one.
                    startRipple.setVisibility(View.GONE);
                    splashDescription.setVisibility(View.GONE);
                    break;
                }
            }

            /**
             * Advice factory
             */
            private static void initJoinPoint() {
                Factory joinPointFactory = new Factory(
                        "WelcomeActivity.java",
                        MethodHandles.lookup().lookupClass());
                onPageSelectedJoinPoint = joinPointFactory.makeSJP(
                        "method-execution", joinPointFactory.makeMethodSig("1",
                                "onPageSelected",
                                "com.telvetor.oneconnect.WelcomeActivity$3", "int",
                                "position", "", "void"), 159);
            }

        });

        /* load welcome support */
        DeviceSettings.getInstance(WelcomeActivity.this).loadWelcome();

        // Read after loadWelcome, so isSupported reflects the stored flag that openMainScreen
        // later branches on.
        AppState.isSupported = DeviceSettings.getInstance(WelcomeActivity.this).isWelcome();

        // Posted last, after isSupported and every widget are ready, because the delayed
        // openMainScreen depends on both.
        scheduleStart();
    }

    @Override
    protected void onPause() {
        /** AspectJ Advice */
        JoinPoint joinPoint = Factory.makeJP(onPauseJoinPoint, this, this);
        // Logs this lifecycle step through AspectTracer before the framework's onPause runs.
        AspectTracer.getInstance().logExit(joinPoint);

        super.onPause();

    }

    @Override
    protected void onResume() {
        /** AspectJ Advice */
        JoinPoint joinPoint = Factory.makeJP(onResumeJoinPoint, this, this);
        // Logs this lifecycle step through AspectTracer before the framework's onResume runs.
        AspectTracer.getInstance().logExit(joinPoint);

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops a still-pending start message, so openMainScreen cannot touch views or start an
        // activity after this activity is destroyed.
        handler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies full screen each time focus returns, using the sticky immersive flag; the
        // bars can reappear while focus is elsewhere.
        if (hasFocus && sdkVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Advice factory
     */
    static {
        // Fills onResumeJoinPoint and onPauseJoinPoint when the class loads.
        initJoinPoints();
    }

    private static void initJoinPoints() {
        // One factory serves both static parts, each describing a method of WelcomeActivity that
        // returns void and takes no arguments.
        Factory joinPointFactory = new Factory("WelcomeActivity.java",
                WelcomeActivity.class);
        onResumeJoinPoint = joinPointFactory.makeSJP("method-execution",
                joinPointFactory.makeMethodSig("4", "onResume",
                        "com.telvetor.oneconnect.WelcomeActivity", "", "", "", "void"), 207);
        onPauseJoinPoint = joinPointFactory.makeSJP("method-execution",
                joinPointFactory.makeMethodSig("4", "onPause",
                        "com.telvetor.oneconnect.WelcomeActivity", "", "", "", "void"), 212);
    }
}
