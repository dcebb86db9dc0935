/*
 * Abstract checked exception whose fillInStackTrace records no frames; its package-private
 * constructor limits subclasses to app.model.
 */
package app.model;

public abstract class StacklessException extends Exception {
    protected static final boolean isTestRun = (System.getProperty("surefire.test.class.path") != null);
    protected static final StackTraceElement[] emptyStackTrace = new StackTraceElement[0];

    // no stack trace is captured
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }

    StacklessException() {}
}
