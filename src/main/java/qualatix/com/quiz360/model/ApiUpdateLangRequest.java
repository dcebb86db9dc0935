/*
 * Sets the user's language on the server; lang is the only field besides the inherited token.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to update the language of the user
 */
public class ApiUpdateLangRequest extends ApiBaseRequest {

    private String lang;

    public void setLang(String lang) {
        this.lang = lang;
    }
}
