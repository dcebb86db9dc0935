/*
 * Body of a friend approval. Unlike most requests it does not extend ApiBaseRequest, so no token
 * goes with it.
 */
package qualatix.com.quiz360.model;

/**
 * Body of the friend approval sent to the multiplayer server: the inviting user's id and the language
 */
public class ApiApproveFriendRequest {

    private String id;
    private String lang;

    public void setId(String id) {
        this.id = id;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
