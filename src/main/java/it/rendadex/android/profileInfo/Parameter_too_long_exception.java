/*
 * Checked exception that ProfileInfoChecker throws when a value is longer than its key allows: 255
 * characters for most fields, 15 for phones, 10 for the home zip code, or a PIN above four digits.
 */
package it.rendadex.android.profileInfo;

public class Parameter_too_long_exception extends Exception {



    public Parameter_too_long_exception() {
    }

    public Parameter_too_long_exception(String message) {
        super(message);
    }

    public Parameter_too_long_exception(String message, Throwable cause) {
        super(message, cause);
    }

    public Parameter_too_long_exception(Throwable cause) {
        super(cause);
    }

    protected Parameter_too_long_exception(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
