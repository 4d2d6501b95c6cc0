/*
 * Holds one lyric line: its start time, its text and its timed words. A line is built either empty
 * or from a JSON object with the keys startSentence, sentence and words. Parsing stops at the
 * first word that reports itself invalid and marks the whole line invalid, keeping the words read
 * before it. Duration is computed lazily from the last word.
 */
package vn.fentavio.okara.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KaraokeLine {
	private int start = 0;
	private int duration = 0;
	private String text = "";
	private List<KaraokeWord> words;
	private float width = 0;
	/**
	 * Cleared by a null JSON object or an invalid word, and never set back to true.
	 */
	private boolean isValid = true;
	/**
	 * Stays -1 until KaraokeLyric assigns the line's position in the lyric.
	 */
	private int index = -1;
	private Gender gender;

	public enum Gender {
		MALE, FEMALE, TOTAL, NONE
	}

	public KaraokeLine() {
		gender = Gender.NONE;
		words = new ArrayList<KaraokeWord>();
	}
	
	/**
	 * Leaves gender null, unlike the no-arg constructor, which sets NONE.
	 */
	public KaraokeLine(JSONObject object){
		words = new ArrayList<KaraokeWord>();
		if(object != null){
			// A missing key gives 0 for the start and an empty text instead of throwing.
			start = object.optInt("startSentence");
			text = object.optString("sentence");
			JSONArray array = object.optJSONArray("words");
			if(array != null){
				for (int i = 0; i < array.length(); i++) {
					KaraokeWord word = new KaraokeWord(array.optJSONObject(i));
					if (!word.isValid()) {
						isValid = false;
						break;
					}
					words.add(word);
				}
			}
		}else{
			isValid = false;
		}
	}
	
	public int getDuration() {
		// Zero means the duration has not been computed yet, so a result of 0 is recomputed on
		// every call. Example: a last word with start 3000 and duration 500 gives 3500. With no
		// words, get(-1) throws IndexOutOfBoundsException.
		if (duration == 0) {
			KaraokeWord lastWord = words.get(words.size() - 1);
			duration = lastWord.getStart() + lastWord.getDuration();
		}
		return duration;
	}
	
	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<KaraokeWord> getWords() {
		return words;
	}

	public void setWords(List<KaraokeWord> words) {
		this.words = words;
	}

	public float getWidth() {
		return width;
	}

	public boolean isValid() {
		return isValid;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

}
