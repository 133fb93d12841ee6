/*
 * Stand-in for the gl2jni native library behind JNIWiFiRadioLib: the channel and on/off status of
 * the session's gateway's 2.4 GHz and 5 GHz radios, from GatewayStandIn's Wi-Fi state.
 */
package com.telvetor.standin;

import static com.telvetor.standin.GatewayStandIn.read;

import com.telvetor.android.jni.corelibinterface.JNIWiFiRadioLib;
import com.telvetor.android.jni.model.WiFiRadioProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(JNIWiFiRadioLib.class)
public class ShadowJNIWiFiRadioLib {

    @Implementation
    protected ArrayList<Object> getWiFiRadioProfile() {
        return read(gw -> {
            WiFiRadioProfile radio = new WiFiRadioProfile();
            radio._24gChannel = gw.getJSONObject("wifi").getJSONObject("1").optInt("channel");
            radio._24gStatus = gw.getJSONObject("wifi").getJSONObject("1").optBoolean("enabled") ? 1 : 0;
            radio._5gChannel = gw.getJSONObject("wifi").getJSONObject("2").optInt("channel");
            radio._5gStatus = gw.getJSONObject("wifi").getJSONObject("2").optBoolean("enabled") ? 1 : 0;
            ArrayList<Object> list = new ArrayList<>();
            list.add(radio);
            return list;
        });
    }
}
