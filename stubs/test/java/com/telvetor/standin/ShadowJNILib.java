/*
 * Stand-in for the gl2jni native library behind JNILib: sendBuffer() commits the queued writes of
 * all wrappers to GatewayStandIn's state; closeSocket() drops what was not sent.
 */
package com.telvetor.standin;

import com.telvetor.android.jni.corelibinterface.JNILib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNILib.class)
public class ShadowJNILib {

    @Implementation
    protected void sendBuffer() {
        GatewayStandIn.commit();
    }

    @Implementation
    protected void closeSocket() {
        GatewayStandIn.dropBuffer();
    }
}
