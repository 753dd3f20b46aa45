/**
 * Holds two values and their sum, computed once at construction.
 */
public final class Status {
    public final int first, second, code;

    public Status(int first, int second) {
        this.first = first;
        this.second = second;
        code = first + second;
    }
}
