/*
 * Holds the database file name and version, the table names, the two type values and the column
 * names that DbConnection uses to build its SQL, its ContentValues keys and its cursor lookups.
 */
package vn.fentavio.okara.database;

public interface IDatabaseConstance {
	public static final String DATABASE_NAME = "data";

	public static final int DATABASE_VERSION = 3;

	public static final String TABLE_PLAYLIST_OFFLINE = "playlist_offline";

	public static final String TABLE_RECORD = "record";

	public static final String TEMP_TABLE_PLAYLIST_OFFLINE = "temp_playlist_offline";

	/**
	 * The only two values DbConnection writes to the type column; they keep playlist entries and
	 * downloaded songs apart in one table.
	 */
	public static final String TYPE_OFFLINE = "offline";

	public static final String TYPE_PLAYLIST = "playlist";

	/**
	 * _id is the row key that record deletes and updates match on and that ORDER BY _id DESC sorts
	 * by.
	 */
	public static final String ID = "_id";

	public static final String SONGID = "songId";

	public static final String TITLE = "title";

	public static final String SINGERNAME = "singerName";

	public static final String ISHOT = "isHot";

	public static final String CREATEDAT = "createdAt";

	public static final String RECORDCOUNT = "recordCount";

	public static final String IMAGE = "image";

	public static final String LINKDEMO = "linkDemo";

	public static final String LINKBEAT = "linkBeat";

	public static final String LINKSUBTITLE = "linkSubtitle";

	public static final String SINGERID = "singerid";

	public static final String TYPE = "type";

	public static final String PATHBEAT = "pathBeat";

	public static final String PATHSUB = "pathSub";

	public static final String PATHRECORD = "pathRecord";

	/**
	 * The three mix constants name the columns pathMix, startMix and endMix, so the column names
	 * do not match the constant names.
	 */
	public static final String MIXPATH = "pathMix";

	public static final String MIXSTART = "startMix";

	public static final String MIXEND = "endMix";

	public static final String LINKRECORD = "linkRecord";


	public static final String STATE = "state";

	public static final String RECORDID = "recordId";

	public static final String RECORDLINK = "recordLink";

	public static final String ENABLESHARE = "enableShare";


}
