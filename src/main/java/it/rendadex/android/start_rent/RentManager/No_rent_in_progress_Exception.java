/*
 * Checked exception that RentManager.is_rent_in_pause throws, after clearing both its rent and
 * motorbike, when either is null. Each constructor only forwards its arguments to Exception.
 */
package it.rendadex.android.start_rent.RentManager;

public class No_rent_in_progress_Exception extends Exception {
    public No_rent_in_progress_Exception() {
    }

    public No_rent_in_progress_Exception(String message) {
        super(message);
    }

    public No_rent_in_progress_Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public No_rent_in_progress_Exception(Throwable cause) {
        super(cause);
    }

    protected No_rent_in_progress_Exception(String message, Throwable cause,
                                            boolean enableSuppression,
                                            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
