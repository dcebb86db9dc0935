/*
 * Profile update that sends a new display name and country with the token; neither field can be
 * read back from here.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to update the display name and country of the user
 */
public class ApiUpdateProfileRequest extends ApiBaseRequest {

    private String displayName;
    private String country;

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
