package com.telvetor.host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The app keeps its state in static fields, and Robolectric keeps static state between tests of one
 * JVM. This puts the static fields of the app's stateful classes back to the values they had when
 * each class was first loaded, so every test starts the app as a fresh process would.
 */
public final class AppStatics {
    private static final String[] CLASSES = {
            "unnamed.AppState", "unnamed.DeviceSettings", "unnamed.SpeedTestUtil", "unnamed.SpeedTestConfig",
            "unnamed.SpeedTestController", "unnamed.SpeedTestFragment", "unnamed.PowerLineApSpeedTestFragment",
            "unnamed.DiagnosticFragment", "unnamed.MyHomeNetworkFragment", "unnamed.DeviceNetworkFragment",
            "unnamed.MachineSettingFragment", "unnamed.MachineSettingDialogFragment", "unnamed.ScheduleCreatingFragment",
            "unnamed.ScheduleCreatingDialogFragment", "unnamed.ScheduleEditingFragment", "unnamed.ScheduleEditingDialogFragment",
            "com.telvetor.oneconnect.PhoneMainActivity", "com.telvetor.oneconnect.MainActivity",
            "com.telvetor.oneconnect.WelcomeActivity"};
    private static final Map<Field, Object> initial = new HashMap<>();

    private AppStatics() {
    }

    public static synchronized void reset() throws Exception {
        if (initial.isEmpty()) {
            for (String name : CLASSES) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                        field.setAccessible(true);
                        initial.put(field, copy(field.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            entry.getKey().set(null, copy(entry.getValue()));
        }
    }

    private static Object copy(Object value) {
        if (value instanceof StringBuilder) {
            return new StringBuilder((StringBuilder) value);
        }
        return value instanceof java.util.ArrayList ? new java.util.ArrayList<>((java.util.ArrayList<?>) value) : value;
    }
}
