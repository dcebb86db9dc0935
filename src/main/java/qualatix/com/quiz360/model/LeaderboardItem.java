/*
 * One row of a leaderboard: the rank position, level, score, name, image and country, plus a flag
 * for the current user's own row. Every field has both a getter and a setter, so rows can be built
 * on the device as well as read.
 */
package qualatix.com.quiz360.model;

/**
 * One row of a leaderboard; user marks the row of the current user
 */
public class LeaderboardItem {

    private int position;
    private int level;
    private int score;
    private String name;
    private String imageUrl;
    private String country;
    /**
     * False unless set, so a row counts as another user's by default.
     */
    private boolean user;

    public String getCountry() {
        return country;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public int getScore() {
        return score;
    }

    public boolean isUser() {
        return user;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setUser(boolean user) {
        this.user = user;
    }
}
