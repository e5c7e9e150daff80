/*
 * A checked exception type with no added state; each constructor passes its arguments straight to
 * the matching Exception constructor.
 */
package helper.currentSession;

public class User_not_logged_Exception extends Exception {
    public User_not_logged_Exception() {
        super();
    }

    public User_not_logged_Exception(String message) {
        super(message);
    }

    public User_not_logged_Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public User_not_logged_Exception(Throwable cause) {
        super(cause);
    }

    /**
     * Subclasses can use this constructor to turn off suppressed exceptions or stack-trace
     * capture.
     */
    protected User_not_logged_Exception(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
