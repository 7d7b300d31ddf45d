/*
 * Creates, upgrades and seeds the local SQLite store for markers, marker databases and recognition
 * models. The static side shares one context, database name and resolved path, all set by
 * loadPrecompiledDatabase, so that call must come first: createDataBaseFromAssets,
 * forceCopyDataBaseFromAssets and getDatabasePath read those fields. The bundled asset database is
 * copied into place only when no file exists at the path yet. The instance side is a plain
 * SQLiteOpenHelper: onCreate builds the current schema, and onUpgrade moves older schemas forward
 * step by step.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bradavan.commons.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A SQLite-based local data storage manager
 */
public class SQLiteRecognitionStorageOpenHelper extends SQLiteOpenHelper {
    /**
     * Set before the copy is tried, so later calls in the same process do nothing, even when that
     * first copy failed.
     */
    private static boolean _dbChecked = false;
    private static String _databaseName;
    /**
     * Filled by getDatabasePath on its first call; later calls return it whatever name they pass.
     */
    private static String _databasePath;
    /**
     * Kept static so the static copy methods can reach the assets and the database directory.
     */
    private static Context _context;

    /**
     * Copy errors are only logged here, so the caller gets no sign that seeding failed.
     */
    public static void loadPrecompiledDatabase(Context context, String databaseName, int version) {
        if (!_dbChecked) {
            _dbChecked = true;
            _context = context;
            _databaseName = databaseName;
            try {
                SQLiteRecognitionStorageOpenHelper.createDataBaseFromAssets();
            } catch (Exception iox) {
                Log.e("SQLiteStorageOpenHelper", "loadPrecompiledDatabase error:" + iox.getMessage());
            }
        }

    }

    public SQLiteRecognitionStorageOpenHelper(Context context, String dataBaseName, int version) {
        super(context, dataBaseName, null, version);
    }

    ///The database schema definition is here, it is important to document editing in order to support every version
    public void onCreate(SQLiteDatabase db) {

        // Column types are left out, so SQLite keeps each value with the type it is given. A new
        // database gets every column here and never runs onUpgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS Markers (markerId PRIMARY KEY, markerDatabaseId, customData, publishedFrom, publishedTo, cacheEnabled, updateDate, downloadDate, lastAccessDate, arLogoEnabled, isGeolocalized)");
        db.execSQL("CREATE TABLE IF NOT EXISTS MarkersDatabases (id PRIMARY KEY, code, customData, cloud, updateDate, downloadDate, lastAccessDate)");
        db.execSQL("CREATE TABLE IF NOT EXISTS RecognitionModels (id PRIMARY KEY, code, localHash, serverHash, updateDate, downloadDate, url, quantized, height, width, channel, batch, listClass)");

    }

    /**
     * Each block tests oldVersion on its own, so the steps add up. An upgrade from 4 runs the <5,
     * <6 and <7 blocks in that order, and an upgrade from 1 runs all of them. Only version 1 gets
     * the publishing columns.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE Markers ADD COLUMN publishedFrom");
            db.execSQL("ALTER TABLE Markers ADD COLUMN publishedTo");
            db.execSQL("ALTER TABLE Markers ADD COLUMN cacheEnabled INTEGER");
            //in this version we don't have the published from and to, so we need to set some defaults.
            //The obsolescence date will ensure a sync happens for those markers that are published on the cloud database
            //It can be a little annoying but it is a special case
            Date now = new Date();
            // Both dates are set to the same instant, so any later check finds now past
            // publishedTo. Marker.isPublished is then false for cloud markers, and cacheEnabled=0
            // makes isObsolete true as well.
            db.execSQL("UPDATE Markers SET publishedFrom='" + Convert.DateToJSONString(now) + "', publishedTo='" + Convert.DateToJSONString(now) + "', cacheEnabled=0");
        }
        if(oldVersion < 3)
        {
            db.execSQL("ALTER TABLE Markers ADD COLUMN arLogoEnabled INTEGER");
        }
        if(oldVersion < 5){
            // Created without the shape columns. The <6 block below adds them, so a database older
            // than 5 ends with the same columns as onCreate.
            db.execSQL("CREATE TABLE IF NOT EXISTS RecognitionModels (id PRIMARY KEY, code, localHash, serverHash, updateDate, downloadDate, url, quantized)");
        }
        if(oldVersion < 6){
            // Each ALTER has its own try, so one that fails, for example because the column
            // already exists, is skipped and the rest still run.
            try {
                db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN height");
            }catch (Exception ex){
            }
            try {
                db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN width");
            }catch (Exception ex){
            }
            try {
                db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN channel");
            }catch (Exception ex){
            }
            try {
                db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN batch");
            }catch (Exception ex){
            }
            try {
                db.execSQL("ALTER TABLE RecognitionModels ADD COLUMN listClass");
            }catch (Exception ex){
            }
        }
        if(oldVersion < 7){

            try {
                db.execSQL("ALTER TABLE Markers ADD COLUMN isGeolocalized");
            }catch (Exception ex){
            }
        }

    }

    /**
     * Returns true only when no file existed and the asset copy finished. An existing file and a
     * failed copy both return false.
     */
    public static boolean createDataBaseFromAssets() throws IOException {
        if (!checkDataBase()) {
            try {
                return copyDataBaseFromAssets();
            } catch (IOException iox) {
                Log.e("SQLiteStorageOpenHelper", "createDataBaseFromAssets error:" + iox.getMessage());
                return false;
            }
        }

        return false;

    }

    /**
     * Only tests that a file exists at the resolved path; it does not open the file or check its
     * schema.
     */
    private static boolean checkDataBase() {
        boolean checkDB = false;
        try {
            File dbfile = new File(getDatabasePath(_databaseName));
            checkDB = dbfile.exists();
        } catch (SQLiteException e) {
            Log.e("SQLiteStorageOpenHelper", "checkDataBase error:" + e.getMessage());
        }
        return checkDB;
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1. Any exception gives false, closes the
     * streams and removes the partly written file, so the next launch copies again.
     */
    private static boolean copyDataBaseFromAssets() throws IOException {

        // The asset name is used as given, while the target may gain .db. For example, "markers"
        // reads databases/markers and writes markers.db.
        try (InputStream myInput = _context.getAssets().open("databases/" + _databaseName);
             OutputStream myOutput = new FileOutputStream(getDatabasePath(_databaseName))) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            return true;
        } catch (Exception ex) {
            Log.e("SQLiteStorageOpenHelper", "copyDataBaseFromAssets error:" + ex.getMessage());
            new File(getDatabasePath(_databaseName)).delete();
        }
        return false;
    }

    /**
     * Needs _context to be set. For example, "markers" resolves to markers.db in the app's
     * database directory, and "markers.db" is kept as is.
     */
    public static String getDatabasePath(String databaseName) {
        if (_databasePath != null) {
            return _databasePath;
        }
        File dbFile = _context.getDatabasePath(databaseName);
        String path = dbFile.getPath();
        if (!path.endsWith(".db")) {
            path += ".db";
        }
        dbFile = new File(path);
        // FileOutputStream does not create missing directories, so the parent is made here before
        // any copy writes to the path.
        if (!dbFile.getParentFile().exists()) {
            dbFile.getParentFile().mkdirs();
        }
        _databasePath = path;
        return _databasePath;
    }

    /**
     * Same as copyDataBaseFromAssets but skips the existence check, so it overwrites the local
     * database. The copy is written beside it first and replaces it only once complete, so a
     * failed copy leaves the local database as it was.
     */
    public static boolean forceCopyDataBaseFromAssets() throws IOException {

        File partial = new File(getDatabasePath(_databaseName) + ".part");
        try (InputStream myInput = _context.getAssets().open("databases/" + _databaseName);
             OutputStream myOutput = new FileOutputStream(partial)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } catch (Exception ex) {
            Log.e("SQLiteStorageOpenHelper", "forceCopyDataBaseFromAssets error:" + ex.getMessage());
            partial.delete();
            return false;
        }
        // The rename result is the return value, so false here means the copy finished but did not
        // replace the database file.
        return partial.renameTo(new File(getDatabasePath(_databaseName)));

    }

    /**
     * Closes any database this helper opened once the collector finalizes it, which happens at no
     * fixed time.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();

        super.finalize();
    }
}
