/*
 * Defines the single firmware table in gateway.db at schema version 1 and creates it the first
 * time the database is opened. FirmwareProfileStore uses these column constants, and its cursor
 * indexes depend on their projection order. On any version upgrade the table is dropped and
 * recreated, which discards every stored profile.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GatewayDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "gateway.db";
    public static final String DB_TABLE = "firmware";

    /**
     * The column is named _id so that Android cursor adapters can use it as the row id.
     */
    public static final String COLUMN_GATEWAY_ID = "_id";
    public static final String COLUMN_MODEL = "model";
    public static final String COLUMN_FIRMWWARE_VERSION = "version";
    public static final String COLUMN_IP = "ip";
    public static final String COLUMN_SERIAL = "serial";
    public static final String COLUMN_PASSWORD = "password";

    public GatewayDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + DB_TABLE + " (" + COLUMN_GATEWAY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_MODEL
                + " CHAR, " + COLUMN_FIRMWWARE_VERSION
                + " CHAR, " + COLUMN_IP
                + " CHAR, " + COLUMN_SERIAL
                + " CHAR, " + COLUMN_PASSWORD + " CHAR);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing rows are not migrated.
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
        onCreate(db);
    }
}
