package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.commons.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/*
    Provides local data persistence for marker databases, markers and deep models
    in a sqlite cache searchable by markerId for markers, plus the storage path for the actual .dat files
*/
public class LocalRecognitionService {

    protected SQLiteRecognitionStorageOpenHelper _databaseHelper = null;

    protected static final String MARKER_TABLENAME = "Markers";
    private static final String MARKERDATABASE_TABLENAME = "MarkersDatabases";
    private static final String DEEPMODELS_TABLENAME = "RecognitionModels";

    /**
     * Leaves _databaseHelper null, so every instance method fails until a subclass assigns it.
     */
    protected LocalRecognitionService() {
    }

    public LocalRecognitionService(Context context){
        _databaseHelper = getSQLiteStorageOpenHelper(context);
    }

    /**
     * Gets the sQL storage open helper, loading the precompiled database first
     * @param context the application context
     * @return the sQL storage open helper
     */
    protected static SQLiteRecognitionStorageOpenHelper getSQLiteStorageOpenHelper(Context context){
        // The precompiled file is loaded before the helper is built, and both calls must name the
        // same file and version ("bradavan.db", 7). Otherwise the helper would open a different
        // database from the one just loaded.
        SQLiteRecognitionStorageOpenHelper.loadPrecompiledDatabase(context,"bradavan.db",7);
        return new SQLiteRecognitionStorageOpenHelper(context, "bradavan.db",7);
    }

    /**
     * Gets marker by its markerId. Returns null if markerId is not present.
     * Also updates marker lastAccessDate in local cache database.
     * @param markerId the marker id
     * @return the marker info object
     */
    public Marker getMarker(String markerId) {
        String queryString = "select * from " + MARKER_TABLENAME + " where markerId=?";
        SQLiteDatabase database = _databaseHelper.getReadableDatabase();
        Cursor queryCursor = database.rawQuery(queryString, new String[]{String.valueOf(markerId)});
        boolean updateMarkerLastAccessDate = false;
        List<Marker> markers = new ArrayList<>();
        // Column indexes are resolved only when at least one row matched. On a miss, no marker
        // database is loaded and no access date is written.
        if(queryCursor.getCount() > 0){
            updateMarkerLastAccessDate = true;
            final int markerId_Index = queryCursor.getColumnIndex("markerId");
            final int markerDatabaseId_Index = queryCursor.getColumnIndex("markerDatabaseId");
            final int customData_Index = queryCursor.getColumnIndex("customData");
            final int publishedFrom_Index = queryCursor.getColumnIndex("publishedFrom");
            final int publishedTo_Index = queryCursor.getColumnIndex("publishedTo");
            final int cacheEnabled_Index = queryCursor.getColumnIndex("cacheEnabled");
            final int lastUpdate_Index = queryCursor.getColumnIndex("updateDate");
            final int lastDownload_Index = queryCursor.getColumnIndex("downloadDate");
            final int arLogoEnabled_Index = queryCursor.getColumnIndex("arLogoEnabled");
            final int isGeolocalized_Index = queryCursor.getColumnIndex("isGeolocalized");
            while(queryCursor.moveToNext()){
                // publishedFrom and publishedTo may be NULL and are checked before conversion.
                // updateDate and downloadDate are converted unconditionally, so every stored row
                // is expected to carry them.
                Marker marker = new Marker(queryCursor.getString(markerId_Index),
                        queryCursor.getInt(arLogoEnabled_Index) > 0,
                        "",
                        queryCursor.getString(customData_Index),
                        (queryCursor.getString(publishedFrom_Index) != null) ?
                                Convert.JSONDateToJavaDate(queryCursor.getString(publishedFrom_Index)) : null,
                        (queryCursor.getString(publishedTo_Index) != null) ?
                                Convert.JSONDateToJavaDate(queryCursor.getString(publishedTo_Index)) : null,
                        queryCursor.getInt(cacheEnabled_Index) > 0,
                        Convert.JSONDateToJavaDate(queryCursor.getString(lastUpdate_Index)),
                        Convert.JSONDateToJavaDate(queryCursor.getString(lastDownload_Index)),
                        null,
                        queryCursor.getInt(isGeolocalized_Index) > 0);
                // A null code makes getMarkerDatabase look the database up by id. That lookup also
                // stamps the database's lastAccessDate, so reading a marker refreshes both rows.
                marker.setDatabase(getMarkerDatabase(queryCursor.getString(markerDatabaseId_Index),null));
                markers.add(marker);
            }
        }
        queryCursor.close();

        // The access date is written only after the cursor is closed and only if a row matched, so
        // a lookup miss never creates or touches a row.
        if(updateMarkerLastAccessDate)
            updateMarkerLastAccessDate(markerId);

        // If several rows share the markerId, the last one read is returned.
        if(markers.size() > 0)
            return markers.get(markers.size() - 1);
        else
            return null;
    }

    /**
     * Inserts or replaces markerInfo in sqlite
     * @param marker the marker info object to store
     * @param replace if markerId is already present it will be replaced if true
     */
    public void saveMarker(Marker marker, boolean replace) {
        // A null marker is a no-op.
        if(marker == null)
            return;

        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if(database == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, MARKER_TABLENAME);
        final int markerId_Index = insertHelper.getColumnIndex("markerId");
        final int markerDatabaseId_Index = insertHelper.getColumnIndex("markerDatabaseId");
        final int customData_Index = insertHelper.getColumnIndex("customData");
        final int publishedFrom_Index = insertHelper.getColumnIndex("publishedFrom");
        final int publishedTo_Index = insertHelper.getColumnIndex("publishedTo");
        final int cacheEnabled_Index = insertHelper.getColumnIndex("cacheEnabled");
        final int lastUpdate_Index = insertHelper.getColumnIndex("updateDate");
        final int downloadDate_Index = insertHelper.getColumnIndex("downloadDate");
        final int lastAccess_Index = insertHelper.getColumnIndex("lastAccessDate");
        final int arLogoEnabled_Index = insertHelper.getColumnIndex("arLogoEnabled");
        final int isGeolocalized_Index = insertHelper.getColumnIndex("isGeolocalized");
        try{
            // Locking is switched off only for this write. The finally block turns it back on even
            // when binding or executing throws.
            database.setLockingEnabled(false);
            if(!replace) {
                insertHelper.prepareForInsert();
            } else {
                insertHelper.prepareForReplace();
            }
            insertHelper.bind(markerId_Index,marker.getMarkerId());
            // getDatabase() must not be null. The exception raised here is caught below, so no row
            // is written and the caller gets no error.
            insertHelper.bind(markerDatabaseId_Index,marker.getDatabase().getId());
            insertHelper.bind(customData_Index,marker.getCustomData());
            // prepareForInsert and prepareForReplace clear earlier bindings. A null publishedFrom
            // or publishedTo therefore leaves the column NULL instead of reusing a previous value.
            if(marker.getPublishedFrom() != null)
                insertHelper.bind(publishedFrom_Index,Convert.DateToJSONString(marker.getPublishedFrom()));
            if(marker.getPublishedTo() != null)
                insertHelper.bind(publishedTo_Index,Convert.DateToJSONString(marker.getPublishedTo()));
            insertHelper.bind(cacheEnabled_Index,marker.isCacheEnabled());
            insertHelper.bind(downloadDate_Index,Convert.DateToJSONString(marker.getDownloadDate()));
            insertHelper.bind(lastUpdate_Index,Convert.DateToJSONString(marker.getUpdateDate()));
            // Every save stamps lastAccessDate with now, so a freshly saved marker ranks as most
            // recently used in deleteOldestMarkers.
            insertHelper.bind(lastAccess_Index,Convert.DateToJSONString(new Date()));
            insertHelper.bind(arLogoEnabled_Index,marker.isArLogoEnabled());
            insertHelper.bind(isGeolocalized_Index,marker.isGeolocalized());

            // The marker row is written before its database row. The database save always
            // replaces, so an existing database row is refreshed rather than rejected. That save
            // also catches its own failures, so the marker row stays written even if it fails.
            insertHelper.execute();
            //cascade update database (insert or replace)
            saveMarkerDatabase(marker.getDatabase(), true);
        } catch(Exception ex){
            // Failures are only printed and never reach the caller. A failure after execute()
            // still leaves the marker row in place.
            ex.printStackTrace();
        } finally {
            insertHelper.close();
            database.setLockingEnabled(true);
        }
    }

    /**
     * Removes the marker from sqlite and from the native local cache.
     * @param context the application context, used to retrieve data path
     * @param markerId the id of the marker to delete
     */
    public void deleteMarker(Context context, final String markerId) {
        // A single deletion always goes through the native wrapper, never the .dat file path.
        deleteMarkers(context, new String[]{markerId}, true);
    }

    /**
     * Removes the markers from sqlite and either from the native local cache or deletes their .dat files.
     * @param context the application context, used to retrieve data path
     * @param markerIds the arrays of markers to delete
     * @param fromCache if true the markers are removed through the native wrapper, otherwise their .dat files are deleted
     */
    public void deleteMarkers(Context context, String[] markerIds, boolean fromCache) {
        if(markerIds == null || markerIds.length == 0) return;

        String markerIdsString = "";
        // One placeholder per id: three ids give "?,?,?," trimmed to "?,?,?". The early return for
        // an empty array keeps substring from being called with -1.
        for (int i = 0; i < markerIds.length; i++) {
            markerIdsString += "?,";
        }
        markerIdsString = markerIdsString.substring(0, markerIdsString.length() - 1);
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if(database == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        String queryString = "markerId IN (" + markerIdsString + ")";
        // Rows are removed before the native cache or files. If the later step fails, the rows are
        // already gone.
        database.delete(MARKER_TABLENAME, queryString, markerIds);
        if(fromCache) {
            for (String id : markerIds) {
                ARNativeWrapper.DeleteLocalMarker(id);
            }
        } else {
            // This path ends with "/", unlike deleteObsoleteMarkers, which adds the separator per
            // file.
            String path = RecognitionManager.getAppDataPath(context) + "markers/";
            for (String id : markerIds) {
                // Files that do not exist are skipped, and the result of delete() is ignored.
                File markerFile = new File(path + id + ".dat");
                if (markerFile.exists()) {
                    markerFile.delete();
                }
            }
        }
    }

    /**
     * Gets markerDatabase by its id or code. Id has precedence on code and returns null if none are present.
     * @param id the unique db id
     * @param code the public url-friendly code
     * @return the associated markerDatabase information (without any collection)
     */
    public MarkerDatabase getMarkerDatabase(String id, String code) {
        String queryString = "select * from "+MARKERDATABASE_TABLENAME+" where code=?";
        String queryArg = String.valueOf(code);
        // Only the empty string selects the lookup by code. Any other id, null included, queries
        // by id.
        if(!"".equals(id)) {
            queryString = "select * from "+MARKERDATABASE_TABLENAME+" where id=?";
            queryArg = String.valueOf(id);
        }
        SQLiteDatabase database = _databaseHelper.getReadableDatabase();
        Cursor queryCursor = database.rawQuery(queryString, new String[]{queryArg});
        boolean updateMarkerDatabaseLastAccessDate = false;
        List<MarkerDatabase> markerDbs = new ArrayList<>();
        if(queryCursor.getCount() > 0){
            updateMarkerDatabaseLastAccessDate = true;
            final int id_Index = queryCursor.getColumnIndex("id");
            final int code_Index = queryCursor.getColumnIndex("code");
            final int customData_Index = queryCursor.getColumnIndex("customData");
            final int cloud_Index = queryCursor.getColumnIndex("cloud");
            final int lastUpdate_Index = queryCursor.getColumnIndex("updateDate");
            final int lastDownload_Index = queryCursor.getColumnIndex("downloadDate");
            while(queryCursor.moveToNext()){
                markerDbs.add(
                    new MarkerDatabase(queryCursor.getString(id_Index), queryCursor.getString(code_Index),
                            queryCursor.getString(customData_Index), queryCursor.getInt(cloud_Index) > 0,
                            Convert.JSONDateToJavaDate(queryCursor.getString(lastUpdate_Index)),
                            Convert.JSONDateToJavaDate(queryCursor.getString(lastDownload_Index)))
                );
            }
        }
        queryCursor.close();

        // The access date is updated by the id of the row returned, whichever column was used for
        // the lookup.
        if(updateMarkerDatabaseLastAccessDate)
            updateMarkerDatabaseLastAccessDate(markerDbs.get(markerDbs.size() - 1).getId());

        // If several rows match, the last one read is returned.
        if(markerDbs.size() > 0)
            return markerDbs.get(markerDbs.size() - 1);
        else
            return null;
    }

    /**
     * Inserts markerDatabase in sql (without collection)
     * @param markerDatabase the associated markerDatabase information (without any collection)
     * @param replace if record is already present with same id or code replace it
     */
    public void saveMarkerDatabase(MarkerDatabase markerDatabase, boolean replace) {
        // A null markerDatabase is a no-op.
        if(markerDatabase == null)
            return;

        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if(database == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, MARKERDATABASE_TABLENAME);
        final int id_Index = insertHelper.getColumnIndex("id");
        final int code_Index = insertHelper.getColumnIndex("code");
        final int customData_Index = insertHelper.getColumnIndex("customData");
        final int cloud_Index = insertHelper.getColumnIndex("cloud");
        final int lastUpdate_Index = insertHelper.getColumnIndex("updateDate");
        final int lastDownload_Index = insertHelper.getColumnIndex("downloadDate");
        final int lastAccess_Index = insertHelper.getColumnIndex("lastAccessDate");
        try{
            database.setLockingEnabled(false);
            if(!replace) {
                insertHelper.prepareForInsert();
            } else {
                insertHelper.prepareForReplace();
            }
            insertHelper.bind(id_Index,markerDatabase.getId());
            insertHelper.bind(code_Index,markerDatabase.getCode());
            insertHelper.bind(customData_Index,markerDatabase.getCustomData());
            insertHelper.bind(cloud_Index,markerDatabase.getCloud());
            insertHelper.bind(lastDownload_Index,Convert.DateToJSONString(markerDatabase.getDownloadDate()));
            insertHelper.bind(lastUpdate_Index,Convert.DateToJSONString(markerDatabase.getUpdateDate()));
            // As with markers, saving stamps lastAccessDate with now.
            insertHelper.bind(lastAccess_Index,Convert.DateToJSONString(new Date()));
            insertHelper.execute();
        } catch(Exception ex){
            // Failures are only printed and never reach the caller.
            ex.printStackTrace();
        } finally {
            insertHelper.close();
            database.setLockingEnabled(true);
        }
    }

    /**
     * Delete a markerDatabase from sqlite given its id
     * @param dbId database id
     */
    public void deleteMarkerDatabase(String dbId){
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if(database == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        // Only the database row is removed. Its markers and their files are left as they are.
        database.delete(MARKERDATABASE_TABLENAME,"id=?",new String[]{dbId});
    }

    /**
     * Updates local markerDatabase "lastAccessDate" field, useful for deleting obsolete markers and databases.
     * A markerDatabase access is triggered every time a getMarker or getMarkerDatabase is issued (non-collection fields)
     * @param id the id of the database that has been accessed
     */
    private void updateMarkerDatabaseLastAccessDate(String id){
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if(database == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        // The timestamp is inlined into the SQL text; only the id is a bound argument. This runs
        // on the writable database even though it is reached from read methods.
        String updateQuery = "update " + MARKERDATABASE_TABLENAME + " SET lastAccessDate='" + Convert.DateToJSONString(new Date()) + "' WHERE id=?";
        database.execSQL(updateQuery,new Object[]{id});
    }

    /**
     * Updates local marker "lastAccessDate" field, useful for deleting obsolete markers and databases.
     * A marker is accessed every time a getMarker is issued
     * @param markerId the marker id of the accessed marker
     */
    private void updateMarkerLastAccessDate(String markerId){
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if(database == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        // Same scheme as for marker databases: the timestamp is inlined and the markerId is bound.
        String updateQuery = "update " + MARKER_TABLENAME + " SET lastAccessDate='" + Convert.DateToJSONString(new Date()) + "' WHERE markerId=?";
        database.execSQL(updateQuery,new Object[]{markerId});
    }

    /**
     * Removes all locally cached markers whose "publishedTo" field is now in the past, as well as geolocalized ones.
     * It can also remove all dat files with no corresponding record in cache.
     * @param context the application context, used to retrieve data path
     * @param removeOrphanFiles if true all the dat files on disk that have no corresponding record in cache will be deleted
     * @param fromCache if true the markers are removed through the native wrapper, otherwise their .dat files are deleted
     */
    public static void deleteObsoleteLocalData(Context context, boolean removeOrphanFiles, boolean fromCache){

        // Being static, this builds its own helper, which repeats the precompiled-database load in
        // getSQLiteStorageOpenHelper, and closes it when done.
        SQLiteRecognitionStorageOpenHelper helper = getSQLiteStorageOpenHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        if(database == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }

        deleteObsoleteMarkers(context,database, removeOrphanFiles, fromCache);
        helper.close();
    }

    /**
     * Delete obsolete cached markers from disk and sql given the sql database
     * @param context the application context, used to retrieve data path
     * @param database the sql database
     * @param removeOrphanFiles if true all the dat files on disk that have no corresponding record in cache will be deleted
     * @param fromCache if true the markers are removed through the native wrapper, otherwise their .dat files are deleted
     */
    private static void deleteObsoleteMarkers(Context context, SQLiteDatabase database, boolean removeOrphanFiles, boolean fromCache){

        // Collects the .dat name of every row, expired or not. The orphan pass below therefore
        // removes only files that have no row at all.
        List<String> markerFileNames = new ArrayList<>();

        String queryString = "SELECT markerId, publishedFrom, publishedTo, isGeolocalized from "+MARKER_TABLENAME;
        Cursor queryCursor = database.rawQuery(queryString, null);

        // No trailing separator here; "/" is added per file below.
        String path = RecognitionManager.getAppDataPath(context) + "markers";

        // Midnight today. The resulting time is the single cutoff shared by the loop and the final
        // delete, so both use the same boundary.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        // moveToFirst() already positions the cursor on the first row, hence the do-while rather
        // than a while(moveToNext()) loop.
        if (queryCursor != null && queryCursor.moveToFirst() && queryCursor.getCount() > 0){
            final int markerId_Index = queryCursor.getColumnIndex("markerId");
            final int publishedTo_Index = queryCursor.getColumnIndex("publishedTo");
            final int isGeolocalized_Index = queryCursor.getColumnIndex("isGeolocalized");
            do {
                boolean isGeolocalized = queryCursor.getInt(isGeolocalized_Index) > 0;
                String currentId = queryCursor.getString(markerId_Index);
                String currentMarkerName = currentId + ".dat";
                Date publishedTo;
                //a missing publishedTo counts as today
                if(queryCursor.getString(publishedTo_Index) != null && !queryCursor.getString(publishedTo_Index).isEmpty())
                    publishedTo = Convert.JSONDateToJavaDate(queryCursor.getString(publishedTo_Index));
                else
                    publishedTo = calendar.getTime();
                markerFileNames.add(currentMarkerName);
                //publication not expired and not geolocalized: keep it in the cache
                if(publishedTo.compareTo(calendar.getTime()) >= 0 && !isGeolocalized){
                    continue;
                }
                // Geolocalized markers are purged from the native cache or disk on every run, and
                // their rows are deleted below with those whose publishedTo is past.
                if (fromCache) {
                    ARNativeWrapper.DeleteLocalMarker(currentId);
                } else {
                    File markerFile = new File(path + "/" + currentMarkerName);
                    if (markerFile.exists()) markerFile.delete();
                }
            } while(queryCursor.moveToNext());
        }
        //remove all files in markers directory that don't have an entry in the sql database
        if(removeOrphanFiles) {
            File folder = new File(path);
            // listFiles() returns null when the folder is missing or unreadable, and in that case
            // the pass is skipped.
            File[] files = folder.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Files are matched by exact name. Anything in the folder that is not
                    // "<markerId>.dat" for some row is deleted, including files that are not
                    // markers.
                    if (markerFileNames.contains(files[i].getName()) == false) {
                        files[i].delete();
                    }
                }
            }
        }
        //delete all record from db that have a publishedTo earlier than today, and geolocalized ones
        String deleteQuery = "delete from " + MARKER_TABLENAME + " where (publishedTo < '" + Convert.DateToJSONString(calendar.getTime()) + "' and publishedTo is not null) or isGeolocalized > 0";
        // Only rows are deleted here; the native cache and files for expired markers were already
        // handled in the loop.
        database.execSQL(deleteQuery,new String[0]);

        queryCursor.close();
    }

    /**
     * Gets all cached marker data to be used by cloud queries to sync data.
     * Only those markers whose database has cloud enabled or that are geolocalized
     * @return a dictionary in which the key is a markerId and the value the associated markerSyncRequestData
     */
    public HashMap<String,MarkerSyncRequestData> getMarkersSyncRequestData(){
        HashMap<String,MarkerSyncRequestData> markers = new HashMap<>();
        // Includes markers of cloud-enabled databases plus every geolocalized marker, whatever its
        // database.
        String queryString = "SELECT " +
                "markerId, updateDate, lastAccessDate, " +
                "isGeolocalized " +
                "from " + MARKER_TABLENAME + " " +
                "WHERE markerDatabaseId " +
                "IN (SELECT id FROM " + MARKERDATABASE_TABLENAME + " WHERE cloud=1)" +
                " OR isGeolocalized>0";
        SQLiteDatabase database = _databaseHelper.getReadableDatabase();
        Cursor queryCursor = database.rawQuery(queryString, new String[0]);

        if(queryCursor.getCount() > 0){
            final int markerId_Index = queryCursor.getColumnIndex("markerId");
            final int lastUpdate_Index = queryCursor.getColumnIndex("updateDate");
            final int lastAccess_Index = queryCursor.getColumnIndex("lastAccessDate");
            final int isGeoLocalized_Index = queryCursor.getColumnIndex("isGeolocalized");
            String markerId;
            Date lastUpdate;
            Date lastAccessDate;
            boolean isGeolocalized;
            while(queryCursor.moveToNext()){
                markerId = queryCursor.getString(markerId_Index);
                lastUpdate = Convert.JSONDateToJavaDate(queryCursor.getString(lastUpdate_Index));
                lastAccessDate = Convert.JSONDateToJavaDate(queryCursor.getString(lastAccess_Index));
                isGeolocalized = queryCursor.getInt(isGeoLocalized_Index) > 0;
                // The map is keyed by markerId, so duplicate rows collapse into the last one read.
                markers.put(markerId, new MarkerSyncRequestData(lastUpdate, lastAccessDate,isGeolocalized));
            }
        }
        queryCursor.close();
        return markers;
    }

    /**
     * Gets all locally stored markers id
     * @return list of marker id
     */
    public List<String> getLocalMarkers(){
        List<String> markers = new ArrayList<>();
        String queryString = "SELECT markerId from " + MARKER_TABLENAME;
        SQLiteDatabase database = _databaseHelper.getReadableDatabase();
        Cursor queryCursor = database.rawQuery(queryString, new String[0]);

        if(queryCursor.getCount() > 0){
            final int markerId_Index = queryCursor.getColumnIndex("markerId");
            String markerId;

            while(queryCursor.moveToNext()){
                markerId = queryCursor.getString(markerId_Index);
                markers.add(markerId);
            }
        }
        queryCursor.close();
        return markers;
    }

    /**
     * Gets the locally cached markers count
     * @return the number of distinct locally cached markers
     */
    public int getLocalMarkersCount() {
        SQLiteDatabase database = _databaseHelper.getReadableDatabase();
        // distinct is true, so duplicate markerId rows count once. The result can be lower than
        // getLocalMarkers().size().
        Cursor queryCursor = database.query(true, MARKER_TABLENAME,
                new String[]{"markerId"},
                null,
                null,
                null,
                null,
                null,
                null);
        int count = queryCursor.getCount();
        queryCursor.close();
        return count;
    }

    /**
     * Deletes the locally cached older (based on lastAccessDate) markerCount markers whose database "cloud" property is 1
     * @param markerCount how many records to delete from local cache
     * @param currentMarkerId the marker that must not be deleted
     * @param fromCache if true the markers are removed through the native wrapper, otherwise their .dat files are deleted
     * @param context the context used to get the application data folder
     */
    public void deleteOldestMarkers(int markerCount, String currentMarkerId, boolean fromCache, Context context) {
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        // markerCount is an int concatenated into LIMIT. A value of 0 deletes nothing, and in
        // SQLite a negative limit removes the bound, deleting every eligible marker. The current
        // marker and markers of non-cloud databases are never chosen. Rows with a NULL
        // lastAccessDate sort first in ascending order, so they go before any dated row.
        String queryString = "SELECT markerId FROM " + MARKER_TABLENAME + " WHERE markerId<>?" +
                " AND markerDatabaseId IN (SELECT id FROM " + MARKERDATABASE_TABLENAME + " WHERE cloud=1)" +
                " ORDER BY lastAccessDate ASC LIMIT " + markerCount;
        Cursor queryCursor = database.rawQuery(queryString, new String[]{String.valueOf(currentMarkerId)});
        while(queryCursor.moveToNext()){
            String markerId = queryCursor.getString(0);
            String deleteQuery = "DELETE FROM " + MARKER_TABLENAME + " WHERE markerId=?";
            // Each row is deleted as it is read, one statement per marker.
            database.execSQL(deleteQuery, new Object[]{markerId});
            if(fromCache){
                ARNativeWrapper.DeleteLocalMarker(markerId);
            }
            else {
                File markerFile = new File(RecognitionManager.getAppDataPath(context)+"markers/"+markerId+".dat");
                // Unlike deleteMarkers, delete() is called without checking exists(); for a
                // missing file it just returns false.
                markerFile.delete();
            }
        }
        queryCursor.close();
    }

    /**
     * Returns the last matching row or null. Unlike getMarker, it updates no access date.
     */
    public DeepModel getDeepModel(int id) {
        // id is an int, so inlining it cannot change the query's shape. It is compared as quoted
        // text.
        String queryString = "select * from " + DEEPMODELS_TABLENAME + " where id='"+id+"'";
        SQLiteDatabase database = _databaseHelper.getReadableDatabase();
        Cursor queryCursor = database.rawQuery(queryString, null);
        List<DeepModel> models = new ArrayList<>();
        if(queryCursor.getCount() > 0){
            final int id_Index = queryCursor.getColumnIndex("id");
            final int code_Index = queryCursor.getColumnIndex("code");
            final int localHash_Index = queryCursor.getColumnIndex("localHash");
            final int serverHash_Index = queryCursor.getColumnIndex("serverHash");
            final int lastUpdate_Index = queryCursor.getColumnIndex("updateDate");
            final int lastDownload_Index = queryCursor.getColumnIndex("downloadDate");
            final int url_Index = queryCursor.getColumnIndex("url");
            final int quantized_Index = queryCursor.getColumnIndex("quantized");
            final int height_Index = queryCursor.getColumnIndex("height");
            final int width_Index = queryCursor.getColumnIndex("width");
            final int channel_Index = queryCursor.getColumnIndex("channel");
            final int batch_Index = queryCursor.getColumnIndex("batch");
            final int listClass_Index = queryCursor.getColumnIndex("listClass");

            while(queryCursor.moveToNext()){
                models.add(
                        new DeepModel(
                                queryCursor.getInt(id_Index),
                                queryCursor.getString(code_Index),
                                queryCursor.getString(localHash_Index),
                                queryCursor.getString(serverHash_Index),
                                (queryCursor.getString(lastUpdate_Index) != null) ? Convert.JSONDateToJavaDate(queryCursor.getString(lastUpdate_Index)) : null,
                                (queryCursor.getString(lastDownload_Index) != null) ? Convert.JSONDateToJavaDate(queryCursor.getString(lastDownload_Index)) : null,
                                queryCursor.getString(url_Index),
                                queryCursor.getInt(quantized_Index) > 0,
                                queryCursor.getInt(height_Index),
                                queryCursor.getInt(width_Index),
                                queryCursor.getInt(channel_Index),
                                queryCursor.getInt(batch_Index),
                                queryCursor.getString(listClass_Index)
                        )
                );
            }
        }
        queryCursor.close();

        if(models.size() > 0)
            return models.get(models.size() - 1);
        else
            return null;
    }

    /**
     * Same mapping as getDeepModel(int), looking up by code with a bound argument. The last
     * matching row wins.
     */
    public DeepModel getDeepModel(String code) {
        String queryString = "select * from " + DEEPMODELS_TABLENAME + " where code=?";
        SQLiteDatabase database = _databaseHelper.getReadableDatabase();
        Cursor queryCursor = database.rawQuery(queryString, new String[]{String.valueOf(code)});
        List<DeepModel> models = new ArrayList<>();
        if(queryCursor.getCount() > 0){
            final int id_Index = queryCursor.getColumnIndex("id");
            final int code_Index = queryCursor.getColumnIndex("code");
            final int localHash_Index = queryCursor.getColumnIndex("localHash");
            final int serverHash_Index = queryCursor.getColumnIndex("serverHash");
            final int lastUpdate_Index = queryCursor.getColumnIndex("updateDate");
            final int lastDownload_Index = queryCursor.getColumnIndex("downloadDate");
            final int url_Index = queryCursor.getColumnIndex("url");
            final int quantized_Index = queryCursor.getColumnIndex("quantized");
            final int height_Index = queryCursor.getColumnIndex("height");
            final int width_Index = queryCursor.getColumnIndex("width");
            final int channel_Index = queryCursor.getColumnIndex("channel");
            final int batch_Index = queryCursor.getColumnIndex("batch");
            final int listClass_Index = queryCursor.getColumnIndex("listClass");

            while(queryCursor.moveToNext()){
                models.add(
                        new DeepModel(
                                queryCursor.getInt(id_Index),
                                queryCursor.getString(code_Index),
                                queryCursor.getString(localHash_Index),
                                queryCursor.getString(serverHash_Index),
                                (queryCursor.getString(lastUpdate_Index) != null) ? Convert.JSONDateToJavaDate(queryCursor.getString(lastUpdate_Index)) : null,
                                (queryCursor.getString(lastDownload_Index) != null) ? Convert.JSONDateToJavaDate(queryCursor.getString(lastDownload_Index)) : null,
                                queryCursor.getString(url_Index),
                                queryCursor.getInt(quantized_Index) > 0,
                                queryCursor.getInt(height_Index),
                                queryCursor.getInt(width_Index),
                                queryCursor.getInt(channel_Index),
                                queryCursor.getInt(batch_Index),
                                queryCursor.getString(listClass_Index)
                        )
                );
            }
        }
        queryCursor.close();

        if(models.size() > 0)
            return models.get(models.size() - 1);
        else
            return null;
    }

    /**
     * Inserts or replaces a deep model in sqlite
     * @param deepModel the deep model to store
     * @param replace if the model is already present it will be replaced if true
     */
    public void saveDeepModel(DeepModel deepModel, boolean replace) {
        // A null deepModel is a no-op.
        if(deepModel == null)
            return;

        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if(database == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, DEEPMODELS_TABLENAME);
        final int id_Index = insertHelper.getColumnIndex("id");
        final int code_Index = insertHelper.getColumnIndex("code");
        final int localHash_Index = insertHelper.getColumnIndex("localHash");
        final int serverHash_Index = insertHelper.getColumnIndex("serverHash");
        final int lastUpdate_Index = insertHelper.getColumnIndex("updateDate");
        final int lastDownload_Index = insertHelper.getColumnIndex("downloadDate");
        final int url_Index = insertHelper.getColumnIndex("url");
        final int quantized_Index = insertHelper.getColumnIndex("quantized");
        final int height_Index = insertHelper.getColumnIndex("height");
        final int width_Index = insertHelper.getColumnIndex("width");
        final int channel_Index = insertHelper.getColumnIndex("channel");
        final int batch_Index = insertHelper.getColumnIndex("batch");
        final int listClass_Index = insertHelper.getColumnIndex("listClass");
        try{
            database.setLockingEnabled(false);
            if(!replace) {
                insertHelper.prepareForInsert();
            } else {
                insertHelper.prepareForReplace();
            }
            insertHelper.bind(id_Index,deepModel.getId());
            insertHelper.bind(code_Index,deepModel.getCode());
            insertHelper.bind(localHash_Index,deepModel.getLocalHash());
            insertHelper.bind(serverHash_Index,deepModel.getServerHash());
            insertHelper.bind(lastUpdate_Index, Convert.DateToJSONString(deepModel.getUpdateDate()));
            insertHelper.bind(lastDownload_Index, Convert.DateToJSONString(deepModel.getDownloadDate()));
            insertHelper.bind(url_Index,deepModel.getUrl());
            insertHelper.bind(quantized_Index,deepModel.getQuantized());
            insertHelper.bind(height_Index,deepModel.getHeight());
            insertHelper.bind(width_Index,deepModel.getWidth());
            insertHelper.bind(channel_Index,deepModel.getChannel());
            insertHelper.bind(batch_Index,deepModel.getBatch());
            // listClass is stored as the string from getListClassAsString, and getDeepModel reads
            // it back as a string.
            insertHelper.bind(listClass_Index,deepModel.getListClassAsString());
            insertHelper.execute();
        } catch(Exception ex){
            // Failures are only printed and never reach the caller.
            ex.printStackTrace();
        } finally {
            insertHelper.close();
            database.setLockingEnabled(true);
        }
    }

    /**
     * Removes both the model row and its .tflite file.
     */
    public void deleteModel(Context context, final String modelCode) {
        deleteModels(context, new String[]{modelCode});
    }

    public void deleteModels(Context context, String[] modelsCodes) {
        if(modelsCodes == null || modelsCodes.length == 0) return;

        // Same placeholder scheme as deleteMarkers: two codes give "?,?".
        String modelsCodesString = "";
        for (int i = 0; i < modelsCodes.length; i++) {
            modelsCodesString += "?,";
        }
        modelsCodesString = modelsCodesString.substring(0, modelsCodesString.length() - 1);
        SQLiteDatabase database = _databaseHelper.getWritableDatabase();
        if(database == null){
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        String queryString = "code IN (" + modelsCodesString + ")";
        database.delete(DEEPMODELS_TABLENAME, queryString, modelsCodes);
        // Model files live at "<appDataPath>deepModels/<code>.tflite". Rows are deleted first, and
        // missing files are skipped.
        String path = RecognitionManager.getAppDataPath(context) + "deepModels/";
        for (String code : modelsCodes) {
            File modelFile = new File(path + code + ".tflite");
            if (modelFile.exists()) {
                modelFile.delete();
            }
        }
    }
}
