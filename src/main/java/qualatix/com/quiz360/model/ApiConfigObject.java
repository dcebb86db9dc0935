/*
 * Asks for the settings of one platform and app version. It extends no base class, so no user
 * token is sent.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to get the system configuration of this platform and version
 */
public class ApiConfigObject {

    private String platform;
    private String version;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
