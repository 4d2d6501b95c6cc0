/*
 * Creates and migrates the local SQLite database that holds song records and the offline playlist,
 * and offers thin query and update wrappers over it. SQLiteOpenHelper calls onCreate for a new
 * database and onUpgrade when the stored version differs from DATABASE_VERSION; the name and
 * version come from IDatabaseConstance. onUpgrade copies playlist rows through a temporary table
 * into a rebuilt table for the version pairs 1→2, 2→3 and 1→3. If any step throws, it drops both
 * tables and recreates them.
 */
package vn.fentavio.okara.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import vn.fentavio.okara.lib.XLog;

public class DataBaseHelper extends SQLiteOpenHelper implements IDatabaseConstance {
    private Context mContext;
    private String DB_PATH;
    private static final String TAG = "DatabaseHelper";
    private static final String CREATE_TABLE_METADATA = "CREATE TABLE android_metadata (locale TEXT);";
    /**
     * Current playlist layout: fourteen text columns followed by an autoincrement _id. The
     * migration inserts depend on this column order because they fill columns by position.
     */
    private static final String CREATE_TABLE_PLAYLIST_OFFLINE = "CREATE TABLE playlist_offline (songId TEXT,title TEXT,singerName TEXT,isHot TEXT,createdAt TEXT,recordCount TEXT,image TEXT,linkDemo TEXT,linkBeat TEXT,linkSubtitle TEXT,type TEXT,pathBeat TEXT,pathSub TEXT,singerid TEXT, _id integer primary key autoincrement)";
    private static final String CREATE_TABLE_RECORD = "CREATE TABLE record(songId TEXT,title TEXT,singerName TEXT,isHot TEXT,createdAt TEXT,recordCount TEXT,image TEXT,linkDemo TEXT,linkBeat TEXT,linkSubtitle TEXT,pathRecord TEXT,pathMix TEXT,startMix TEXT,endMix TEXT,state TEXT,recordId TEXT,recordLink TEXT,enableShare TEXT,pathBeat TEXT,_id integer primary key autoincrement)";

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        // Directory that checkDataBase joins with DATABASE_NAME to find the database file.
        DB_PATH = "data/data/" + mContext.getPackageName() + "/";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Writes the locale row before creating the two app tables.
        String locale = "INSERT INTO android_metadata VALUES('en-US')";
        db.execSQL(locale);

        db.execSQL(CREATE_TABLE_RECORD);

        db.execSQL(CREATE_TABLE_PLAYLIST_OFFLINE);

        XLog.e("Create datebase");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch matches one exact pair of versions; any other pair leaves the schema
        // unchanged.
        try {
            String sqlTemp;
            XLog.e("Update database ......from " + oldVersion + " to " + newVersion);
            // Version 1 to 2 copies playlist rows out to a temporary table with the thirteen
            // version-1 columns, rebuilds the table with a singerid column and copies the rows
            // back. Record rows are not migrated: the record table is dropped and recreated empty.
            if (oldVersion == 1 && newVersion == 2) {
                sqlTemp = "CREATE TABLE temp_playlist_offline (songId TEXT,title TEXT,singerName TEXT,isHot TEXT,createdAt TEXT,recordCount TEXT,image TEXT,linkDemo TEXT,linkBeat TEXT,linkSubtitle TEXT,type TEXT,pathBeat TEXT,pathSub TEXT )";
                db.execSQL(sqlTemp);
                sqlTemp = "INSERT INTO temp_playlist_offline SELECT songId,title,singerName,isHot,createdAt,recordCount,image,linkDemo,linkBeat,linkSubtitle,type,pathBeat,pathSub FROM playlist_offline";
                db.execSQL(sqlTemp);
                sqlTemp = "DROP TABLE IF EXISTS playlist_offline";
                db.execSQL(sqlTemp);
                sqlTemp = "CREATE TABLE playlist_offline (songId TEXT,title TEXT,singerName TEXT,isHot TEXT,createdAt TEXT,recordCount TEXT,image TEXT,linkDemo TEXT,linkBeat TEXT,linkSubtitle TEXT,type TEXT,pathBeat TEXT,pathSub TEXT,singerid TEXT)";
                db.execSQL(sqlTemp);
                // Java turns the null into the text null, so the SQL reads pathSub,null and SQLite
                // stores NULL in singerid.
                sqlTemp = "INSERT INTO playlist_offline SELECT songId,title,singerName,isHot,createdAt,recordCount,image,linkDemo,linkBeat,linkSubtitle,type,pathBeat,pathSub,"
                        + null + " FROM " + TEMP_TABLE_PLAYLIST_OFFLINE;
                db.execSQL(sqlTemp);
                sqlTemp = "DROP TABLE IF EXISTS temp_playlist_offline";
                db.execSQL(sqlTemp);
                sqlTemp = "DROP TABLE IF EXISTS record";
                db.execSQL(sqlTemp);
                db.execSQL(CREATE_TABLE_RECORD);
            } else if (oldVersion == 2 && newVersion == 3) {
                // Update version 2 to version 3
                sqlTemp = "CREATE TABLE temp_playlist_offline (songId TEXT,title TEXT,singerName TEXT,isHot TEXT,createdAt TEXT,recordCount TEXT,image TEXT,linkDemo TEXT,linkBeat TEXT,linkSubtitle TEXT,type TEXT,pathBeat TEXT,pathSub TEXT, singerid TEXT )";
                db.execSQL(sqlTemp);
                sqlTemp = "INSERT INTO temp_playlist_offline SELECT songId,title,singerName,isHot,createdAt,recordCount,image,linkDemo,linkBeat,linkSubtitle,type,pathBeat,pathSub,singerid FROM playlist_offline";
                db.execSQL(sqlTemp);
                sqlTemp = "DROP TABLE IF EXISTS playlist_offline";
                db.execSQL(sqlTemp);
                sqlTemp = CREATE_TABLE_PLAYLIST_OFFLINE;
                db.execSQL(sqlTemp);
                // The trailing NULL goes into _id, and SQLite assigns a new row id when NULL is
                // inserted into an integer primary key, so every copied row gets an id.
                sqlTemp = "INSERT INTO playlist_offline SELECT songId,title,singerName,isHot,createdAt,recordCount,image,linkDemo,linkBeat,linkSubtitle,type,pathBeat,pathSub,singerid,"
                        + null + " FROM " + TEMP_TABLE_PLAYLIST_OFFLINE;
                db.execSQL(sqlTemp);
                sqlTemp = "DROP TABLE IF EXISTS temp_playlist_offline";
                db.execSQL(sqlTemp);
            } else if (oldVersion == 1 && newVersion == 3) {
                // Update version 1 to version 3
                sqlTemp = "CREATE TABLE temp_playlist_offline (songId TEXT,title TEXT,singerName TEXT,isHot TEXT,createdAt TEXT,recordCount TEXT,image TEXT,linkDemo TEXT,linkBeat TEXT,linkSubtitle TEXT,type TEXT,pathBeat TEXT,pathSub TEXT )";
                db.execSQL(sqlTemp);
                sqlTemp = "INSERT INTO temp_playlist_offline SELECT songId,title,singerName,isHot,createdAt,recordCount,image,linkDemo,linkBeat,linkSubtitle,type,pathBeat,pathSub FROM playlist_offline";
                db.execSQL(sqlTemp);
                sqlTemp = "DROP TABLE IF EXISTS playlist_offline";
                db.execSQL(sqlTemp);
                sqlTemp = CREATE_TABLE_PLAYLIST_OFFLINE;
                db.execSQL(sqlTemp);
                sqlTemp = "INSERT INTO playlist_offline SELECT songId,title,singerName,isHot,createdAt,recordCount,image,linkDemo,linkBeat,linkSubtitle,type,pathBeat,pathSub,"
                        + null + "," + null + " FROM " + TEMP_TABLE_PLAYLIST_OFFLINE;
                db.execSQL(sqlTemp);
                sqlTemp = "DROP TABLE IF EXISTS temp_playlist_offline";
                db.execSQL(sqlTemp);
                sqlTemp = "DROP TABLE IF EXISTS record";
                db.execSQL(sqlTemp);
                db.execSQL(CREATE_TABLE_RECORD);
            }
        } catch (Exception e) {
            // If any statement fails, both tables are dropped with their data and onCreate builds
            // them again. The upgrade ends with the current layout, but all stored records and
            // playlist rows are lost.
            e.printStackTrace();
            String sqlTemp = "DROP TABLE IF EXISTS record";
            db.execSQL(sqlTemp);
            sqlTemp = "DROP TABLE IF EXISTS playlist_offline";
            db.execSQL(sqlTemp);
            onCreate(db);
        }
    }

    /**
     * Tries to open the file at DB_PATH plus DATABASE_NAME read-only and reports whether that
     * worked. The handle is closed at once, and a SQLiteException counts as false.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + DATABASE_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {

            Log.v(TAG, "Database not exist");
            e.printStackTrace();
        }

        if (checkDB != null) {

            checkDB.close();

        }
        return checkDB != null;
    }

    /**
     * Returns a cursor over the helper's writable database without closing it, because a closed
     * database would leave the cursor unusable; the caller closes the cursor.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        SQLiteDatabase db = getWritableDatabase();
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Unlike query, this closes the database after writing; the next getWritableDatabase call on
     * the helper opens it again.
     */
    public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(table, values, whereClause, whereArgs);
        db.close();
    }

}
