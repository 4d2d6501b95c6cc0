package vn.fentavio.okara.model;

import org.json.JSONObject;

/**
 * One timed word of a lyric line: "start" (absolute ms on the player's clock), "duration" (ms) and
 * "text" (e.g. "word "). A word without text, or with a missing or negative time, is invalid.
 */
public class KaraokeWord {
	private int start = -1;
	private int duration = -1;
	private String text = "";

	public KaraokeWord(JSONObject object) {
		if (object != null) {
			start = object.optInt("start", -1);
			duration = object.optInt("duration", -1);
			text = object.optString("text", "");
		}
	}

	public boolean isValid() {
		return start >= 0 && duration >= 0 && text.trim().length() > 0;
	}

	public int getStart() {
		return start;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * The word as stored, with its trailing space (none on a line's last word), so the words of a
	 * line joined give the sentence and measure as the line.
	 */
	public String getText() {
		return text;
	}
}
