package com.telvetor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telvetor.oneconnect.WelcomeActivity;
import com.telvetor.standin.net.InternetStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric as a device would: WelcomeActivity first, then the activity it
 * starts, with the stand-ins up. Used by the start (AppStart) and the job tests.
 */
public final class App {
    private App() {
    }

    /** Fresh process state and the stand-ins; the tablet path when tablet is true. */
    public static void prepare(boolean tablet) throws Exception {
        AppStatics.reset();
        InternetStandIn.start();
        if (tablet) {
            RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        }
    }

    /** Starts WelcomeActivity and lets its delay run; returns it. */
    public static Activity welcome() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(1600);
        return welcome;
    }

    /** Starts the activity that activity asked for, with its Intent. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Starts the app as a later start does (welcome tour already seen) and waits for the gateways
     * that discovery found; returns the main activity (PhoneMainActivity, or MainActivity on a
     * tablet).
     */
    public static Activity launch(boolean tablet) throws Exception {
        prepare(tablet);
        RuntimeEnvironment.getApplication().getSharedPreferences("device_setting", 0).edit()
                .putBoolean("welcome", false).commit();
        Activity main = follow(welcome());
        waitFor("the gateway list", 20000, () -> screen(main) instanceof unnamed.DeviceListFragment
                && unnamed.AppState.gatewayProfiles != null && !unnamed.AppState.gatewayProfiles.isEmpty()
                && !unnamed.AppState.isFirstRun);
        return main;
    }

    /**
     * Taps the gateway with this model in the gateway list and, when the app asks for the admin
     * password, types it and logs in; returns once the app has left the login screens.
     */
    public static void login(Activity main, String model, String password) {
        tapText(main, model);
        waitFor("the login to start", 20000, () -> !(screen(main) instanceof unnamed.DeviceListFragment));
        if (screen(main) instanceof unnamed.LoginFragment) {
            ((android.widget.EditText) main.findViewById(com.telvetor.oneconnect.R.id.login_password)).setText(password);
            tap(main.findViewById(com.telvetor.oneconnect.R.id.login_button_ripple));
        }
        waitFor("the login to finish", 20000, () -> !(screen(main) instanceof unnamed.LoginFragment)
                && !(screen(main) instanceof unnamed.DeviceListFragment));
    }

    /** The first view under root showing exactly this text, or null. */
    public static android.widget.TextView text(View root, String text) {
        if (root instanceof android.widget.TextView && root.isShown()
                && text.contentEquals(((android.widget.TextView) root).getText())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = text(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown view with this id under root, or null (a pager keeps hidden copies on its other pages). */
    public static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text (or the nearest clickable view holding it) in the activity's window. */
    public static void tapText(Activity activity, String text) {
        View view = text(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** The screen (fragment) the activity shows in its content place. */
    public static android.app.Fragment screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(com.telvetor.oneconnect.R.id.fragment_place);
    }

    /** Runs the main looper's clock forward by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets the app work, background tasks included, until the condition holds: the main looper's clock
     * runs in steps of 100 ms while real time passes for worker threads. Fails after timeoutMs of
     * looper time (and 20 s of real time).
     */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long started = realTime();
        for (long waited = 0; !condition.getAsBoolean(); waited += 100) {
            // A busy machine slows the worker threads, so at least 20 s of real time pass too.
            if (waited > timeoutMs && realTime() - started > 20000) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Checked right after the looper ran, so no worker's post (such as a screen's regular
            // query setting AppState.isFirstRun) waits unseen behind a true condition.
            idle(100);
        }
        idle(0);
    }

    /**
     * As waitFor, but the main looper's clock runs steadily at twice real time, and frames
     * come only as the clock reaches them (otherwise each frame that a running animation asks for
     * moves the clock on by itself). What the app times on its clock (the speed test's 11 s legs,
     * its once-a-second samples) then keeps its proportion to transfers that run in real time.
     */
    public static void waitSteadily(String what, long timeoutMs, BooleanSupplier condition) {
        long started = realTime(), clockStarted = android.os.SystemClock.uptimeMillis();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        try {
            while (!condition.getAsBoolean()) {
                if (2 * (realTime() - started) > timeoutMs) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                idle(Math.max(0, clockStarted + 2 * (realTime() - started) - android.os.SystemClock.uptimeMillis()));
            }
        } finally {
            org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        }
        idle(0);
    }

    /** Real time in ms (System.currentTimeMillis answers the looper's clock under Robolectric). */
    private static long realTime() {
        return java.time.Instant.now().toEpochMilli();
    }

    /**
     * Taps a view as a finger would: a down and an up event at its centre. A RippleView reports the
     * tap only when its ripple has been drawn to the end, so the view is then drawn frame by frame.
     */
    public static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        if (view instanceof com.andexert.library.RippleView) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
            for (int frame = 0; frame < 100; frame++) {
                view.draw(canvas);
                idle(10);
            }
        }
        idle(100);
    }

    /** Draws the activity's window into target/screens/name.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
