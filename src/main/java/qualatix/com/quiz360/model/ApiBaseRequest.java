/*
 * Superclass that gives every request extending it the user's token; nothing here reads the token
 * back.
 */
package qualatix.com.quiz360.model;

/**
 * Base of the request objects posted to the content API: carries the user's app token.
 */
public class ApiBaseRequest {

    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
