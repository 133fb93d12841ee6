/*
 * Reads and stages parental control rules through the native parental control library instance
 * from getInstance(). Reading copies the library's untyped list into typed ParentalControlProfile
 * entries. Add, eliminate and modify each hand a whole profile list to the matching buffer call,
 * and modify first logs the first profile's schedule fields.
 */
package unnamed;

import android.util.Log;

import com.telvetor.android.jni.corelibinterface.JNIParentalControlLib;
import com.telvetor.android.jni.model.ParentalControlProfile;

import java.util.ArrayList;

public class ParentalControlManager {

    public static final String TAG = ParentalControlManager.class.getSimpleName();

    /**
     * Returns an empty list, never null, when the library gives null; each entry is cast, so an
     * entry of another type throws ClassCastException.
     */
    public ArrayList<ParentalControlProfile> getParentalControlProfiles() {

        ArrayList parentalControlProfileArrayList = JNIParentalControlLib.getInstance().getParentalControlProfile();

        ArrayList<ParentalControlProfile> parentalControlProfiles = new ArrayList<>();

        if (parentalControlProfileArrayList != null) {

            for (int index = 0; index < parentalControlProfileArrayList.size(); index++) {

                parentalControlProfiles.add((ParentalControlProfile) parentalControlProfileArrayList.get(index));
            }
        }

        return parentalControlProfiles;
    }

    public void addNewParentalControlRule(ArrayList<ParentalControlProfile> parentalControlProfileArrayList) {

        // The list is passed unchanged, with no null or empty check here.
        JNIParentalControlLib.getInstance().addNewParentalControlRuleToBuffer(parentalControlProfileArrayList);
    }

    public void addEliminateParentalControlRule(ArrayList<ParentalControlProfile> parentalControlProfileArrayList) {

        JNIParentalControlLib.getInstance().addEliminateParentalControlRuleToBuffer(parentalControlProfileArrayList);
    }

    public void addModifyParentalControlRule(ArrayList<ParentalControlProfile> parentalControlProfileArrayList) {

        // These debug lines read element 0, so an empty list throws IndexOutOfBoundsException
        // before the rule reaches the library; only the first profile is logged, even when the
        // list holds more.
        Log.d(TAG, "pcp id = " + parentalControlProfileArrayList.get(0).getID());
        Log.d(TAG, "pcp name = " + parentalControlProfileArrayList.get(0).getProfileName());
        Log.d(TAG, "pcp status = " + parentalControlProfileArrayList.get(0).getStatus());
        Log.d(TAG, "pcp s h = " + parentalControlProfileArrayList.get(0).getSchedulingTimeStartHour());
        Log.d(TAG, "pcp s m = " + parentalControlProfileArrayList.get(0).getSchedulingTimeStartMin());
        Log.d(TAG, "pcp e h = " + parentalControlProfileArrayList.get(0).getSchedulingTimeStopHour());
        Log.d(TAG, "pcp e m = " + parentalControlProfileArrayList.get(0).getSchedulingTimeStopMin());
        Log.d(TAG, "pcp day = " + parentalControlProfileArrayList.get(0).getSchedulingDays());

        JNIParentalControlLib.getInstance().addModifyParentalControlRuleToBuffer(parentalControlProfileArrayList);
    }

}
