/*
 * Builds the ordered list of KaraokeLine objects from a JSON array and numbers each line with its
 * array position. A null array leaves the list empty.
 */
package vn.fentavio.okara.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class KaraokeLyric {

	private int index = 0;
	private List<KaraokeLine> lines = new ArrayList<KaraokeLine>();

	public KaraokeLyric() {
	}

	public KaraokeLyric(JSONArray array) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject returns null for an entry that is not an object. That entry still
			// yields a line, marked invalid, so the indexes stay aligned with the array.
			KaraokeLine line = new KaraokeLine(array.optJSONObject(i));
			line.setIndex(i);
			lines.add(line);
		}

	}

	public List<KaraokeLine> getLines() {
		return lines;
	}

	public void setLines(List<KaraokeLine> lines) {
		this.lines = lines;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
