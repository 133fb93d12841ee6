/*
 * Stand-in for the gl2jni native library: hooks the stand-in's @Resetter into Robolectric, which
 * runs resetters only through a ShadowProvider. Registered in META-INF/services, this provider
 * calls GatewayStandIn.reset() after every test, so each test starts again from the data file.
 */
package com.telvetor.standin;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class StandInReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        GatewayStandIn.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
