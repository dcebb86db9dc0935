/*
 * Gathers a user's answer statistics by subject, together with language, country code and the
 * vote, favorite and per-user strings, on top of whatever ApiBaseRequest declares. Ten subjects
 * each get a correct and a wrong counter: art, entertainment, films, geography, history,
 * literature, music, philosophy, science and sport. The class keeps these counters apart and never
 * sums them. Every field has one getter and one setter that store and return the value unchanged.
 */
package qualatix.com.quiz360.model;

/**
 * Extending ApiBaseRequest makes an instance usable wherever that type is expected, carrying these
 * stats along with the inherited fields.
 */
public class UserQuestionStats extends ApiBaseRequest {

    /**
     * The fields are package-private, so same-package code can read or write them directly.
     * Counters start at 0 and accept any int, including negatives. A total or rate must be worked
     * out by the caller; for example, artCorrect 3 and artWrong 1 give 4 answered and 75% correct.
     */
    int artCorrect;
    int artWrong;
    String countryCode;
    /**
     * Vote counts are kept as String, not int, so they can't be added to the int counters without
     * parsing, and this class does no parsing.
     */
    String downVotes;
    int entertainmentCorrect;
    int entertainmentWrong;
    /**
     * Like the other String fields, this starts null until its setter runs, and the getter passes
     * null through.
     */
    String favorites;
    int filmsCorrect;
    int filmsWrong;
    int geographyCorrect;
    int geographyWrong;
    int historyCorrect;
    int historyWrong;
    /**
     * lang and countryCode are stored as given, with no casing or code-list check.
     */
    String lang;
    int literatureCorrect;
    int literatureWrong;
    int musicCorrect;
    int musicWrong;
    int philosophyCorrect;
    int philosophyWrong;
    int scienceCorrect;
    int scienceWrong;
    int sportCorrect;
    int sportWrong;
    String upVotes;
    /**
     * userCorrect and userWrong are Strings held separately from the ten int pairs, and nothing
     * here keeps them in agreement with those counters.
     */
    String userCorrect;
    String userWrong;


    /**
     * Getters return the stored value directly, so a counter that was never set reads 0, which
     * looks the same as a real zero.
     */
    public int getArtCorrect() {
        return artCorrect;
    }

    public int getArtWrong() {
        return artWrong;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDownVotes() {
        return downVotes;
    }

    public int getEntertainmentCorrect() {
        return entertainmentCorrect;
    }

    public int getEntertainmentWrong() {
        return entertainmentWrong;
    }

    public String getFavorites() {
        return favorites;
    }

    public int getFilmsCorrect() {
        return filmsCorrect;
    }

    public int getFilmsWrong() {
        return filmsWrong;
    }

    public int getGeographyCorrect() {
        return geographyCorrect;
    }

    public int getGeographyWrong() {
        return geographyWrong;
    }

    public int getHistoryCorrect() {
        return historyCorrect;
    }

    public int getHistoryWrong() {
        return historyWrong;
    }

    public String getLang() {
        return lang;
    }

    public int getLiteratureCorrect() {
        return literatureCorrect;
    }

    public int getLiteratureWrong() {
        return literatureWrong;
    }

    public int getMusicCorrect() {
        return musicCorrect;
    }

    public int getMusicWrong() {
        return musicWrong;
    }

    public int getPhilosophyCorrect() {
        return philosophyCorrect;
    }

    public int getPhilosophyWrong() {
        return philosophyWrong;
    }

    public int getScienceCorrect() {
        return scienceCorrect;
    }

    public int getScienceWrong() {
        return scienceWrong;
    }

    public int getSportCorrect() {
        return sportCorrect;
    }

    public int getSportWrong() {
        return sportWrong;
    }

    public String getUpVotes() {
        return upVotes;
    }

    public String getUserCorrect() {
        return userCorrect;
    }

    public String getUserWrong() {
        return userWrong;
    }


    /**
     * Setters assign without validation, so setArtCorrect(-1) is stored as -1.
     */
    public void setArtCorrect(int artCorrect) {
        this.artCorrect = artCorrect;
    }

    public void setArtWrong(int artWrong) {
        this.artWrong = artWrong;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDownVotes(String downVotes) {
        this.downVotes = downVotes;
    }

    public void setEntertainmentCorrect(int entertainmentCorrect) {
        this.entertainmentCorrect = entertainmentCorrect;
    }

    public void setEntertainmentWrong(int entertainmentWrong) {
        this.entertainmentWrong = entertainmentWrong;
    }

    public void setFavorites(String favorites) {
        this.favorites = favorites;
    }

    public void setFilmsCorrect(int filmsCorrect) {
        this.filmsCorrect = filmsCorrect;
    }

    public void setFilmsWrong(int filmsWrong) {
        this.filmsWrong = filmsWrong;
    }

    public void setGeographyCorrect(int geographyCorrect) {
        this.geographyCorrect = geographyCorrect;
    }

    public void setGeographyWrong(int geographyWrong) {
        this.geographyWrong = geographyWrong;
    }

    public void setHistoryCorrect(int historyCorrect) {
        this.historyCorrect = historyCorrect;
    }

    public void setHistoryWrong(int historyWrong) {
        this.historyWrong = historyWrong;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLiteratureCorrect(int literatureCorrect) {
        this.literatureCorrect = literatureCorrect;
    }

    public void setLiteratureWrong(int literatureWrong) {
        this.literatureWrong = literatureWrong;
    }

    public void setMusicCorrect(int musicCorrect) {
        this.musicCorrect = musicCorrect;
    }

    public void setMusicWrong(int musicWrong) {
        this.musicWrong = musicWrong;
    }

    public void setPhilosophyCorrect(int philosophyCorrect) {
        this.philosophyCorrect = philosophyCorrect;
    }

    public void setPhilosophyWrong(int philosophyWrong) {
        this.philosophyWrong = philosophyWrong;
    }

    public void setScienceCorrect(int scienceCorrect) {
        this.scienceCorrect = scienceCorrect;
    }

    public void setScienceWrong(int scienceWrong) {
        this.scienceWrong = scienceWrong;
    }

    public void setSportCorrect(int sportCorrect) {
        this.sportCorrect = sportCorrect;
    }

    public void setSportWrong(int sportWrong) {
        this.sportWrong = sportWrong;
    }

    public void setUpVotes(String upVotes) {
        this.upVotes = upVotes;
    }

    public void setUserCorrect(String userCorrect) {
        this.userCorrect = userCorrect;
    }

    public void setUserWrong(String userWrong) {
        this.userWrong = userWrong;
    }

}
