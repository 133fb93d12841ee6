/*
 * Creates the unauthroized.db database with one table of MAC strings keyed by an autoincrement
 * _id. Any version upgrade drops the table and recreates it empty.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UnauthorizedDbHelper extends SQLiteOpenHelper {

    private static final String TAG = UnauthorizedDbHelper.class.getSimpleName();

    final String createSql = "CREATE TABLE unauthorized (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, mac CHAR);";

    final String dropSql = "DROP TABLE IF EXISTS unauthorized";

    public UnauthorizedDbHelper(Context context) {
        // The file name is spelled as shown, so any other code opening this file must use the same
        // spelling.
        super(context, "unauthroized.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(dropSql);
        onCreate(db);
    }
}
