package rendadex.entities.exceptions;

/**
 * Exception for problems initializing objects from their JSON object representation
 * 
 */
public class InitFromJSONException extends Exception {

}
