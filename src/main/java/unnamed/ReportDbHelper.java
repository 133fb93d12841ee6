/*
 * Opens reports.db at schema version 3 and creates a reports table holding an autoincrement _id
 * and fifteen text columns of speed-test figures, from date and time through featurelist.
 * SQLiteOpenHelper calls onUpgrade only when the stored version is lower than 3. onUpgrade then
 * drops and recreates the table, so all saved reports are lost. The temporary-table statements are
 * held as fields, and onUpgrade does not execute them.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReportDbHelper extends SQLiteOpenHelper {

    private static final String TAG = ReportDbHelper.class.getSimpleName();

    final String createTableSql =
            "CREATE TABLE reports (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, date CHAR, " +
                    "time CHAR, c2idownload CHAR, c2iupload CHAR, c2gdownload CHAR, " +
                    "c2gupload CHAR, g2idownload CHAR, g2iupload CHAR, phase CHAR, " +
                    "bandwidthdl CHAR, bandwidthul CHAR, server CHAR, dlresult CHAR, " +
                    "ulresult CHAR, featurelist CHAR);";

    /**
     * Uses the same column layout as reports, so INSERT ... SELECT can copy rows across by
     * position.
     */
    final String createTempTableSql =
            "CREATE TEMPORARY TABLE tempreports (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, date CHAR, " +
                    "time CHAR, c2idownload CHAR, c2iupload CHAR, c2gdownload CHAR, " +
                    "c2gupload CHAR, g2idownload CHAR, g2iupload CHAR, phase CHAR, " +
                    "bandwidthdl CHAR, bandwidthul CHAR, server CHAR, dlresult CHAR, " +
                    "ulresult CHAR, featurelist CHAR);";

    /**
     * The select list follows the table's column order, because INSERT without a column list
     * matches values by position.
     */
    final String copyToTempSql =
            "INSERT INTO tempreports " +
                    "SELECT _id, date, time, c2idownload, c2iupload, c2gdownload, " +
                    "c2gupload, g2idownload, g2iupload, phase, bandwidthdl, " +
                    "bandwidthul, server, dlresult, ulresult, featurelist FROM reports";

    final String copyBackSql =
            "INSERT INTO reports " +
                    "SELECT _id, date, time, c2idownload, c2iupload, c2gdownload, " +
                    "c2gupload, g2idownload, g2iupload, phase, bandwidthdl, " +
                    "bandwidthul, server, dlresult, ulresult, featurelist FROM reports";

    final String dropReportsSql = "DROP TABLE IF EXISTS reports";
    final String dropTempSql = "DROP TABLE IF EXISTS tempreports";

    public ReportDbHelper(Context context) {
        super(context, "reports.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before onCreate is required, since CREATE TABLE without IF NOT EXISTS fails if
        // the table is still there.
        db.execSQL(dropReportsSql);
        onCreate(db);
    }
}
