/*
 * Adds two rendering tables to the recognition database: MarkerScene caches scene JSON per marker,
 * and MediaElements holds media file metadata. Both methods run the parent's schema step first,
 * then their own.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bradavan.ar.recognition.data.SQLiteRecognitionStorageOpenHelper;

public class SQLiteRenderingStorageOpenHelper extends SQLiteRecognitionStorageOpenHelper {

    public SQLiteRenderingStorageOpenHelper(Context context, String name, int version)   {
        super(context, name, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS MarkerScene (markerId, patternCode, sceneId, sceneJSON, updateDate, downloadDate, lastAccessDate, cacheEnabled, language)");
        // Columns have no declared type, so SQLite accepts any value in them.
        db.execSQL("CREATE TABLE IF NOT EXISTS MediaElements (id PRIMARY KEY, fileHash, fileUrl, updateDate, downloadDate, lastAccessDate)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // These checks are cumulative, not exclusive: an upgrade from version 3 adds all three
        // columns, and one from version 4 adds only language.
        if(oldVersion < 4) {
            db.execSQL("ALTER TABLE MarkerScene ADD COLUMN patternCode");
            db.execSQL("ALTER TABLE MarkerScene ADD COLUMN cacheEnabled");
        }
        if(oldVersion < 5) {
            db.execSQL("ALTER TABLE MarkerScene ADD COLUMN language");
        }
    }

}
