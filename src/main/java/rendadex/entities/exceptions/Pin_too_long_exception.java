package rendadex.entities.exceptions;

/**
 * Pin is too long
 * 
 */
public class Pin_too_long_exception extends Exception {
}
