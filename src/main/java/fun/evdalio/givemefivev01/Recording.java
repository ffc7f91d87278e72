package fun.evdalio.givemefivev01;

/**
 * A record from the "Recordings" node: the link of a user's recording of a song text. Filled by
 * Firebase through the getters and setters below; the field names match the stored keys.
 */
public class Recording {
    /**
     * key repeats the push key that RecordingInputPopup uses as the child name, so the record
     * carries its own node name.
     */
    String user_id, user_name, key_songtext, title, link, date, key;
    Integer category;

    /**
     * Firebase needs this public no-argument constructor to create a Recording from a snapshot.
     */
    public Recording() {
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

    public String getKey_songtext() {
        return key_songtext;
    }

    public void setKey_songtext(String key_songtext) {
        this.key_songtext = key_songtext;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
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

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    /**
     * This text is what the recording list built with simple_list_item_1 shows for each entry.
     */
    @Override
    public String toString() {
        return getTitle() + "\n(" + getUser_name() + ", " + getDate() + ")";
    }
}
