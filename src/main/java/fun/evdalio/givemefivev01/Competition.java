/*
 * Plain data holder with package-private fields and no methods; every field starts as null.
 */
package fun.evdalio.givemefivev01;

public class Competition {
    String key, key_storyboard, user_id, user_name, title, date_start, date_end, remarks, emotion, participants, sharing_partners;
    Integer category, fee, prize, participants_count, sharing_partners_count, sharing_state, language, state;
    Boolean publishable;
    String password;
}
