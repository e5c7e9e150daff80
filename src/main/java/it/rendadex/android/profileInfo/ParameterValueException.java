/*
 * Checked exception that ProfileInfoChecker throws when a value is null or unusable, such as a
 * phone that fails to parse as a number or a negative PIN.
 */
package it.rendadex.android.profileInfo;

public class ParameterValueException extends Exception {

    public ParameterValueException() {
    }

    public ParameterValueException(String message) {
        super(message);
    }

    public ParameterValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParameterValueException(Throwable cause) {
        super(cause);
    }

    protected ParameterValueException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
