/*
 * Holds one storyboard record as plain fields, with a getter and setter for each, and turns it
 * into the multi-line text shown for it through toString. Competition data, such as state, prize,
 * fee, participants, dates and winner, sits beside the plain story fields. toString picks between
 * two layouts depending on whether a competition state is set.
 */
package fun.evdalio.givemefivev01;

public class Storyboard {
    /**
     * Lists such as editors, raters and sharing_partners are each kept as a single String; this
     * class neither splits nor checks them.
     */
    String title, user_name, user_id, type, team, password,  editors, raters, date, remarks, key, keywords, emotion, date_start, date_end_writing, date_end_rating;
    String golden_feather_givers, sharing_partners, winner_poem, winner_user_name, participants, competition_title;
    /**
     * Boxed Integers so that a value never set stays null. toString relies on a null
     * competition_state to choose the plain story layout.
     */
    Integer mood, category, completion_state, sharing_state, sharing_partners_count, editors_count, rating, raters_count, language;
    /**
     * Only competition storyboards are expected to fill these. Among them, toString reads only
     * competition_state, prize and participants_count.
     */
    Integer competition_state, prize, fee, participants_count;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public Integer getMood() {
        return mood;
    }

    public void setMood(Integer mood) {
        this.mood = mood;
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

    /**
     * Plain setters with no range checks, so any Integer, including null, is stored as given.
     */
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

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getEmotion() {
        return emotion;
    }

    public void setEmotion(String emotion) {
        this.emotion = emotion;
    }

    public String getCompetition_title() {
        return competition_title;
    }

    public void setCompetition_title(String competition_title) {
        this.competition_title = competition_title;
    }

    /**
     * toString turns 10, 20 and 30 into a status line. Any other value, such as 40, gives an empty
     * status line but still uses the competition layout.
     */
    public Integer getCompetition_state() {
        return competition_state;
    }

    public void setCompetition_state(Integer competition_state) {
        this.competition_state = competition_state;
    }

    public Integer getPrize() {
        return prize;
    }

    public void setPrize(Integer prize) {
        this.prize = prize;
    }

    /**
     * fee is kept but not shown by toString.
     */
    public Integer getFee() {
        return fee;
    }

    public void setFee(Integer fee) {
        this.fee = fee;
    }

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

    public String getGolden_feather_givers() {
        return golden_feather_givers;
    }

    public void setGolden_feather_givers(String golden_feather_givers) {
        this.golden_feather_givers = golden_feather_givers;
    }

    public String getWinner_poem() {
        return winner_poem;
    }

    public void setWinner_poem(String winner_poem) {
        this.winner_poem = winner_poem;
    }

    public String getWinner_user_name() {
        return winner_user_name;
    }

    public void setWinner_user_name(String winner_user_name) {
        this.winner_user_name = winner_user_name;
    }

    public String getDate_start() {
        return date_start;
    }

    public void setDate_start(String date_start) {
        this.date_start = date_start;
    }

    public String getDate_end_writing() {
        return date_end_writing;
    }

    public void setDate_end_writing(String date_end_writing) {
        this.date_end_writing = date_end_writing;
    }

    public String getDate_end_rating() {
        return date_end_rating;
    }

    public void setDate_end_rating(String date_end_rating) {
        this.date_end_rating = date_end_rating;
    }

    /**
     * Builds the text directly from the getters, so any unset String field is printed as "null".
     */
    @Override
    public String toString() {
        String storyboardDescription;
        // Without a competition state, the text is three lines: the emotion after an arrow, the
        // keywords, then the user name in brackets.
        if (getCompetition_state() == null) {
            storyboardDescription = "-> " + getEmotion() + "\n" + getKeywords() + "\n(" + getUser_name() + ")";
        } else {
            // A missing participant count is shown as 0 instead of null.
            Integer participants_count = getParticipants_count() != null ? getParticipants_count() : 0;
            String competition_state_string = "";
            // 10 asks people to join before the writing end date, 20 asks them to rate before the
            // rating end date, and 30 points to the winner poem.
            if (getCompetition_state() == 10) {
                competition_state_string = "Join before: " + getDate_end_writing() + "\n";
            } else if (getCompetition_state() == 20) {
                competition_state_string = "Rate before " + getDate_end_rating() + "\n";
            } else if (getCompetition_state() == 30) {
                competition_state_string = "Read the winner poem now!\n";
            }
            // Competition layout: the title, then the prize in Joyro, the user name in brackets, a
            // blank line, the emotion and keywords, another blank line, the status line, and
            // finally the participant count. For example, a prize of 50 with 3 participants shows
            // "50 Joyro" near the top and ends with "Participants: 3".
            storyboardDescription = getCompetition_title() + "\n" + getPrize() + " Joyro\n(" + getUser_name() + ")" + "\n\n-> " + getEmotion() + "\n" + getKeywords() + "\n\n" + competition_state_string + "Participants: " + participants_count;

        }
        return storyboardDescription;
    }
}
