/*
 * Read-only view of a friend: id, name, image and country have getters only, so nothing in this
 * class changes a Friend once it exists.
 */
package qualatix.com.quiz360.model;

/**
 * A multiplayer friend of the user, as returned by the server
 */
public class Friend {

    private int id;
    private String displayName;
    private String imageUrl;
    private String country;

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
}
