/*
 * Stores nine String values, each with a getter that returns the field as it is and a setter that
 * overwrites it, with no checks, so null or empty text passes through unchanged.
 */
package fun.evdalio.givemefivev01;

public class Adminpanel {
    /**
     * All nine fields are package-private and start as null, so same-package code can also read or
     * assign them directly and bypass the accessors. By suffix they form one version value, one
     * link, one update message, and main and invite texts for en, de and es.
     */
    String
            version_latest,
            link_app_store,
            message_update,
            message_main_en,
            message_main_de,
            message_main_es,
            message_invite_en,
            message_invite_de,
            message_invite_es;

    public String getVersion_latest() {
        return version_latest;
    }

    public void setVersion_latest(String version_latest) {
        this.version_latest = version_latest;
    }

    public String getLink_app_store() {
        return link_app_store;
    }

    public void setLink_app_store(String link_app_store) {
        this.link_app_store = link_app_store;
    }

    public String getMessage_update() {
        return message_update;
    }

    public void setMessage_update(String message_update) {
        this.message_update = message_update;
    }

    public String getMessage_main_en() {
        return message_main_en;
    }

    public void setMessage_main_en(String message_main_en) {
        this.message_main_en = message_main_en;
    }

    public String getMessage_main_de() {
        return message_main_de;
    }

    public void setMessage_main_de(String message_main_de) {
        this.message_main_de = message_main_de;
    }

    public String getMessage_main_es() {
        return message_main_es;
    }

    public void setMessage_main_es(String message_main_es) {
        this.message_main_es = message_main_es;
    }

    public String getMessage_invite_en() {
        return message_invite_en;
    }

    public void setMessage_invite_en(String message_invite_en) {
        this.message_invite_en = message_invite_en;
    }

    public String getMessage_invite_de() {
        return message_invite_de;
    }

    public void setMessage_invite_de(String message_invite_de) {
        this.message_invite_de = message_invite_de;
    }

    public String getMessage_invite_es() {
        return message_invite_es;
    }

    public void setMessage_invite_es(String message_invite_es) {
        this.message_invite_es = message_invite_es;
    }
}
