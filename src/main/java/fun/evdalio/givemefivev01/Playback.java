/*
 * Describes one backing track: its title, uploader name, genre, source link, the folder and file
 * that locate the audio, and timing data held both as numbers (bpm, bpb, intro_end, outro_start,
 * song_end) and as strings (song_structure, songparts_bars, songparts_start, intro_outro_bars). It
 * has no logic of its own. Each getX/setX pair maps to the stored key x, for example getIntro_end
 * to "intro_end", so renaming an accessor detaches it from the data.
 */
package fun.evdalio.givemefivev01;

/**
 * A backing track from the "Playbacks" node; its audio file is Playbacks/<folder>/<file> in storage.
 * Filled by Firebase through the getters and setters below; the field names match the stored keys.
 */
public class Playback {
    /**
     * These are plain Strings, so whatever several values a song-part field holds arrive as one
     * text that this class never parses.
     */
    String title, user_name, genre, source_link, folder, file, key, date, song_structure, songparts_bars, songparts_start, intro_outro_bars;
    /**
     * Boxed Integers stay null when the stored record lacks the key, so bpm or song_end must be
     * null-checked before they are unboxed for arithmetic.
     */
    Integer bpm, bpb, intro_end, outro_start, song_end;

    /**
     * Firebase needs this public no-argument constructor to instantiate the object before filling
     * it through the setters.
     */
    public Playback() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getSource_link() {
        return source_link;
    }

    public void setSource_link(String source_link) {
        this.source_link = source_link;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSong_structure() {
        return song_structure;
    }

    public void setSong_structure(String song_structure) {
        this.song_structure = song_structure;
    }

    public String getSongparts_bars() {
        return songparts_bars;
    }

    public void setSongparts_bars(String songparts_bars) {
        this.songparts_bars = songparts_bars;
    }

    public String getSongparts_start() {
        return songparts_start;
    }

    public void setSongparts_start(String songparts_start) {
        this.songparts_start = songparts_start;
    }

    public String getIntro_outro_bars() {
        return intro_outro_bars;
    }

    public void setIntro_outro_bars(String intro_outro_bars) {
        this.intro_outro_bars = intro_outro_bars;
    }

    public Integer getBpm() {
        return bpm;
    }

    public void setBpm(Integer bpm) {
        this.bpm = bpm;
    }

    public Integer getBpb() {
        return bpb;
    }

    public void setBpb(Integer bpb) {
        this.bpb = bpb;
    }

    /**
     * May return null, as the field is boxed; compare with null before using it as a number.
     */
    public Integer getIntro_end() {
        return intro_end;
    }

    public void setIntro_end(Integer intro_end) {
        this.intro_end = intro_end;
    }

    public Integer getOutro_start() {
        return outro_start;
    }

    public void setOutro_start(Integer outro_start) {
        this.outro_start = outro_start;
    }

    public Integer getSong_end() {
        return song_end;
    }

    public void setSong_end(Integer song_end) {
        this.song_end = song_end;
    }
}
