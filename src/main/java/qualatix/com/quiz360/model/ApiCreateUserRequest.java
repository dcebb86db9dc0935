/*
 * Carries the details for creating a user: id, display name and image URL, device, OS version,
 * language, country, and a sign-in provider with its token. It is a plain bean with one getter and
 * setter per field. Unlike several request types in this package, it does not extend
 * ApiBaseRequest, so it carries only these nine fields.
 */
package qualatix.com.quiz360.model;

public class ApiCreateUserRequest {

    private String country;
    private String device;
    private String displayName;
    private String id;
    private String imageUrl;
    private String lang;
    private String osVersion;
    /**
     * Provider is a primitive int, so a request whose setter is never called carries 0 rather than
     * null, while every string field stays null.
     */
    private int provider;
    private String providerToken;

    public String getCountry() {
        return country;
    }

    public String getDevice() {
        return device;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLang() {
        return lang;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public int getProvider() {
        return provider;
    }

    public String getProviderToken() {
        return providerToken;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public void setProviderToken(String providerToken) {
        this.providerToken = providerToken;
    }
}
