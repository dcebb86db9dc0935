package qualatix.com.quiz360.model;

/**
 * Object sent to server in order to link current user to his/her google user
 */
public class ApiConnectUserToGoogle {

    /**
     * Same two tokens as the Facebook request plus id; all three stay null until their setters are
     * called.
     */
    private String id;
    private String token;
    private String providerToken;

    public String getId() {
        return id;
    }

    public String getProviderToken() {
        return providerToken;
    }

    public String getToken() {
        return token;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProviderToken(String providerToken) {
        this.providerToken = providerToken;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
