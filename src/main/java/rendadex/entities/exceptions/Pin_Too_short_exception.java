/*
 * A checked exception for a pin that is too short, with the four usual constructors passing
 * message and cause to Exception.
 */
package rendadex.entities.exceptions;

public class Pin_Too_short_exception extends Exception {


    /**
     * Leaves both the message and the cause null.
     */
    public Pin_Too_short_exception() {
    }


    public Pin_Too_short_exception(String message) {
        super(message);
    }


    public Pin_Too_short_exception(String message, Throwable cause) {
        super(message, cause);
    }


    public Pin_Too_short_exception(Throwable cause) {
        super(cause);
    }


}
