/**
 * Throws a GameException when a checked condition is false.
 */
public final class Debug {

    public static void check(boolean condition) {
        if (!condition) {
            throw new GameException("check failed");
        }
    }
}
