package mirevel.engine.tags.control;

/**
 * @see Return
 *
 */
public class TdReturnException extends RuntimeException{

}
