import java.util.Random;

/**
 * A Random seeded with the current time.
 */
public final class TimeSeededRandom extends Random {

    public TimeSeededRandom() {
        super(System.currentTimeMillis());
    }

}
