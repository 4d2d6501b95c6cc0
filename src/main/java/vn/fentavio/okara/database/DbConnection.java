/*
 * Stores song lists and recordings in a local SQLite database with two tables: playlist_offline,
 * where a type column separates playlist rows from downloaded offline rows, and record, which
 * holds recordings and their state. Each reading or writing method takes the shared static lock,
 * opens a database through the helper, runs one query or write, and closes again before returning,
 * so callers need no open step of their own. Reads walk a cursor row by row into Song or
 * SongRecord objects. Writes build ContentValues, and songValues is shared by the playlist_offline
 * inserts.
 */
package vn.fentavio.okara.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.model.SongRecord;

public class DbConnection implements IDatabaseConstance {

    private Context mContext;

    /**
     * Opens the database for each call; read methods close it through the helper, and write
     * methods close the SQLiteDatabase they got from it.
     */
    private DataBaseHelper mDBHelper;

    /**
     * Static, so every DbConnection instance synchronizes on this same object and no two of this
     * class's database methods run at once, even across instances.
     */
    public static String Lock = "dblock";

    private String[] dbColume = {"songId",
            "title", "singerName", "isHot", "createdAt", "recordCount",
            "image", "linkDemo", "linkBeat", "linkSubtitle", "type", "pathBeat", "pathSub"};

    public DbConnection(Context cnt) {
        synchronized (Lock) {
            mContext = cnt;
            mDBHelper = new DataBaseHelper(mContext);
        }
    }


    public void getMetaData() {
        synchronized (Lock) {
            String sql = "SELECT * FROM android_metadata";
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            // With no rows it returns at once, otherwise it walks the rows first; both paths close
            // the cursor and the helper before leaving.
            if (cursor.getCount() == 0) {
                cursor.close();
                mDBHelper.close();
                return;
            } else {
                cursor.moveToFirst();
                int no = cursor.getCount();
                int i;
                for (i = 0; i < no; i++) {
                    String d = cursor.getString(0);
                }
                cursor.close();
                mDBHelper.close();
            }
        }
    }

    /**
     * Returns every playlist_offline row, of both types, as a Song, in whatever order SQLite hands
     * back, since this query has no ORDER BY.
     */
    public ArrayList<Song> getAll() {
        synchronized (Lock) {
            String sql = "SELECT * FROM playlist_offline";
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            // An empty table gives a new empty list, never null, after closing the cursor and
            // helper.
            if (cursor.getCount() == 0) {
                cursor.close();
                mDBHelper.close();
                return new ArrayList<Song>();
            } else {
                // moveToFirst before the loop and moveToNext at the end of each pass walk the
                // cursor exactly getCount() times, so each row is read once.
                cursor.moveToFirst();
                int no = cursor.getCount();
                ArrayList<Song> songs = new ArrayList<Song>();
                for (int i = 0; i < no; i++) {

                    String songId = cursor.getString(cursor.getColumnIndex(SONGID));
                    String title = cursor.getString(cursor.getColumnIndex(TITLE));
                    String singername = cursor.getString(cursor.getColumnIndex(SINGERNAME));
                    Boolean isHot = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(ISHOT)));
                    String createdAt = cursor.getString(cursor.getColumnIndex(CREATEDAT));
                    // recordCount is read as text and parsed, so the column must hold a decimal
                    // number or Integer.parseInt throws NumberFormatException.
                    Integer recordCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex(RECORDCOUNT)));
                    String image = cursor.getString(cursor.getColumnIndex(IMAGE));
                    String linkdemo = cursor.getString(cursor.getColumnIndex(LINKDEMO));
                    String linkbeat = cursor.getString(cursor.getColumnIndex(LINKBEAT));
                    String linksubtitle = cursor.getString(cursor.getColumnIndex(LINKSUBTITLE));
                    String singerid = cursor.getString(cursor.getColumnIndex(SINGERID));

                    Song song = new Song();
                    song.setSong_id(songId);
                    song.setTitle(title);
                    song.setSinger_names(singername);
                    // The linkDemo column fills the song's video link, the reverse of what
                    // songValues writes.
                    song.setLink_video(linkdemo);
                    song.setLink_beat(linkbeat);
                    song.setLink_subtitle(linksubtitle);

                    String type = cursor.getString(cursor.getColumnIndex(TYPE));
                    String pathBeat = "";
                    String pathSub = "";

                    // Any exception while reading pathBeat or pathSub is printed and swallowed, so
                    // such a row is still added to the list.
                    try {
                        pathBeat = cursor.getString(cursor.getColumnIndex(PATHBEAT));
                        pathSub = cursor.getString(cursor.getColumnIndex(PATHSUB));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    songs.add(song);
                    cursor.moveToNext();
                }

                cursor.close();
                // The helper is closed too, not only the cursor, so the next call opens the
                // database again through it.
                mDBHelper.close();

                return songs;
            }
        }
    }


    /**
     * Returns only rows whose type is offline, highest _id first: rows with _id 3, 7 and 5 come
     * back as 7, 5, 3.
     */
    public ArrayList<Song> getAllSongOffline() {
        synchronized (Lock) {
            String sql = "SELECT * FROM playlist_offline ORDER BY _id DESC";
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() == 0) {
                cursor.close();
                mDBHelper.close();
                return new ArrayList<Song>();
            } else {
                cursor.moveToFirst();
                int no = cursor.getCount();
                ArrayList<Song> songs = new ArrayList<Song>();
                for (int i = 0; i < no; i++) {

                    // type is compared in Java rather than in the query, so every row is fetched
                    // and rows of other types are skipped here.
                    String type = cursor.getString(cursor.getColumnIndex(TYPE));

                    if (type.equals(TYPE_OFFLINE)) {
                        String songId = cursor
                                .getString(cursor.getColumnIndex(SONGID));
                        String title = cursor.getString(cursor
                                .getColumnIndex(TITLE));
                        String singername = cursor
                                .getString(cursor.getColumnIndex(SINGERNAME));
                        Boolean isHot = Boolean
                                .parseBoolean(cursor.getString(cursor
                                        .getColumnIndex(ISHOT)));
                        String createdAt = cursor.getString(cursor
                                .getColumnIndex(CREATEDAT));
                        Integer recordCount = Integer
                                .parseInt(cursor.getString(cursor
                                        .getColumnIndex(RECORDCOUNT)));
                        String image = cursor.getString(cursor
                                .getColumnIndex(IMAGE));
                        String linkdemo = cursor.getString(cursor
                                .getColumnIndex(LINKDEMO));
                        String linkbeat = cursor.getString(cursor
                                .getColumnIndex(LINKBEAT));
                        String linksubtitle = cursor.getString(cursor
                                .getColumnIndex(LINKSUBTITLE));
                        String singerid = cursor
                                .getString(cursor.getColumnIndex(SINGERID));

                        Song song = new Song();
                        song.setSong_id(songId);
                        song.setTitle(title);
                        song.setSinger_names(singername);
                        song.setLink_video(linkdemo);
                        song.setLink_beat(linkbeat);
                        song.setLink_subtitle(linksubtitle);

                        String pathBeat = "";
                        String pathSub = "";

                        try {
                            pathBeat = cursor.getString(cursor
                                    .getColumnIndex(PATHBEAT));
                            pathSub = cursor.getString(cursor
                                    .getColumnIndex(PATHSUB));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        songs.add(song);
                    }
                    // moveToNext sits outside the if so skipped rows still advance the cursor;
                    // inside it, a skipped row would be read again on every remaining pass.
                    cursor.moveToNext();
                }

                cursor.close();
                mDBHelper.close();

                return songs;
            }
        }
    }


    /**
     * Returns only rows whose type is playlist, in the order SQLite returns them, because this
     * query has no ORDER BY, unlike getAllSongOffline.
     */
    public ArrayList<Song> getAllSongList() {
        synchronized (Lock) {
            String sql = "SELECT * FROM playlist_offline";
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() == 0) {
                cursor.close();
                mDBHelper.close();
                return new ArrayList<Song>();
            } else {
                cursor.moveToFirst();
                int no = cursor.getCount();
                ArrayList<Song> songs = new ArrayList<Song>();
                for (int i = 0; i < no; i++) {

                    String type = cursor.getString(cursor
                            .getColumnIndex(TYPE));

                    // Same filter-in-Java pattern as getAllSongOffline, here keeping playlist
                    // rows.
                    if (type.equals(TYPE_PLAYLIST)) {
                        String songId = cursor
                                .getString(cursor.getColumnIndex(SONGID));
                        String title = cursor.getString(cursor
                                .getColumnIndex(TITLE));
                        String singername = cursor
                                .getString(cursor.getColumnIndex(SINGERNAME));
                        Boolean isHot = Boolean
                                .parseBoolean(cursor.getString(cursor
                                        .getColumnIndex(ISHOT)));
                        String createdAt = cursor.getString(cursor
                                .getColumnIndex(CREATEDAT));
                        Integer recordCount = Integer
                                .parseInt(cursor.getString(cursor
                                        .getColumnIndex(RECORDCOUNT)));
                        String image = cursor.getString(cursor
                                .getColumnIndex(IMAGE));
                        String linkdemo = cursor.getString(cursor
                                .getColumnIndex(LINKDEMO));
                        String linkbeat = cursor.getString(cursor
                                .getColumnIndex(LINKBEAT));
                        String linksubtitle = cursor.getString(cursor
                                .getColumnIndex(LINKSUBTITLE));
                        String singerid = cursor
                                .getString(cursor.getColumnIndex(SINGERID));

                        Song song = new Song();
                        song.setSong_id(songId);
                        song.setTitle(title);
                        song.setSinger_names(singername);
                        song.setLink_video(linkdemo);
                        song.setLink_beat(linkbeat);
                        song.setLink_subtitle(linksubtitle);

                        String pathBeat = "";
                        String pathSub = "";

                        try {
                            pathBeat = cursor.getString(cursor
                                    .getColumnIndex(PATHBEAT));
                            pathSub = cursor.getString(cursor
                                    .getColumnIndex(PATHSUB));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        songs.add(song);
                    }
                    cursor.moveToNext();
                }

                cursor.close();
                mDBHelper.close();

                return songs;
            }
        }
    }

    /**
     * get all records whose state is 0 to 3 and whose enableShare is not 2
     */
    public ArrayList<SongRecord> getAllRecordNotFinished() {
        synchronized (Lock) {
            // Rows whose enableShare is NULL are left out as well, since NULL<>2 is not true in
            // SQL.
            String query = "SELECT * FROM record WHERE ((STATE=0) OR (STATE=1) OR (STATE=2) OR (STATE=3)) AND (enableShare<>2)";
            return getAllRecord(query);
        }
    }

    /**
     * get all records, newest first
     */
    public ArrayList<SongRecord> getAllRecord() {
        synchronized (Lock) {
            String query = "SELECT * FROM record ORDER BY _id DESC";
            // This overload holds Lock while calling getAllRecord(String), which takes it again;
            // Java monitors are reentrant, so the nested synchronized does not block.
            return getAllRecord(query);
        }
    }


    /**
     * get all records with the given state, or all records when state = -1
     */
    public ArrayList<SongRecord> getAllRecord(int _state) {
        synchronized (Lock) {
            // For _state 2 the clause becomes (STATE=2) OR (2=-1), matching only state 2; for -1
            // it becomes (STATE=-1) OR (-1=-1), which is true for every row.
            String query = "SELECT * FROM record WHERE (STATE=" + _state + ") OR (" + _state + "=-1)";
            return getAllRecord(query);
        }
    }

    /**
     * Runs any record-table query and maps each row to a SongRecord; the query must return the
     * record columns read below, such as with SELECT *, since getColumnIndex gives -1 for a
     * missing column and reading it throws.
     */
    public ArrayList<SongRecord> getAllRecord(String query) {
        synchronized (Lock) {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.getCount() == 0) {
                cursor.close();
                mDBHelper.close();
                return new ArrayList<SongRecord>();
            } else {
                cursor.moveToFirst();
                int no = cursor.getCount();
                ArrayList<SongRecord> records = new ArrayList<SongRecord>();
                for (int i = 0; i < no; i++) {

                    String songId = cursor.getString(cursor
                            .getColumnIndex(SONGID));
                    String title = cursor.getString(cursor
                            .getColumnIndex(TITLE));
                    String singername = cursor
                            .getString(cursor.getColumnIndex(SINGERNAME));
                    Boolean isHot = Boolean
                            .parseBoolean(cursor.getString(cursor
                                    .getColumnIndex(ISHOT)));
                    String createdAt = cursor.getString(cursor
                            .getColumnIndex(CREATEDAT));
                    // recordCount is parsed here too, so a record row needs a numeric recordCount;
                    // addRecord always writes 0.
                    Integer recordCount = Integer
                            .parseInt(cursor.getString(cursor
                                    .getColumnIndex(RECORDCOUNT)));
                    String image = cursor.getString(cursor
                            .getColumnIndex(IMAGE));
                    String linkdemo = cursor.getString(cursor
                            .getColumnIndex(LINKDEMO));
                    String linkbeat = cursor.getString(cursor
                            .getColumnIndex(LINKBEAT));
                    String linksubtitle = cursor.getString(cursor
                            .getColumnIndex(LINKSUBTITLE));

                    String pathRecord = cursor.getString(cursor
                            .getColumnIndex(PATHRECORD));
                    String mixPath = cursor.getString(cursor
                            .getColumnIndex(MIXPATH));
                    String mixStart = cursor.getString(cursor
                            .getColumnIndex(MIXSTART));
                    String mixEnd = cursor.getString(cursor
                            .getColumnIndex(MIXEND));
                    String state = cursor.getString(cursor
                            .getColumnIndex(STATE));
                    String recordId = cursor.getString(cursor
                            .getColumnIndex(RECORDID));
                    String recordLink = cursor.getString(cursor
                            .getColumnIndex(RECORDLINK));

                    String enableShare = cursor.getString(cursor
                            .getColumnIndex(ENABLESHARE));

                    // _id is read as an integer and turned into text, the form in which
                    // deleteRecord and updateRecord pass it back as the key.
                    String id = String.valueOf(cursor.getInt(cursor
                            .getColumnIndex(ID)));

                    String pathBeat = cursor.getString(cursor.getColumnIndex(PATHBEAT));

                    SongRecord record = new SongRecord();
                    record.setTitle(title);
                    record.setPathRecord(pathRecord);
                    record.setMixPath(mixPath);
                    record.setMixStart(mixStart);
                    record.setMixEnd(mixEnd);
                    // enableShare must hold an integer string; a NULL column makes
                    // Integer.parseInt throw NumberFormatException.
                    record.setEnableShare(Integer.parseInt(enableShare));
                    record.setRecordId(recordId);
                    record.setRecordLink(recordLink);
                    record.setPathBeat(pathBeat);
                    record.setId(id);
                    // A NULL or empty state falls back to SongRecord.IS_DEFAULT; any other value
                    // must parse as an int, so "2" gives state 2.
                    if (state == null || state.equalsIgnoreCase("")) {
                        record.setState(SongRecord.IS_DEFAULT);
                    } else {
                        record.setState(Integer.parseInt(state));
                    }
                    records.add(record);
                    cursor.moveToNext();
                }

                cursor.close();
                mDBHelper.close();

                return records;
            }
        }
    }


    /**
     * Adds one playlist row with empty pathBeat and pathSub; this method does not look for an
     * existing row with the same songId first.
     */
    public void addSongToPlaylist(Song song) {
        synchronized (Lock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            ContentValues values = songValues(song, TYPE_PLAYLIST, "", "");
            db.insert(TABLE_PLAYLIST_OFFLINE, null, values);

            // Writes close the SQLiteDatabase itself rather than the helper.
            db.close();

        }
    }


    /**
     * Replaces the whole playlist: all playlist rows are deleted, then each song in the list is
     * inserted, while offline rows stay. A null or empty list returns before the delete, so it
     * leaves the current playlist as it is; deleteSongAll(TYPE_PLAYLIST) is what clears it.
     */
    public void addPlaylist(ArrayList<Song> listsongs) {

        synchronized (Lock) {
            if (listsongs == null || listsongs.size() == 0) {
                return;
            }

            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            db.execSQL("delete from " + TABLE_PLAYLIST_OFFLINE + " where type ='" + TYPE_PLAYLIST + "'");

            for (Song song : listsongs) {
                ContentValues values = songValues(song, TYPE_PLAYLIST, "", "");

                db.insert(TABLE_PLAYLIST_OFFLINE, null, values);
            }

            db.close();

        }
    }

    public void deleteSong(Song song, String type) {
        synchronized (Lock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            // Only the rows of the given type go: removing a song from the playlist keeps its
            // offline copy, and the reverse.
            db.delete(TABLE_PLAYLIST_OFFLINE, SONGID + " = ? AND " + TYPE + " = ?", new String[]{song.getSong_id(), type});

            db.close();
        }
    }

    /**
     * Removes every row of the given type, so TYPE_OFFLINE clears all downloads while playlist
     * rows stay; the type is bound as a parameter.
     */
    public void deleteSongAll(String type) {
        synchronized (Lock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            db.execSQL("delete from " + TABLE_PLAYLIST_OFFLINE + " where type = ?", new Object[]{type});

            db.close();
        }
    }


    /**
     * Deletes the record row whose _id equals record.getId(); a null record does nothing, and an
     * id that matches no row deletes nothing.
     */
    public void deleteRecord(SongRecord record) {
        synchronized (Lock) {
            if (record == null) {
                return;
            }

            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            db.execSQL("delete from " + TABLE_RECORD + " where " + ID + " = ?", new Object[]{record.getId()});

            db.close();
        }
    }


    /**
     * Inserts a new record row and returns its row id from SQLiteDatabase.insert, which is -1 when
     * the insert fails; that id, as text, is the key updateRecord takes.
     */
    public long addRecord(SongRecord song) {
        synchronized (Lock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(TITLE, song.getTitle());
            // recordCount starts at 0, which keeps the parse in getAllRecord(String) from failing;
            // pathMix, startMix and endMix are not written here, and updateRecord is what sets
            // them.
            values.put(RECORDCOUNT, 0);
            values.put(PATHRECORD, song.getPathRecord());
            values.put(STATE, song.getState());
            values.put(RECORDID, song.getRecordId());
            values.put(RECORDLINK, song.getRecordLink());
            values.put(ENABLESHARE, song.getEnableShare());
            values.put(PATHBEAT, song.getPathBeat());
            long id = db.insert(TABLE_RECORD, null, values);

            db.close();
            Log.d("addRecord " + id, song.toString());
            return id;
        }
    }

    /**
     * update the record row with the given _id
     */
    public void updateRecord(SongRecord song, String id) {
        synchronized (Lock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            // Every listed column is overwritten, so a null field value becomes NULL in the row;
            // recordCount and _id keep their values, and if no row has this _id nothing changes.
            ContentValues values = new ContentValues();
            values.put(TITLE, song.getTitle());
            values.put(PATHRECORD, song.getPathRecord());
            values.put(MIXPATH, song.getMixPath());
            values.put(MIXSTART, song.getMixStart());
            values.put(MIXEND, song.getMixEnd());
            values.put(STATE, song.getState());
            values.put(RECORDID, song.getRecordId());
            values.put(RECORDLINK, song.getRecordLink());
            values.put(ENABLESHARE, song.getEnableShare());
            values.put(PATHBEAT, song.getPathBeat());

            db.update(TABLE_RECORD, values, ID + "=?", new String[]{id});

            db.close();

            Log.d("update Record", song.toString());
            System.out.println(song.toString());
        }

    }

    /**
     * Stores a downloaded song as an offline row with the local beat and subtitle file paths the
     * caller gives; getAllSongOffline returns such rows.
     */
    public void addSongDownloadOffline(Song song, String pathBeat,
                                       String pathSub) {
        synchronized (Lock) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            ContentValues values = songValues(song, TYPE_OFFLINE, pathBeat, pathSub);
            db.insert(TABLE_PLAYLIST_OFFLINE, null, values);

            db.close();
        }

    }


    /**
     * The columns of one playlist_offline row. The song's video link goes in linkDemo.
     */
    private ContentValues songValues(Song song, String type, String pathBeat, String pathSub) {
        ContentValues values = new ContentValues();
        values.put(SONGID, song.getSong_id());
        values.put(TITLE, song.getTitle());
        values.put(SINGERNAME, song.getSinger_names());
        values.put(LINKDEMO, song.getLink_video());
        values.put(LINKBEAT, song.getLink_beat());
        values.put(LINKSUBTITLE, song.getLink_subtitle());
        // Every playlist_offline row starts with recordCount 0, which the read methods'
        // Integer.parseInt relies on; isHot, createdAt, image and singerid are not written.
        values.put(RECORDCOUNT, 0);
        values.put(TYPE, type);
        values.put(PATHBEAT, pathBeat);
        values.put(PATHSUB, pathSub);
        return values;
    }

    /**
     * Closes the helper under the same lock, so it cannot close the database while another method
     * of this class is using it.
     */
    public void close() {
        synchronized (Lock) {
            mDBHelper.close();
        }
    }
}
