/*
 * Checked exception that ProfileInfoChecker throws when a value is shorter than its key requires:
 * 2 characters for most fields, 1 for document and domicile fields, or a PIN below four digits.
 */
package it.rendadex.android.profileInfo;

public class Parameter_too_short_exception extends Exception {


    public Parameter_too_short_exception() {
    }

    public Parameter_too_short_exception(String message) {
        super(message);
    }

    public Parameter_too_short_exception(String message, Throwable cause) {
        super(message, cause);
    }

    public Parameter_too_short_exception(Throwable cause) {
        super(cause);
    }

    protected Parameter_too_short_exception(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
