/*
 * Stand-in for the device's traffic counters: TrafficStats answers the bytes the device moved over
 * the simulated link to the speed-test servers (com.telvetor.standin.net.Link).
 */
package com.telvetor.standin;

import android.net.TrafficStats;

import com.telvetor.standin.net.Link;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrafficStats.class)
public class ShadowTrafficStats {

    @Implementation
    protected static long getTotalRxBytes() {
        return Link.deviceReceived();
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return Link.deviceSent();
    }
}
