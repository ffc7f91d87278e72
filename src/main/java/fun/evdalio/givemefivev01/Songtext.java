/*
 * Holds one song text: its title, owner and script key, the playback title, the text both split
 * into songparts and whole, a link, sharing partners, editors, current editors and raters with
 * their counts, and Integer states. Firebase maps each getX/setX pair to the stored key x.
 * toString composes the list row from three pieces: the title, the owner unless hidden, and a line
 * naming who is editing now.
 */
package fun.evdalio.givemefivev01;

/**
 * A record from the "Songtexts" node; songparts holds the parts joined with "§". Filled by
 * Firebase through the getters and setters below; the field names match the stored keys.
 */
public class Songtext {
    /**
     * With the parts "A" and "B", songparts holds "A§B"; songtext is a separate field, and nothing
     * in this class keeps the two in step.
     */
    String title, user_id, user_name, user_name_script, team, key, key_script, playback_title, songparts, songtext, smule_link, sharing_partners, editors, editors_current, raters, date;
    /**
     * Boxed Integers stay null for missing keys; in that case toString prints
     * editors_current_count as null.
     */
    Integer category, language, completion_state, sharing_state, sharing_partners_count, editors_count, editors_current_count, raters_count;
    /**
     * Boolean, not boolean, so there are three states: true, false, and null for records without
     * the key.
     */
    Boolean hide_user_name;

    /**
     * Firebase needs this public no-argument constructor to create the object before it calls the
     * setters.
     */
    public Songtext() {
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

    public String getUser_name_script() {
        return user_name_script;
    }

    public void setUser_name_script(String user_name_script) {
        this.user_name_script = user_name_script;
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

    public String getKey_script() {
        return key_script;
    }

    public void setKey_script(String key_script) {
        this.key_script = key_script;
    }

    public String getPlayback_title() {
        return playback_title;
    }

    public void setPlayback_title(String playback_title) {
        this.playback_title = playback_title;
    }

    public String getSongparts() {
        return songparts;
    }

    public void setSongparts(String songparts) {
        this.songparts = songparts;
    }

    public String getSongtext() {
        return songtext;
    }

    public void setSongtext(String songtext) {
        this.songtext = songtext;
    }

    public String getSmule_link() {
        return smule_link;
    }

    public void setSmule_link(String smule_link) {
        this.smule_link = smule_link;
    }

    public String getSharing_partners() {
        return sharing_partners;
    }

    public void setSharing_partners(String sharing_partners) {
        this.sharing_partners = sharing_partners;
    }

    public String getEditors() {
        return editors;
    }

    public void setEditors(String editors) {
        this.editors = editors;
    }

    public String getEditors_current() {
        return editors_current;
    }

    public void setEditors_current(String editors_current) {
        this.editors_current = editors_current;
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

    public Integer getSharing_state() {
        return sharing_state;
    }

    public void setSharing_state(Integer sharing_state) {
        this.sharing_state = sharing_state;
    }

    public Integer getSharing_partners_count() {
        return sharing_partners_count;
    }

    public void setSharing_partners_count(Integer sharing_partners_count) {
        this.sharing_partners_count = sharing_partners_count;
    }

    public Integer getEditors_count() {
        return editors_count;
    }

    public void setEditors_count(Integer editors_count) {
        this.editors_count = editors_count;
    }

    public Integer getEditors_current_count() {
        return editors_current_count;
    }

    public void setEditors_current_count(Integer editors_current_count) {
        this.editors_current_count = editors_current_count;
    }

    public Integer getRaters_count() {
        return raters_count;
    }

    public void setRaters_count(Integer raters_count) {
        this.raters_count = raters_count;
    }

    /**
     * Returns the boxed value; callers must compare it with null before using it as a condition,
     * as toString does.
     */
    public Boolean getHide_user_name() {
        return hide_user_name;
    }

    public void setHide_user_name(Boolean hide_user_name) {
        this.hide_user_name = hide_user_name;
    }

    /**
     * This text is what the song text list built with simple_list_item_1 shows for each entry.
     */
    @Override
    public String toString() {
        String user_name_string = "\n(" + getUser_name() + ")";
        // The null check comes first because unboxing a null Boolean throws; null and false both
        // keep the name line.
        if (getHide_user_name() != null && getHide_user_name()) {
            user_name_string = "";
        }
        String editors_string = "";
        // Only values of two or more characters produce the editors line; a null, empty or
        // one-character editors_current adds nothing.
        if (getEditors_current() != null && getEditors_current().length() > 1) {
            // Example: editors_current "Bob1, Carol1" with count 2 gives "\n* 2 online: Bob1,
            // Carol1 *"; a null count prints as "null online".
            editors_string = "\n* " + getEditors_current_count() + " online: " + getEditors_current() + " *";
        }
        // Full example: title "Rain", user_name "Bob1", hide_user_name false and a null
        // editors_current give "Rain\n(Bob1)".
        return getTitle() + user_name_string + editors_string;
    }
}
