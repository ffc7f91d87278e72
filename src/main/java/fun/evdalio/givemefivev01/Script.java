/*
 * Holds one script record: a titled set of selected poems with an optional backing track, plus
 * owner, team, editors, raters and participants with their counts, category, language and
 * completion state. Firebase maps each getX/setX pair to the stored key x, for example
 * getKey_playback to "key_playback". toString builds the list row text and is the only method with
 * logic.
 */
package fun.evdalio.givemefivev01;

/**
 * A record from the "Scripts" node: five poems and a backing track. Filled by Firebase through
 * the getters and setters below; the field names match the stored keys.
 */
public class Script {
    /**
     * editors, raters, participants and selected_poems are single Strings, so several entries
     * share one text value; the matching *_count Integers are separate fields, and nothing here
     * keeps each count in step with its list.
     */
    String title, user_id, user_name, team, key, key_playback, playback_title, selected_poems, editors, raters, date,
            participants;
    /**
     * Boxed Integers read back as null when a key is missing, so completion_state and the counts
     * must be null-checked before unboxing.
     */
    Integer category, language, completion_state, editors_count, raters_count, participants_count;

    /**
     * getValue(Script.class) needs this public no-argument constructor to create the instance
     * before the setters run.
     */
    public Script() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey_playback() {
        return key_playback;
    }

    public void setKey_playback(String key_playback) {
        this.key_playback = key_playback;
    }

    public String getPlayback_title() {
        return playback_title;
    }

    public void setPlayback_title(String playback_title) {
        this.playback_title = playback_title;
    }

    public String getSelected_poems() {
        return selected_poems;
    }

    public void setSelected_poems(String selected_poems) {
        this.selected_poems = selected_poems;
    }

    public String getEditors() {
        return editors;
    }

    public void setEditors(String editors) {
        this.editors = editors;
    }

    public String getRaters() {
        return raters;
    }

    public void setRaters(String raters) {
        this.raters = raters;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Integer getLanguage() {
        return language;
    }

    public void setLanguage(Integer language) {
        this.language = language;
    }

    public Integer getCompletion_state() {
        return completion_state;
    }

    public void setCompletion_state(Integer completion_state) {
        this.completion_state = completion_state;
    }

    public Integer getEditors_count() {
        return editors_count;
    }

    public void setEditors_count(Integer editors_count) {
        this.editors_count = editors_count;
    }

    public Integer getRaters_count() {
        return raters_count;
    }

    public void setRaters_count(Integer raters_count) {
        this.raters_count = raters_count;
    }

    /**
     * This text is what the script list built with simple_list_item_1 shows for each script.
     */
    @Override
    public String toString() {
        // The string starts empty, so a script without a backing track shows only its title and
        // owner.
        String playback_string = "";
        if (getPlayback_title() != null) {
            playback_string = "\n" + getPlayback_title();
        }
        // Example: title "Spring", user_name "Bob1" and playback_title "Slow" give
        // "Spring\n(Bob1)\nSlow"; with a null playback_title the text ends at "(Bob1)". A null
        // title prints as null.
        return getTitle() + "\n(" + getUser_name() + ")" + playback_string;
    }

    /**
     * participants and its count map to stored keys like every other pair, even though they sit
     * after toString.
     */
    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public Integer getParticipants_count() {
        return participants_count;
    }

    public void setParticipants_count(Integer participants_count) {
        this.participants_count = participants_count;
    }
}
