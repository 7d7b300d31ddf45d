/*
 * Reads and writes marker scene and media element rows with raw SQL and InsertHelper, and extends
 * the recognition cache's marker save and delete so that scene rows follow their markers. Every
 * instance opens the shared database through getSQLiteStorageOpenHelper, and ids built into SQL
 * text pass through sqlQuote. Reads stamp lastAccessDate on the rows they match, and saves stamp
 * it with the current time. Cleanup runs in two stages: the base class prunes recognition data
 * first, and then scene rows whose marker id no longer appears in the Markers table are removed.
 */
package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.SQLiteRecognitionStorageOpenHelper;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.Convert;
import com.bradavan.commons.StringJoiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLite cache of marker scenes and media elements, stored in the same "bradavan.db" database as
 * the recognition data.
 */
public class LocalRenderingService extends LocalRecognitionService {

    static final String MARKERSCENE_TABLENAME = "MarkerScene";
    static final String MEDIAELEMENT_TABLENAME = "MediaElements";

    /**
     * Opening a readable database right away makes the helper create or upgrade the file now
     * rather than on the first query.
     */
    public LocalRenderingService(Context context) {
        super();
        _databaseHelper = getSQLiteStorageOpenHelper(context);
        _databaseHelper.getReadableDatabase();
    }

    /**
     * The file name and version 7 are passed to both calls, so change them together.
     * deleteObsoleteLocalData also relies on this method to open the same database.
     */
    protected static SQLiteRenderingStorageOpenHelper getSQLiteStorageOpenHelper(Context context) {
        SQLiteRecognitionStorageOpenHelper.loadPrecompiledDatabase(context, "bradavan.db", 7);
        return new SQLiteRenderingStorageOpenHelper(context, "bradavan.db", 7);
    }

    // quotes a value as an SQL string literal, escaping embedded quotes
    private static String sqlQuote(String value) {
        // String.valueOf turns null into the text null, so a null id matches the literal 'null'
        // rather than SQL NULL. For example, a'b becomes 'a''b'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Conditions are joined with and, and unset slots are skipped. patternCode only filters
     * together with markerId, and with neither id set every scene row is returned and stamped.
     * Example: ("m1", 3, null) gives where markerId='m1' and patternCode=3. patternCode is
     * returned as stored, with no 0/-1 mapping.
     */
    public List<MarkerScene> getMarkerScenes(String markerId, int patternCode, String sceneId) {
        String[] whereParamsArray = new String[3];
        String field;
        String value;
        if (markerId != null && !markerId.isEmpty()) {
            field = "markerId";
            value = sqlQuote(markerId);
            whereParamsArray[0] = field + "=" + value;
            field = "patternCode";
            value = Integer.toString(patternCode);
            whereParamsArray[1] = field + "=" + value;
        }
        if (sceneId != null && !sceneId.isEmpty()) {
            field = "sceneId";
            value = sqlQuote(sceneId);
            whereParamsArray[2] = field + "=" + value;
        }
        String whereStr = StringJoiner.join(" and ", whereParamsArray, StringJoiner.StringJoinOption.IgnoreNullValues);
        String sqlString = "select * from " + MARKERSCENE_TABLENAME;
        if (whereStr != null && !whereStr.isEmpty())
            sqlString += " where " + whereStr;

        // A writable handle is taken because the same where clause is reused below for the
        // lastAccessDate update.
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(sqlString, null);
        List<MarkerScene> resMarkerScenes = new ArrayList<>();
        if (cursor.getCount() > 0) {
            int iFieldMarkerId = cursor.getColumnIndex("markerId");
            int iFieldSceneId = cursor.getColumnIndex("sceneId");
            int iFieldSceneJSON = cursor.getColumnIndex("sceneJSON");
            int iFieldDownloadDate = cursor.getColumnIndex("downloadDate");
            int iFieldUpdateDate = cursor.getColumnIndex("updateDate");
            int iFieldPatternCode = cursor.getColumnIndex("patternCode");
            int iFieldCacheEnabled = cursor.getColumnIndex("cacheEnabled");
            int iFieldLanguage = cursor.getColumnIndex("language");
            while (cursor.moveToNext()) {
                // cacheEnabled is stored as 1 or 0, so any other stored value reads as false.
                MarkerScene markerScene = new MarkerScene(cursor.getString(iFieldMarkerId),
                        cursor.getInt(iFieldPatternCode),
                        cursor.getString(iFieldSceneId),
                        cursor.getString(iFieldSceneJSON),
                        Convert.JSONDateToJavaDate(cursor.getString(iFieldUpdateDate)),
                        Convert.JSONDateToJavaDate(cursor.getString(iFieldDownloadDate)),
                        (cursor.getInt(iFieldCacheEnabled) == 1),
                        cursor.getString(iFieldLanguage));
                resMarkerScenes.add(markerScene);
            }
        }
        cursor.close();
        // The access stamp runs after the cursor is closed and applies to every row matching the
        // where clause, whether or not the select found any.
        sqlString = "update " + MARKERSCENE_TABLENAME + " SET lastAccessDate='" +
                Convert.DateToJSONString(new Date()) + "'";
        if (whereStr != null && !whereStr.isEmpty())
            sqlString += " where " + whereStr;
        database.execSQL(sqlString, new String[] {});
        return resMarkerScenes;
    }

    /**
     * For each scene, the row with the markerId argument and that scene's pattern code is deleted;
     * then every scene is inserted under its own getMarkerId. The two ids must agree for later
     * saves to replace these rows. A null list is logged and nothing changes, and a null database
     * throws SQLiteException.
     */
    public void saveMarkerScenes(List<MarkerScene> markerScenes, String markerId) {
        Log.w("saveMarkerScenes", "saving marker " + markerId);

        if (markerScenes == null) Log.e("saveMarkerScenes", "markerScenes IS NULL");
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if (database == null) throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        //lets reset marker scenes in database before inserting them
        if (markerScenes != null) {
            for (MarkerScene markerScene : markerScenes) {
                database.delete(MARKERSCENE_TABLENAME,"markerId=" + sqlQuote(markerId) + " AND patternCode=" + markerScene.getPatternCode(), null);
            }
        }
        if (markerScenes != null) {
            //lets insert now
            DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, MARKERSCENE_TABLENAME);
            int markerIdIndex = inserter.getColumnIndex("markerId");
            int sceneIdIndex = inserter.getColumnIndex("sceneId");
            int sceneJSONIndex = inserter.getColumnIndex("sceneJSON");
            int updateIndex = inserter.getColumnIndex("updateDate");
            int downloadIndex = inserter.getColumnIndex("downloadDate");
            int lastAccessIndex = inserter.getColumnIndex("lastAccessDate");
            int patternCodeIndex = inserter.getColumnIndex("patternCode");
            int cacheEnabledIndex = inserter.getColumnIndex("cacheEnabled");
            int languageIndex = inserter.getColumnIndex("language");
            // Locking is turned off for the insert loop and turned back on in finally. Deletes and
            // inserts are separate statements, so an exception mid-loop is printed and later
            // scenes are skipped, while earlier deletes and inserts stay.
            try {
                database.setLockingEnabled(false); //false if you intend to synchronize operations yourself
                for (MarkerScene markerScene : markerScenes) {
                    inserter.prepareForInsert();
                    inserter.bind(markerIdIndex, markerScene.getMarkerId());
                    inserter.bind(patternCodeIndex,markerScene.getPatternCode());
                    inserter.bind(sceneIdIndex,markerScene.getSceneId());
                    inserter.bind(sceneJSONIndex, markerScene.getSceneJSON());
                    inserter.bind(downloadIndex, Convert.DateToJSONString(markerScene.getDownloadDate()));
                    inserter.bind(updateIndex, Convert.DateToJSONString(markerScene.getUpdateDate()));
                    inserter.bind(lastAccessIndex, Convert.DateToJSONString(new Date()));
                    inserter.bind(cacheEnabledIndex, markerScene.isCacheEnabled() ? 1 : 0);
                    inserter.bind(languageIndex, markerScene.getLanguage());
                    inserter.execute();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                inserter.close();
                database.setLockingEnabled(true);
            }
        }
    }

    /**
     * Returns null when no row has this id, and if several rows match, the last one read wins.
     * lastAccessDate is stamped only when a row was found.
     */
    public MediaElement getMediaElement( String mediaId) {
        String sqlString = "select * from " + MEDIAELEMENT_TABLENAME + " where id=" + sqlQuote(mediaId);
        SQLiteDatabase database = _databaseHelper.getReadableDatabase();
        MediaElement resMediaElement = null;
        Cursor cursor = database.rawQuery(sqlString, null);
        boolean found = false;
        if (cursor.getCount() > 0) {
            found = true;
            int iFieldId = cursor.getColumnIndex("id");
            int iFieldHash = cursor.getColumnIndex("fileHash");
            int iFieldUrl = cursor.getColumnIndex("fileUrl");
            int iFieldUpdateDate = cursor.getColumnIndex("updateDate");
            int iFieldDownloadDate = cursor.getColumnIndex("downloadDate");
            while (cursor.moveToNext()) {
                resMediaElement = new MediaElement(cursor.getString(iFieldId),
                        cursor.getString(iFieldUrl),
                        cursor.getString(iFieldHash),
                        Convert.JSONDateToJavaDate(cursor.getString(iFieldUpdateDate)),
                        Convert.JSONDateToJavaDate(cursor.getString(iFieldDownloadDate)));
            }
        }
        cursor.close();
        if (found) updateMediaElementLastAccessDate(mediaId);
        return resMediaElement;
    }

    /**
     * When replace is true, the row is written as insert-or-replace, so an existing id is
     * overwritten. Any failure, including a plain insert on an existing id, is printed and not
     * thrown. lastAccessDate is always the current time.
     */
    public void saveMediaElement(MediaElement mediaElement, boolean replace) {
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if (database == null) throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        //lets insert now
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, MEDIAELEMENT_TABLENAME);
        int idIndex = inserter.getColumnIndex("id");
        int hashIndex = inserter.getColumnIndex("fileHash");
        int urlIndex = inserter.getColumnIndex("fileUrl");
        int updateIndex = inserter.getColumnIndex("updateDate");
        int downloadIndex = inserter.getColumnIndex("downloadDate");
        int lastAccessIndex = inserter.getColumnIndex("lastAccessDate");
        try {
            database.setLockingEnabled(false); //false if you intend to synchronize operations yourself
            if (replace == false)
                inserter.prepareForInsert();
            else
                inserter.prepareForReplace();
            inserter.bind(idIndex, mediaElement.getMediaId());
            inserter.bind(hashIndex, mediaElement.getFileHash());
            inserter.bind(urlIndex, mediaElement.getFileUrl());
            inserter.bind(updateIndex, Convert.DateToJSONString(mediaElement.getUpdateDate()));
            inserter.bind(downloadIndex, Convert.DateToJSONString(mediaElement.getDownloadDate()));
            inserter.bind(lastAccessIndex, Convert.DateToJSONString(new Date()));
            inserter.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
                inserter.close();
                database.setLockingEnabled(true);
        }
    }

    /**
     * Removes only the database row; no file is touched here.
     */
    public void deleteMediaElement(String mediaId) {
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if (database == null) throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        database.delete(MEDIAELEMENT_TABLENAME,"id=" + sqlQuote(mediaId),null);
    }

    /**
     * getMediaElement calls this after its cursor is closed, and only for ids that were found.
     */
    private void updateMediaElementLastAccessDate(String mediaId) {
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if (database == null) throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        String sqlString = "update " + MEDIAELEMENT_TABLENAME + " SET lastAccessDate='" +
                Convert.DateToJSONString(new Date()) + "' WHERE id="
                + sqlQuote(mediaId);
        database.execSQL(sqlString, new String[] {});
    }

    /**
     * Removes scene rows whose marker id is absent from the Markers table, so it must run after
     * the marker rows are pruned.
     */
    private static void deleteObsoleteMarkerScenes(SQLiteDatabase database) {
        String sqlString = "DELETE from " + MARKERSCENE_TABLENAME + " where markerId NOT IN (SELECT markerId FROM Markers)";
        database.execSQL(sqlString, new String[] {});
    }

    /**
     * The base class writes the marker row first. Scene rows are saved only for the rendering
     * Marker subclass with at least one scene, so a null or empty list leaves the existing scene
     * rows untouched.
     */
    @Override
    public void saveMarker(Marker marker, boolean replace) {
        super.saveMarker(marker, replace);
        if (marker instanceof com.bradavan.ar.rendering.data.models.Marker) {
            com.bradavan.ar.rendering.data.models.Marker renderingMarker = (com.bradavan.ar.rendering.data.models.Marker) marker;
            if (renderingMarker.getMarkerScenes() != null && renderingMarker.getMarkerScenes().size()>0) {
                saveMarkerScenes(renderingMarker.getMarkerScenes(), marker.getMarkerId());
            }
        }
    }

    /**
     * The base class deletes first, and then scene rows for all the given ids go in one IN delete.
     * An empty array returns before the list is built, because trimming the last character of an
     * empty string would throw. Example: {"a","b"} builds 'a','b', and the trailing comma is then
     * cut.
     */
    @Override
    public void deleteMarkers(Context context, String[] markerIds, boolean fromCache) {
        super.deleteMarkers(context, markerIds, fromCache);
        int count = markerIds.length;
        if (count == 0) return;
        String ids = "";
        for (int i = 0; i < count; i++) {
            ids += sqlQuote(markerIds[i]) + ",";
        }
        ids = ids.substring(0, ids.length() - 1);
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if (database == null) throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        database.delete(MARKERSCENE_TABLENAME,"markerId" + " IN (" + ids + ")",null);
    }

    /**
     * Static entry point. Base cleanup runs first so the Markers table is already pruned, and then
     * orphaned scenes are deleted through a helper opened here and closed at the end. Media
     * element rows are not pruned here.
     */
    public static void deleteObsoleteLocalData(Context context, boolean removeOrphanFiles, boolean fromCache) {
        LocalRecognitionService.deleteObsoleteLocalData(context, removeOrphanFiles, fromCache);
        //now only determine which marker scenes are no longer used and eliminate them
        SQLiteRenderingStorageOpenHelper databaseHelper = getSQLiteStorageOpenHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        if (database == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        deleteObsoleteMarkerScenes(database);
        databaseHelper.close();
    }
}
