/*
 * Stand-in for the gl2jni native library behind JNIParentalControlLib: the session's gateway's
 * parental-control schedules from GatewayStandIn. New, modified and eliminated rules are queued
 * and take effect on JNILib.sendBuffer(); a new rule gets the next free ID.
 */
package com.telvetor.standin;

import static com.telvetor.standin.GatewayStandIn.queue;
import static com.telvetor.standin.GatewayStandIn.read;

import com.telvetor.android.jni.corelibinterface.JNIParentalControlLib;
import com.telvetor.android.jni.model.ParentalControlProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(JNIParentalControlLib.class)
public class ShadowJNIParentalControlLib {

    @Implementation
    protected ArrayList<Object> getParentalControlProfile() {
        return read(gw -> ShadowJNIGatewayLib.listOf(ParentalControlProfile.class, gw.optJSONArray("parental")));
    }

    @Implementation
    protected void addNewParentalControlRuleToBuffer(ArrayList<ParentalControlProfile> list) {
        List<JSONObject> rules = GatewayStandIn.toJson(list);
        queue(gw -> {
            JSONArray stored = gw.getJSONArray("parental");
            for (JSONObject rule : rules) {
                int id = 0;
                for (int i = 0; i < stored.length(); i++) {
                    id = Math.max(id, Integer.parseInt(stored.getJSONObject(i).optString("ID", "0")));
                }
                rule.put("ID", String.valueOf(id + 1));
                stored.put(rule);
            }
        });
    }

    @Implementation
    protected void addModifyParentalControlRuleToBuffer(ArrayList<ParentalControlProfile> list) {
        List<JSONObject> rules = GatewayStandIn.toJson(list);
        queue(gw -> {
            JSONArray stored = gw.getJSONArray("parental");
            for (JSONObject rule : rules) {
                int i = indexOf(stored, rule.optString("ID"));
                if (i >= 0) stored.put(i, rule);
            }
        });
    }

    @Implementation
    protected void addEliminateParentalControlRuleToBuffer(ArrayList<ParentalControlProfile> list) {
        List<JSONObject> rules = GatewayStandIn.toJson(list);
        queue(gw -> {
            JSONArray stored = gw.getJSONArray("parental");
            for (JSONObject rule : rules) {
                int i = indexOf(stored, rule.optString("ID"));
                if (i >= 0) stored.remove(i);
            }
        });
    }

    private static int indexOf(JSONArray stored, String id) {
        for (int i = 0; i < stored.length(); i++) {
            if (stored.optJSONObject(i).optString("ID").equals(id)) return i;
        }
        return -1;
    }
}
