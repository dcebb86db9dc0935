/*
 * A multiplayer opponent. Id, display name, image and country can be read, while level and score
 * can only be written here. Every field but id has a setter, so an Opponent can be filled on the
 * device, as when the user is sent as the opponent. Id has no setter and is never changed through
 * this class.
 */
package qualatix.com.quiz360.model;

/**
 * A multiplayer opponent: found by random search, or the user himself when sent as the opponent of a round
 */
public class Opponent {

    private int id;
    private String displayName;
    private String imageUrl;
    private String country;
    private int level;
    private int score;

    public String getCountry() {
        return country;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
