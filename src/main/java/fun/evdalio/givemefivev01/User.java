/*
 * Holds one user profile: identity and contact strings, user_name_low (which the sign-up tests
 * expect to be the lowercased user name), profile texts, age, two point totals, five counters, an
 * admin flag and ten more Boolean flags. Firebase maps each getX/setX pair to the stored key x,
 * for example getPoints_collected to "points_collected". toString gives the list row: the user
 * name, plus the real name in brackets when one is set.
 */
package fun.evdalio.givemefivev01;

/**
 * A record from the "Users" node, stored under the user's uid and filled by Firebase through the
 * getters and setters below; the field names match the stored keys.
 */
public class User {
    /**
     * user_name_low is stored, not computed here, and setUser_name does not update it, so whoever
     * writes a user must set both; the tests expect "Bob1" to be paired with "bob1".
     */
    String user_id, user_name, user_name_low, email, name, date, status, introduction, gender, country, city;
    /**
     * Boxed so a missing key stays null; in the tests a new sign-up reads back points_collected as
     * 0, not null.
     */
    Integer age, points_collected, points_calculated, count_love, count_liberty, count_nature, count_hope, count_faith;
    /**
     * Boolean objects allow null as a third state; unboxing one that was never stored throws, so
     * check for null or compare with Boolean.TRUE.
     */
    Boolean admin, german, english, spanish, portuguese, french, others, read, write, music, sing;

    /**
     * Firebase needs this public no-argument constructor for getValue(User.class).
     */
    public User() {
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

    /**
     * Returns whatever was stored; no case conversion happens in this class.
     */
    public String getUser_name_low() {
        return user_name_low;
    }

    public void setUser_name_low(String user_name_low) {
        this.user_name_low = user_name_low;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public Integer getPoints_collected() {
        return points_collected;
    }

    public void setPoints_collected(Integer points_collected) {
        this.points_collected = points_collected;
    }

    public Integer getPoints_calculated() {
        return points_calculated;
    }

    public void setPoints_calculated(Integer points_calculated) {
        this.points_calculated = points_calculated;
    }

    public Integer getCount_love() {
        return count_love;
    }

    public void setCount_love(Integer count_love) {
        this.count_love = count_love;
    }

    public Integer getCount_liberty() {
        return count_liberty;
    }

    public void setCount_liberty(Integer count_liberty) {
        this.count_liberty = count_liberty;
    }

    public Integer getCount_nature() {
        return count_nature;
    }

    public void setCount_nature(Integer count_nature) {
        this.count_nature = count_nature;
    }

    public Integer getCount_hope() {
        return count_hope;
    }

    public void setCount_hope(Integer count_hope) {
        this.count_hope = count_hope;
    }

    public Integer getCount_faith() {
        return count_faith;
    }

    public void setCount_faith(Integer count_faith) {
        this.count_faith = count_faith;
    }

    /**
     * A null admin flag only means the key is absent from the record; this class does not turn it
     * into false.
     */
    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public Boolean getGerman() {
        return german;
    }

    public void setGerman(Boolean german) {
        this.german = german;
    }

    public Boolean getEnglish() {
        return english;
    }

    public void setEnglish(Boolean english) {
        this.english = english;
    }

    public Boolean getSpanish() {
        return spanish;
    }

    public void setSpanish(Boolean spanish) {
        this.spanish = spanish;
    }

    public Boolean getPortuguese() {
        return portuguese;
    }

    public void setPortuguese(Boolean portuguese) {
        this.portuguese = portuguese;
    }

    public Boolean getFrench() {
        return french;
    }

    public void setFrench(Boolean french) {
        this.french = french;
    }

    public Boolean getOthers() {
        return others;
    }

    public void setOthers(Boolean others) {
        this.others = others;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Boolean getWrite() {
        return write;
    }

    public void setWrite(Boolean write) {
        this.write = write;
    }

    public Boolean getMusic() {
        return music;
    }

    public void setMusic(Boolean music) {
        this.music = music;
    }

    public Boolean getSing() {
        return sing;
    }

    public void setSing(Boolean sing) {
        this.sing = sing;
    }

    /**
     * This text is what the user list built with simple_list_item_1 shows for each user.
     */
    @Override
    public String toString() {
        String name_string = "";
        // Both null and empty names are skipped, so a user without a real name shows a single
        // line.
        if (getName() != null && !getName().isEmpty()) {
            name_string = "\n(" + getName() + ")";
        }
        // Example: user_name "Bob1" and name "Bob Baker" give "Bob1\n(Bob Baker)"; name "" gives
        // just "Bob1".
        return getUser_name() + name_string;
    }
}
