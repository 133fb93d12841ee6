/*
 * Stand-in for the gl2jni native library: the state of one simulated home network (the gateways
 * discovery finds and, per gateway, its settings, devices and running jobs), loaded from a JSON
 * data file, plus the small API tests use to pick the gateways present, raise native events and
 * read the state back. The Shadow* classes answer the native methods from this state.
 */
package com.telvetor.standin;

import android.os.SystemClock;

import com.telvetor.android.jni.listener.JNIEventHandler;
import com.telvetor.android.jni.model.EndDeviceProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class GatewayStandIn {

    public static final String DEFAULT_DATA = "standin/gateway-network.json";

    /** A read or an immediate change of the session's gateway (its JSON state). */
    interface Op<T> { T apply(JSONObject gw) throws Exception; }

    /** A change to a gateway's JSON state. */
    interface Change { void apply(JSONObject gw) throws Exception; }

    private static JSONObject network;                        // null: load DEFAULT_DATA on first use
    private static final List<JSONObject> found = new ArrayList<>();
    private static JSONObject session;                        // gateway of the last login
    private static final List<Runnable> buffer = new ArrayList<>();
    static int generation;                                    // bumped by every load and reset

    private GatewayStandIn() {
    }

    // ---- test API ----

    /** Loads a data file from the test class path; discovery then finds its "discovery" list. */
    public static synchronized void load(String resource) {
        try (InputStream in = GatewayStandIn.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalArgumentException("no data file " + resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            network = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            generation++;
            buffer.clear();
            session = null;
            long now = clock();
            JSONArray all = network.getJSONArray("gateways");
            for (int i = 0; i < all.length(); i++) {
                JSONObject gw = all.getJSONObject(i);
                JSONObject info = gw.getJSONObject("deviceInfo");
                gw.put("bootAt", now - info.optLong("UpTime") * 1000);
                gw.put("timeBase", dateFormat().parse(info.getString("SystemTime")).getTime() - now);
                JSONObject guest = gw.optJSONObject("guest");
                if (guest != null && guest.optInt("timerMinutes") > 0) {
                    guest.put("timerEnd", now + guest.optInt("timerMinutes") * 60_000L);
                }
            }
            JSONArray names = network.getJSONArray("discovery");
            String[] keys = new String[names.length()];
            for (int i = 0; i < keys.length; i++) keys[i] = names.getString(i);
            present(keys);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + resource, e);
        }
    }

    /**
     * Back to the default data file (Robolectric calls this after every test, see StandInReset).
     * It also drops the app's JNIEventHandler singleton, whose listeners (activities) are never
     * removed, so the events of one test reach no activity of an earlier one.
     */
    @Resetter
    public static synchronized void reset() {
        network = null;
        found.clear();
        buffer.clear();
        session = null;
        generation++;
        try {
            Field handler = JNIEventHandler.class.getDeclaredField("inst");
            handler.setAccessible(true);
            handler.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Chooses which gateways discovery finds, each named by serial or model name. They are found
     * in the data file's order, so an excluded family placed last there stays last.
     */
    public static synchronized void present(String... serialsOrModels) {
        JSONArray all = network().optJSONArray("gateways");
        List<String> wanted = new ArrayList<>(Arrays.asList(serialsOrModels));
        found.clear();
        for (int i = 0; i < all.length(); i++) {
            JSONObject gw = all.optJSONObject(i);
            JSONObject p = gw.optJSONObject("profile");
            if (wanted.remove(p.optString("Serial")) | wanted.remove(p.optString("ModelName"))) {
                found.add(gw);
            }
        }
        if (!wanted.isEmpty()) throw new IllegalArgumentException("no gateway " + wanted);
        session = null;
    }

    /** Sends a native event code to the app, as gl2jni does after registerErrorCodeBackFunction. */
    public static void raise(int code) {
        JNIEventHandler.getJNIEventHandler().eventFromJNI(code);
    }

    /** Live state of the session's gateway (the last one logged in to, else the first found). */
    public static synchronized JSONObject state() {
        return gw();
    }

    /** Live state of any gateway of the data file, by serial or model name. */
    public static synchronized JSONObject gateway(String serialOrModel) {
        JSONArray all = network().optJSONArray("gateways");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i).optJSONObject("profile");
            if (serialOrModel.equals(p.optString("Serial")) || serialOrModel.equals(p.optString("ModelName"))) {
                return all.optJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no gateway " + serialOrModel);
    }

    /** The committed admin password of the session's gateway. */
    public static synchronized String adminPassword() {
        return gw().optString("password");
    }

    /** A device of the session's gateway as the app reads it, or null. */
    public static synchronized EndDeviceProfile device(String mac) {
        JSONObject d = byKey(gw().optJSONArray("devices"), "MAC", mac);
        return d == null ? null : fill(EndDeviceProfile.class, d);
    }

    // ---- used by the shadows ----

    static synchronized <T> T read(Op<T> op) {
        try {
            return op.apply(gw());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void now(Change change) {
        read(gw -> {
            change.apply(gw);
            return null;
        });
    }

    /** Queues a change of the session's gateway until JNILib.sendBuffer(). */
    static synchronized void queue(Change change) {
        JSONObject gw = gw();
        buffer.add(() -> {
            try {
                change.apply(gw);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static synchronized void commit() {
        List<Runnable> changes = new ArrayList<>(buffer);
        buffer.clear();
        for (Runnable change : changes) change.run();
    }

    static synchronized void dropBuffer() {
        buffer.clear();
    }

    static synchronized List<JSONObject> found() {
        network();
        return new ArrayList<>(found);
    }

    /** UID is the index into the discovered list; the password is the gateway's admin password. */
    static synchronized boolean login(int uid, String password) {
        network();
        if (uid < 0 || uid >= found.size()) return false;
        JSONObject gw = found.get(uid);
        if (!gw.optString("password").equals(password)) return false;
        session = gw;
        buffer.clear();
        return true;
    }

    /** Robolectric's clock, so uptime and timers follow the test's idle time, not the wall clock. */
    static long clock() {
        return SystemClock.elapsedRealtime();
    }

    static void reboot(JSONObject gw) throws Exception {
        gw.put("bootAt", clock());
        gw.put("reboots", gw.optInt("reboots") + 1);
    }

    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String systemTime(JSONObject gw) {
        return dateFormat().format(new Date(gw.optLong("timeBase") + clock()));
    }

    static int upTime(JSONObject gw) {
        return (int) Math.max(0, (clock() - gw.optLong("bootAt")) / 1000);
    }

    static JSONObject byKey(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i).optString(key).equalsIgnoreCase(value)) return array.optJSONObject(i);
        }
        return null;
    }

    /** Builds a model the way JNI does: every declared field set by name from the JSON object. */
    static <T> T fill(Class<T> type, JSONObject json) {
        try {
            T model = type.getDeclaredConstructor().newInstance();
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                String name = f.getName();
                if (f.getType() == String.class) f.set(model, json.optString(name, ""));
                else if (f.getType() == int.class) f.setInt(model, json.optInt(name));
                else if (f.getType() == long.class) f.setLong(model, json.optLong(name));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a model the way JNI does: every declared field by name into a JSON object. */
    static JSONObject toJson(Object model) {
        try {
            JSONObject json = new JSONObject();
            for (Field f : model.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                json.put(f.getName(), f.get(model) == null ? "" : f.get(model));
            }
            return json;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static List<JSONObject> toJson(List<?> models) {
        List<JSONObject> list = new ArrayList<>();
        if (models != null) for (Object model : models) list.add(toJson(model));
        return list;
    }

    private static JSONObject network() {
        if (network == null) load(DEFAULT_DATA);
        return network;
    }

    private static JSONObject gw() {
        network();
        if (session != null) return session;
        return found.isEmpty() ? network.optJSONArray("gateways").optJSONObject(0) : found.get(0);
    }
}
