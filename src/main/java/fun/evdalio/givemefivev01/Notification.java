/*
 * Carries one notification record between the app and the database: the acting user, the action,
 * up to two objects with their keys, several text fields, three Integer values, its own key and a
 * date. Firebase maps each getX/setX pair to the key x, so getKey_object_2 reads and writes
 * "key_object_2", and renaming an accessor cuts it off from the stored key. toString turns the
 * record into the text of one list row.
 */
package fun.evdalio.givemefivev01;

/**
 * A record from the "Notifications" node, filled by Firebase through the getters and setters
 * below; the field names match the stored keys.
 */
public class Notification {
    /**
     * All fields are package-private, so Firebase reaches them only through the public accessors
     * below; a stored key with no matching accessor is skipped when reading.
     */
    String user_id, user_name, action, object, key_object, object_2, key_object_2, user_id_object, user_name_object, title, poem, emotion, keywords, message, key, date;
    /**
     * Boxed Integer, not int, so a record without language, priority or prize reads back as null
     * instead of 0; callers that unbox these must check for null first.
     */
    Integer language, priority, prize;

    /**
     * Firebase's getValue(Notification.class) needs this public no-argument constructor to create
     * the object before it calls the setters.
     */
    public Notification() {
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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getKey_object() {
        return key_object;
    }

    public void setKey_object(String key_object) {
        this.key_object = key_object;
    }

    public String getObject_2() {
        return object_2;
    }

    public void setObject_2(String object_2) {
        this.object_2 = object_2;
    }

    public String getKey_object_2() {
        return key_object_2;
    }

    public void setKey_object_2(String key_object_2) {
        this.key_object_2 = key_object_2;
    }

    public String getUser_id_object() {
        return user_id_object;
    }

    public void setUser_id_object(String user_id_object) {
        this.user_id_object = user_id_object;
    }

    public String getUser_name_object() {
        return user_name_object;
    }

    public void setUser_name_object(String user_name_object) {
        this.user_name_object = user_name_object;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPoem() {
        return poem;
    }

    public void setPoem(String poem) {
        this.poem = poem;
    }

    public String getEmotion() {
        return emotion;
    }

    public void setEmotion(String emotion) {
        this.emotion = emotion;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public Integer getLanguage() {
        return language;
    }

    public void setLanguage(Integer language) {
        this.language = language;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getPrize() {
        return prize;
    }

    public void setPrize(Integer prize) {
        this.prize = prize;
    }

    /**
     * This text is what the notification list built with simple_list_item_1 shows for each entry.
     */
    @Override
    public String toString() {
        // A null field prints as the text null: message "Hi", user_name "Bob1" and a null date
        // give "Hi\n(Bob1, null)".
        return getMessage() + "\n(" + getUser_name() + ", " + getDate() + ")";
    }
}
