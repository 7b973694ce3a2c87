package valrarix._engine30;

import java.util.Random;

public final class RandomUtil {
    private static final Random random = new Random();

    /**
     * A value from min up to, not including, max.
     */
    public static float randomFloat(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    /**
     * A whole number from min up to, not including, max; min when the range is empty.
     */
    public static int randomInt(int min, int max) {
        return max > min ? min + random.nextInt(max - min) : min;
    }

    public static boolean randomBoolean() {
        return random.nextBoolean();
    }
}
