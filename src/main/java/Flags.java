/**
 * Holds one global switch, active, as a static field.
 */
public final class Flags {
    public static boolean active;
}
