package mirevel.engine.tags.control;

/**
 * @see Break
 *
 *
 */
public class TdBreakException extends RuntimeException {

}
