/*
 * A serializable song with a title, singer names, links to the beat, video and subtitle, and an
 * id. Equality and hashing use song_id alone, so two songs with the same id count as the same song
 * in sets and maps.
 */
package vn.fentavio.okara.model;

import java.io.Serializable;
import java.util.Objects;

public class Song extends BaseModel implements Serializable, Cloneable{

	/**
	 * Changing this value makes earlier serialized Song or SongRecord data unreadable.
	 */
	private static final long serialVersionUID = -3752786067288643608L;

	private String title;
	private String singer_names;
	private String link_beat;
	private String link_video;
	private String link_subtitle;

	private String song_id;

	public String getSong_id() {
		return song_id;
	}

	public void setSong_id(String song_id) {
		this.song_id = song_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink_beat() {
		return link_beat;
	}

	public void setLink_beat(String link_beat) {
		this.link_beat = link_beat;
	}

	public String getLink_video() {
		return link_video;
	}

	public void setLink_video(String link_video) {
		this.link_video = link_video;
	}

	public String getLink_subtitle() {
		return link_subtitle;
	}

	public void setLink_subtitle(String link_subtitle) {
		this.link_subtitle = link_subtitle;
	}

	public String getSinger_names() {
		return singer_names;
	}

	public void setSinger_names(String singer_names) {
		this.singer_names = singer_names;
	}

	@Override
	public boolean equals(Object o) {
		// Two songs are equal when their song_id values match, including when both are null,
		// whatever the other fields hold. Because instanceof accepts subclasses, a SongRecord and
		// a Song with the same id compare equal.
		return o instanceof Song && Objects.equals(song_id, ((Song) o).song_id);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only song_id, which gives 0 when it is null.
		return Objects.hashCode(song_id);
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
}
