/*
 * Holds one player's progress as plain int counters plus one flag, with no logic of its own: coins
 * and total points; daily, weekly and general ranks; correct-answer counts by picture topic;
 * answer streaks; and per-category points and ranks. Each getter returns its field as stored and
 * each setter overwrites it, so any checking, summing or ranking must be done by callers. A new
 * instance starts with isFirstAnswer true and every int at 0.
 */
package qualatix.com.quiz360.model;

public class UserStatus {

    /**
     * Starts true, so a fresh object reports a first answer until a caller passes false to
     * setIsFirstAnswer.
     */
    private boolean isFirstAnswer = true;

    /**
     * No setter bounds these values, so negatives are stored as given, and int arithmetic done by
     * callers wraps past Integer.MAX_VALUE.
     */
    private int coins;
    private int points;

    /**
     * Ranks default to 0 until set, so 0 is what a caller reads before any rank has been stored.
     */
    private int dailyRank;
    private int weeklyRank;
    private int generalRank;

    /**
     * totalCorrectAnswers is stored on its own and is not derived from the five topic counts
     * below; setting correctFlags does not change it, so callers must update both.
     */
    private int totalCorrectAnswers;
    private int correctPlaces;
    private int correctFlags;
    private int correctFlowers;
    private int correctAnimals;
    private int correctPaintings;

    /**
     * consecutiveAnswers is an overall streak kept beside nine per-category streaks, and no setter
     * touches one when another changes, so any reset is left to callers.
     */
    private int consecutiveAnswers;
    private int sportConsecutiveAnswers;
    private int scienceConsecutiveAnswers;
    private int animalsConsecutiveAnswers;
    private int artConsecutiveAnswers;
    private int filmsConsecutiveAnswers;
    private int tvConsecutiveAnswers;
    private int geographyConsecutiveAnswers;
    private int historyConsecutiveAnswers;
    private int literatureConsecutiveAnswers;

    /**
     * Nine categories have points here and ranks below: science, sport, art, films, animals, tv,
     * geography, history and literature. The same nine have the streak fields above.
     */
    private int sciencePoints;
    private int sportPoints;
    private int artPoints;
    private int filmsPoints;
    private int animalsPoints;
    private int tvPoints;
    private int geographyPoints;
    private int historyPoints;
    private int literaturePoints;

    /**
     * Each per-category rank is independent of its points field; nothing here recomputes one from
     * the other.
     */
    private int scienceRank;
    private int sportRank;
    private int artRank;
    private int filmsRank;
    private int animalsRank;
    private int tvRank;
    private int geographyRank;
    private int historyRank;
    private int literatureRank;

    /**
     * Getters are listed alphabetically with isFirstAnswer at the end, then the setters
     * alphabetically; neither follows field order.
     */
    public int getAnimalsConsecutiveAnswers() {
        return animalsConsecutiveAnswers;
    }

    /**
     * Like the other getters, this returns the value as last set; nothing here increments or
     * decays it.
     */
    public int getAnimalsPoints() {
        return animalsPoints;
    }

    public int getAnimalsRank() {
        return animalsRank;
    }

    public int getArtConsecutiveAnswers() {
        return artConsecutiveAnswers;
    }

    public int getArtPoints() {
        return artPoints;
    }

    public int getArtRank() {
        return artRank;
    }

    public int getCoins() {
        return coins;
    }

    public int getConsecutiveAnswers() {
        return consecutiveAnswers;
    }

    public int getCorrectAnimals() {
        return correctAnimals;
    }

    public int getCorrectFlags() {
        return correctFlags;
    }

    public int getCorrectFlowers() {
        return correctFlowers;
    }

    public int getCorrectPaintings() {
        return correctPaintings;
    }

    public int getCorrectPlaces() {
        return correctPlaces;
    }

    public int getDailyRank() {
        return dailyRank;
    }

    public int getFilmsConsecutiveAnswers() {
        return filmsConsecutiveAnswers;
    }

    public int getFilmsPoints() {
        return filmsPoints;
    }

    public int getFilmsRank() {
        return filmsRank;
    }

    public int getGeneralRank() {
        return generalRank;
    }

    public int getGeographyConsecutiveAnswers() {
        return geographyConsecutiveAnswers;
    }

    public int getGeographyPoints() {
        return geographyPoints;
    }

    public int getGeographyRank() {
        return geographyRank;
    }

    public int getHistoryConsecutiveAnswers() {
        return historyConsecutiveAnswers;
    }

    public int getHistoryPoints() {
        return historyPoints;
    }

    public int getHistoryRank() {
        return historyRank;
    }

    public int getLiteratureConsecutiveAnswers() {
        return literatureConsecutiveAnswers;
    }

    public int getLiteraturePoints() {
        return literaturePoints;
    }

    public int getLiteratureRank() {
        return literatureRank;
    }

    /**
     * points is the overall total; it is stored separately and is not the sum of the nine category
     * point fields.
     */
    public int getPoints() {
        return points;
    }

    public int getScienceConsecutiveAnswers() {
        return scienceConsecutiveAnswers;
    }

    public int getSciencePoints() {
        return sciencePoints;
    }

    public int getScienceRank() {
        return scienceRank;
    }

    public int getSportConsecutiveAnswers() {
        return sportConsecutiveAnswers;
    }

    public int getSportPoints() {
        return sportPoints;
    }

    public int getSportRank() {
        return sportRank;
    }

    public int getTotalCorrectAnswers() {
        return totalCorrectAnswers;
    }

    public int getTvConsecutiveAnswers() {
        return tvConsecutiveAnswers;
    }

    public int getTvPoints() {
        return tvPoints;
    }

    public int getTvRank() {
        return tvRank;
    }

    public int getWeeklyRank() {
        return weeklyRank;
    }

    /**
     * Pairs with setIsFirstAnswer rather than setFirstAnswer, so tools that match accessors by
     * JavaBeans naming see firstAnswer as read-only.
     */
    public boolean isFirstAnswer() {
        return isFirstAnswer;
    }

    public void setAnimalsConsecutiveAnswers(int animalsConsecutiveAnswers) {
        this.animalsConsecutiveAnswers = animalsConsecutiveAnswers;
    }

    public void setAnimalsPoints(int animalsPoints) {
        this.animalsPoints = animalsPoints;
    }

    public void setAnimalsRank(int animalsRank) {
        this.animalsRank = animalsRank;
    }

    public void setArtConsecutiveAnswers(int artConsecutiveAnswers) {
        this.artConsecutiveAnswers = artConsecutiveAnswers;
    }

    public void setArtPoints(int artPoints) {
        this.artPoints = artPoints;
    }

    public void setArtRank(int artRank) {
        this.artRank = artRank;
    }

    /**
     * Coins are set, not added, so a reward or spend means reading getCoins, adjusting the value,
     * then calling this.
     */
    public void setCoins(int coins) {
        this.coins = coins;
    }

    /**
     * Sets the overall streak only; the matching category streak must be set in a separate call.
     */
    public void setConsecutiveAnswers(int consecutiveAnswers) {
        this.consecutiveAnswers = consecutiveAnswers;
    }

    public void setCorrectAnimals(int correctAnimals) {
        this.correctAnimals = correctAnimals;
    }

    public void setCorrectFlags(int correctFlags) {
        this.correctFlags = correctFlags;
    }

    public void setCorrectFlowers(int correctFlowers) {
        this.correctFlowers = correctFlowers;
    }

    public void setCorrectPaintings(int correctPaintings) {
        this.correctPaintings = correctPaintings;
    }

    public void setCorrectPlaces(int correctPlaces) {
        this.correctPlaces = correctPlaces;
    }

    /**
     * Daily, weekly and general ranks are three unrelated fields; setting one leaves the others as
     * they were.
     */
    public void setDailyRank(int dailyRank) {
        this.dailyRank = dailyRank;
    }

    public void setFilmsConsecutiveAnswers(int filmsConsecutiveAnswers) {
        this.filmsConsecutiveAnswers = filmsConsecutiveAnswers;
    }

    public void setFilmsPoints(int filmsPoints) {
        this.filmsPoints = filmsPoints;
    }

    public void setFilmsRank(int filmsRank) {
        this.filmsRank = filmsRank;
    }

    public void setGeneralRank(int generalRank) {
        this.generalRank = generalRank;
    }

    public void setGeographyConsecutiveAnswers(int geographyConsecutiveAnswers) {
        this.geographyConsecutiveAnswers = geographyConsecutiveAnswers;
    }

    public void setGeographyPoints(int geographyPoints) {
        this.geographyPoints = geographyPoints;
    }

    public void setGeographyRank(int geographyRank) {
        this.geographyRank = geographyRank;
    }

    public void setHistoryConsecutiveAnswers(int historyConsecutiveAnswers) {
        this.historyConsecutiveAnswers = historyConsecutiveAnswers;
    }

    public void setHistoryPoints(int historyPoints) {
        this.historyPoints = historyPoints;
    }

    public void setHistoryRank(int historyRank) {
        this.historyRank = historyRank;
    }

    /**
     * Writes the same field that isFirstAnswer() reads; the setter name keeps the field's is
     * prefix.
     */
    public void setIsFirstAnswer(boolean isFirstAnswer) {
        this.isFirstAnswer = isFirstAnswer;
    }

    public void setLiteratureConsecutiveAnswers(int literatureConsecutiveAnswers) {
        this.literatureConsecutiveAnswers = literatureConsecutiveAnswers;
    }

    public void setLiteraturePoints(int literaturePoints) {
        this.literaturePoints = literaturePoints;
    }

    public void setLiteratureRank(int literatureRank) {
        this.literatureRank = literatureRank;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setScienceConsecutiveAnswers(int scienceConsecutiveAnswers) {
        this.scienceConsecutiveAnswers = scienceConsecutiveAnswers;
    }

    public void setSciencePoints(int sciencePoints) {
        this.sciencePoints = sciencePoints;
    }

    public void setScienceRank(int scienceRank) {
        this.scienceRank = scienceRank;
    }

    public void setSportConsecutiveAnswers(int sportConsecutiveAnswers) {
        this.sportConsecutiveAnswers = sportConsecutiveAnswers;
    }

    public void setSportPoints(int sportPoints) {
        this.sportPoints = sportPoints;
    }

    public void setSportRank(int sportRank) {
        this.sportRank = sportRank;
    }

    /**
     * Overwrites the total outright, so increments must read the current value with
     * getTotalCorrectAnswers first.
     */
    public void setTotalCorrectAnswers(int totalCorrectAnswers) {
        this.totalCorrectAnswers = totalCorrectAnswers;
    }

    public void setTvConsecutiveAnswers(int tvConsecutiveAnswers) {
        this.tvConsecutiveAnswers = tvConsecutiveAnswers;
    }

    public void setTvPoints(int tvPoints) {
        this.tvPoints = tvPoints;
    }

    public void setTvRank(int tvRank) {
        this.tvRank = tvRank;
    }

    /**
     * Like every setter here, this accepts any int, including 0 or negative values.
     */
    public void setWeeklyRank(int weeklyRank) {
        this.weeklyRank = weeklyRank;
    }
}
