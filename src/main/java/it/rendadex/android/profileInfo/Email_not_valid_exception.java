package it.rendadex.android.profileInfo;

/**
 * This exception is thrown when there's an error on the email
 * used on the profile of the student
 *
 */
public class Email_not_valid_exception extends Exception
{


    /**
     * Thrown by ProfileInfoChecker when an email passes the length checks but fails the email
     * address pattern. No message is set.
     */
    public Email_not_valid_exception() {
    }

    public Email_not_valid_exception(String message) {
        super(message);
    }

    public Email_not_valid_exception(String message, Throwable cause) {
        super(message, cause);
    }

    public Email_not_valid_exception(Throwable cause) {
        super(cause);
    }

    protected Email_not_valid_exception(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
