/*
 * Declares a callback invoked with the database when it is created.
 */
package app.media;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseCallback {
   void onCreate(SQLiteDatabase db);
}
