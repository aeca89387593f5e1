package mirevel.engine.tags.control;

/**
 * @see Continue
 *
 */
public class TdContinueException extends RuntimeException {

}
