package qualatix.com.quiz360.model;

/**
 * Object sent to server in order to link current user to his/her facebook user
 */
public class ApiConnectUserToFacebook {

    /**
     * token and providerToken are separate values; both stay null until set, and nothing here
     * checks them.
     */
    private String token;
    private String providerToken;

    public String getProviderToken() {
        return providerToken;
    }

    public String getToken() {
        return token;
    }

    public void setProviderToken(String providerToken) {
        this.providerToken = providerToken;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
