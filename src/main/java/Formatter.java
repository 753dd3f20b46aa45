/**
 * Fills string 28 with the seed as text.
 */
public final class Formatter {
    public static String describe(int difficulty, int seed) {
        return Strings.get(28, String.valueOf(seed));
    }
}
