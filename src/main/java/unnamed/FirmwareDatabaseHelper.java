/*
 * Creates and versions a SQLite file, firmware.db, that holds one firmware table with model,
 * version and date text columns, keyed by an autoincrementing _id.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper for the firmware database
 */
public class FirmwareDatabaseHelper extends SQLiteOpenHelper
{
  public FirmwareDatabaseHelper(Context context)
  {
    super(context, "firmware.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    String crateStatement = "CREATE TABLE firmware (_id INTEGER PRIMARY KEY AUTOINCREMENT, model CHAR, version CHAR, date CHAR);";
    
    db.execSQL(crateStatement);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // An upgrade discards every stored row, because the table is dropped and then rebuilt empty.
    db.execSQL("DROP TABLE IF EXISTS firmware");
    onCreate(db);
  }
}
