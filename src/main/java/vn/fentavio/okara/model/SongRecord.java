/*
 * Extends Song with the state of one recording as it moves through mixing and upload. It stores
 * the paths of the recording, beat and mixed output, and the mix start and end times as
 * millisecond strings. It also keeps the server record id and link and a share flag. MixThread
 * reads and advances the state and the share flag, and writes each change back to the database.
 */
package vn.fentavio.okara.model;

public class SongRecord extends Song {

	private static final long serialVersionUID = -226703623385245924L;
	private String pathRecord;
	private String mixPath;
	/**
	 * mixStart and mixEnd hold System.currentTimeMillis values as decimal strings. MixThread
	 * parses mixStart with Long.parseLong and treats null, empty or non-numeric text as 0.
	 */
	private String mixStart;
	private String mixEnd;
	/**
	 * MixThread sets PROCESS while mixing, MIXED after a mix or a successful upload, UPLOADING
	 * during an upload, MIX_ERROR when mixing fails and UPDATE_ERROR when the upload fails.
	 */
	public static final int IS_DEFAULT = 0;
	public static final int IS_PROCESS = 1;
	public static final int IS_MIXED = 2;
	public static final int IS_UPLOADING = 3;
	public static final int IS_DONE = 4;
	public static final int IS_MIX_ERROR = 5;
	public static final int IS_UPDATE_ERROR = 6;
	private int state = IS_DEFAULT;
	public static final int IS_UPDATE = 1;

	public String getPathBeat() {
		return pathBeat;
	}

	public void setPathBeat(String pathBeat) {
		this.pathBeat = pathBeat;
	}

	private String pathBeat;
	private boolean isPlaying;

	private String id;
	/**
	 * Sent as record_id on upload when it is non-empty. It must not be null when uploadMix reads
	 * it.
	 */
	private String recordId;
	private String recordLink;
	/**
	 * MixThread uploads only while this equals IS_SHARE_RECORDED (1) and sets it to IS_SHARE_MIXED
	 * (2) after a successful upload.
	 */
	private int enableShare;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getRecordLink() {
		return recordLink;
	}

	public void setRecordLink(String recordLink) {
		this.recordLink = recordLink;
	}

	public int getEnableShare() {
		return enableShare;
	}

	public void setEnableShare(int enableShare) {
		this.enableShare = enableShare;
	}

	public static final int IS_SHARE_MIXED = 2;
	public static final int IS_SHARE_RECORDED = 1;

	public String getPathRecord() {
		return pathRecord;
	}

	public void setPathRecord(String pathRecord) {
		this.pathRecord = pathRecord;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	@Override
	public String toString() {
		// Shows only pathRecord and isPlaying, plus whatever the superclass toString returns.
		return "SongRecord [pathRecord=" + pathRecord + ", isPlaying="
				+ isPlaying + "] Song [this = " + super.toString() + "]";
	}

	public String getMixPath() {
		return mixPath;
	}

	public void setMixPath(String mixPath) {
		this.mixPath = mixPath;
	}

	public String getMixStart() {
		return mixStart;
	}

	public void setMixStart(String mixStart) {
		this.mixStart = mixStart;
	}

	public String getMixEnd() {
		return mixEnd;
	}

	public void setMixEnd(String mixEnd) {
		this.mixEnd = mixEnd;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
