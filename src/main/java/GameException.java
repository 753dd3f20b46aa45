/**
 * An unchecked exception with a message, thrown by Debug checks and resource loading.
 */
public class GameException extends RuntimeException {

    public GameException(String message) {
        super(message);
    }
}
