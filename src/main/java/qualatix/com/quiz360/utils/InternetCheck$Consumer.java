package qualatix.com.quiz360.utils;

/**
 * Functional interface for handling internet connectivity results.
 */
public interface InternetCheck$Consumer {
    /**
     * Boxed Boolean, so an implementation should be ready for null.
     */
    void accept(Boolean hasInternet);
}
