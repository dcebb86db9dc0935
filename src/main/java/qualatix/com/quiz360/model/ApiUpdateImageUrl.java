/*
 * Updates the user's avatar; avatar holds the new image reference and goes with the token.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to update the avatar of the user
 */
public class ApiUpdateImageUrl extends ApiBaseRequest {

    private String avatar;

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
