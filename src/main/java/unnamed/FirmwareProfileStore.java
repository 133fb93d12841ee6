/*
 * Reads and writes gateway profile rows (model, firmware version, IP, serial, password) in the
 * table defined by GatewayDbHelper, and mirrors them into an in-memory list. loadProfiles opens
 * the helper on first use, replaces the cursor, and refills that list. getPasswordForSerial and
 * savePassword both call loadProfiles first, so they work on the rows as they are at call time.
 * Writes take their values from the AppState.gatewayProfiles entry at index AppState.errorCode and
 * record the outcome in lastWriteOk.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvetor.android.jni.model.GatewayProfile;

import java.util.ArrayList;

public class FirmwareProfileStore {

    private static final String TAG = FirmwareProfileStore.class.getSimpleName();

    /**
     * Held across calls so queryProfiles can close the previous result before it opens a new one.
     */
    private Cursor cursor;

    /**
     * Set by insertProfile and updateRow and read back by savePassword as its return value.
     */
    private boolean lastWriteOk = false;

    private GatewayDbHelper dbHelper = null;
    /**
     * The same list instance is cleared and refilled on every load, so a list returned earlier
     * changes when loadProfiles runs again.
     */
    private ArrayList<GatewayProfile> profiles = new ArrayList<GatewayProfile>();

    private Activity activity;

    public FirmwareProfileStore(Activity activity) {
        this.activity = activity;
    }

    private void openDbHelper() {
        // The helper is created once and reused for every later query and write.
        if (dbHelper == null) {
            dbHelper = new GatewayDbHelper(activity);
        }
    }

    private void queryProfiles() {
        if (cursor != null) {
            // Stops the activity managing the old cursor before closing it, so the activity no
            // longer tracks a closed cursor.
            activity.stopManagingCursor(cursor);
            cursor.close();
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The order of this projection fixes the column indexes that loadProfiles reads: _id is 0,
        // model 1, version 2, ip 3, serial 4, password 5.
        cursor = db.query(GatewayDbHelper.DB_TABLE, new String[] {
                        GatewayDbHelper.COLUMN_GATEWAY_ID, GatewayDbHelper.COLUMN_MODEL,
                        GatewayDbHelper.COLUMN_FIRMWWARE_VERSION, GatewayDbHelper.COLUMN_IP, GatewayDbHelper.COLUMN_SERIAL,
                        GatewayDbHelper.COLUMN_PASSWORD }, null, null, null, null,
                null);

        activity.startManagingCursor(cursor);
    }

    public String getPasswordForSerial(String serial) {
        // If there are no rows, or no serial matches, this fixed default is returned.
        String str = "1234";
        boolean serialFound = false;
        loadProfiles();
        Log.d(TAG, "gate way profile array list on db size = " + profiles.size());
        if (profiles.size() != 0) {
            for (int i = 0; i < profiles.size(); i++) {
                // The match ignores case, and the first matching row wins.
                if (profiles.get(i).getSerial().equalsIgnoreCase(serial)) {
                    str = profiles.get(i).getPassword();
                    serialFound = true;
                    break;
                }
            }
            if (!serialFound) {
                str = "1234";
            }
        }

        return str;
    }

    public ArrayList<GatewayProfile> loadProfiles() {

        openDbHelper();
        queryProfiles();

        profiles.clear();
        while (cursor.moveToNext()) {

            GatewayProfile profile = new GatewayProfile();
            // Index 0 (_id) is not copied into the profile.
            profile.setModelName(cursor.getString(1));
            profile.setFirmwareVersion(cursor.getString(2));
            profile.setIP(cursor.getString(3));
            profile.setSerial(cursor.getString(4));
            profile.setPassword(cursor.getString(5));
            profiles.add(profile);

        }
        return profiles;
    }

    private void insertProfile() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Every value comes from the in-memory entry that savePassword has just updated.
        values.put(GatewayDbHelper.COLUMN_MODEL, AppState.gatewayProfiles.get(AppState.errorCode).getModelName());
        values.put(GatewayDbHelper.COLUMN_FIRMWWARE_VERSION, AppState.gatewayProfiles.get(AppState.errorCode).getFirmwareVersion());
        values.put(GatewayDbHelper.COLUMN_IP, AppState.gatewayProfiles.get(AppState.errorCode).getIP());
        values.put(GatewayDbHelper.COLUMN_SERIAL, AppState.gatewayProfiles.get(AppState.errorCode).getSerial());
        values.put(GatewayDbHelper.COLUMN_PASSWORD, AppState.gatewayProfiles.get(AppState.errorCode).getPassword());

        lastWriteOk = db.insert(GatewayDbHelper.DB_TABLE, null, values) != -1;
    }

    private void updateRow(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(GatewayDbHelper.COLUMN_MODEL, AppState.gatewayProfiles.get(AppState.errorCode).getModelName());
        values.put(GatewayDbHelper.COLUMN_FIRMWWARE_VERSION, AppState.gatewayProfiles.get(AppState.errorCode).getFirmwareVersion());
        values.put(GatewayDbHelper.COLUMN_IP, AppState.gatewayProfiles.get(AppState.errorCode).getIP());
        values.put(GatewayDbHelper.COLUMN_SERIAL, AppState.gatewayProfiles.get(AppState.errorCode).getSerial());
        values.put(GatewayDbHelper.COLUMN_PASSWORD, AppState.gatewayProfiles.get(AppState.errorCode).getPassword());

        // Success means at least one row matched the given _id.
        lastWriteOk = db.update(GatewayDbHelper.DB_TABLE, values, GatewayDbHelper.COLUMN_GATEWAY_ID + "="
                + id, null) > 0;
    }

    public boolean savePassword(String password) {
        boolean result = true;

        loadProfiles();
        // When AppState.gatewayProfiles is null or empty, the method returns false and writes
        // nothing.
        if (AppState.gatewayProfiles != null && AppState.gatewayProfiles.size() > 0) {
            // The in-memory password changes before the write, so it stays changed even if the
            // database write fails.
            AppState.gatewayProfiles.get(AppState.errorCode).setPassword(password);

        } else {
            return false;
        }
        if (profiles.size() == 0) {
            insertProfile();
        } else if (profiles.size() > 0) {
            boolean dbRowFound = false;
            int found = 0;
            // There is no break, so found ends at the last matching index: with stored serials A,
            // B, A and a target of "a", found is 2 and row 3 is updated.
            for (int i = 0; i < profiles.size(); i++) {
                if (profiles.get(i).getSerial().equalsIgnoreCase(AppState.gatewayProfiles.get(AppState.errorCode).getSerial())) {
                    dbRowFound = true;
                    found = i;
                }
            }
            if (dbRowFound) {
                // row ids are assumed to follow the list order, starting at 1
                updateRow(found + 1);
            } else {
                insertProfile();
            }
        }
        result = lastWriteOk;

        // Reloads so that profiles reflects the row that was just written.
        loadProfiles();

        return result;
    }

}
