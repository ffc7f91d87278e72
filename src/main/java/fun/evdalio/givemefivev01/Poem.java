/*
 * Holds one poem record with getters and setters for its fields; NotificationSelectFragment builds
 * it from the Poems path with DataSnapshot.getValue(Poem.class). Every field is a boxed type, so a
 * field missing from the stored record stays null instead of taking a primitive default. toString
 * supplies the text a list row shows: the title, the author's name unless hidden, and a line
 * naming the current editors.
 */
package fun.evdalio.givemefivev01;

public class Poem {
    String title;
    String poem;
    String user_name;
    String team;
    String user_id;
    String key;
    String key_storyboard;
    String user_name_storyboard;
    /**
     * Compared in the notification list with the language spinner's position (0 EN to 5 XX).
     */
    Integer language;
    String emotion;
    Integer category;
    /**
     * The notification list opens the input screen below 100 and the output screen at 100 or more.
     */
    Integer completion_state;
    /**
     * The notification list opens the poem only when this equals 1000; any other value shows a
     * message instead.
     */
    Integer sharing_state;
    String sharing_partners;
    Integer sharing_partners_count;
    Boolean publishable;
    String password;
    String editors;
    Integer editors_count;
    /**
     * Read by toString, which shows it only when it is longer than one character.
     */
    String editors_current;
    Integer editors_current_count;
    String raters;
    Integer raters_count;
    Integer rating;
    String golden_feathers;
    Integer golden_feathers_count;
    /**
     * Only Boolean.TRUE hides the name in toString; null and false both show it.
     */
    Boolean hide_user_name;
    Integer selection_position;
    String remarks;
    String date;

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getKey_storyboard() {
        return key_storyboard;
    }

    public void setKey_storyboard(String key_storyboard) {
        this.key_storyboard = key_storyboard;
    }

    public String getUser_name_storyboard() {
        return user_name_storyboard;
    }

    public void setUser_name_storyboard(String user_name_storyboard) {
        this.user_name_storyboard = user_name_storyboard;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmotion() {
        return emotion;
    }

    public void setEmotion(String emotion) {
        this.emotion = emotion;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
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

    public String getSharing_partners() {
        return sharing_partners;
    }

    public void setSharing_partners(String sharing_partners) {
        this.sharing_partners = sharing_partners;
    }

    public Integer getSharing_partners_count() {
        return sharing_partners_count;
    }

    public void setSharing_partners_count(Integer sharing_partners_count) {
        this.sharing_partners_count = sharing_partners_count;
    }

    public Boolean getPublishable() {
        return publishable;
    }

    public void setPublishable(Boolean publishable) {
        this.publishable = publishable;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEditors() {
        return editors;
    }

    public void setEditors(String editors) {
        this.editors = editors;
    }

    public Integer getEditors_count() {
        return editors_count;
    }

    public void setEditors_count(Integer editors_count) {
        this.editors_count = editors_count;
    }

    public String getEditors_current() {
        return editors_current;
    }

    public void setEditors_current(String editors_current) {
        this.editors_current = editors_current;
    }

    public Integer getEditors_current_count() {
        return editors_current_count;
    }

    public void setEditors_current_count(Integer editors_current_count) {
        this.editors_current_count = editors_current_count;
    }

    public Integer getLanguage() {
        return language;
    }

    public void setLanguage(Integer language) {
        this.language = language;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public String getRaters() {
        return raters;
    }

    public void setRaters(String raters) {
        this.raters = raters;
    }

    public Integer getRaters_count() {
        return raters_count;
    }

    public void setRaters_count(Integer raters_count) {
        this.raters_count = raters_count;
    }

    public String getGolden_feathers() {
        return golden_feathers;
    }

    public void setGolden_feathers(String golden_feathers) {
        this.golden_feathers = golden_feathers;
    }

    public Integer getGolden_feathers_count() {
        return golden_feathers_count;
    }

    public void setGolden_feathers_count(Integer golden_feathers_count) {
        this.golden_feathers_count = golden_feathers_count;
    }

    public Boolean getHide_user_name() {
        return hide_user_name;
    }

    public void setHide_user_name(Boolean hide_user_name) {
        this.hide_user_name = hide_user_name;
    }

    public Integer getSelection_position() {
        return selection_position;
    }

    public void setSelection_position(Integer selection_position) {
        this.selection_position = selection_position;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPoem() {
        return poem;
    }

    public void setPoem(String poem) {
        this.poem = poem;
    }

    /**
     * Builds the row text in three parts. With title "Rain", user name "u1", editors_current "a,b"
     * and a count of 2, it gives "Rain\n(u1)\n* 2 online: a,b *".
     */
    @Override
    public String toString() {
        // A null title or user name is joined as the text "null".
        String user_name_string = "\n(" + getUser_name() + ")";
        if (getHide_user_name() != null && getHide_user_name()) {
            user_name_string = "";
        }
        String editors_string = "";
        // A value of one character or less adds no editors line, so an empty or single-character
        // value shows nothing.
        if (getEditors_current() != null && getEditors_current().length() > 1) {
            editors_string = "\n* " + getEditors_current_count() + " online: " + editors_current + " *";
        }
        return getTitle() + user_name_string + editors_string;
    }
}
