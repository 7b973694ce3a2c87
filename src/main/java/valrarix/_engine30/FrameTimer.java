package valrarix._engine30;

import android.os.SystemClock;

/**
 * Seconds since the timer was made, and the seconds between the last two updates.
 */
public class FrameTimer {
    private final long startMillis = SystemClock.uptimeMillis();
    public float time = 0.0f;
    public float deltaTime = 0.0f;

    public void update() {
        final float now = (SystemClock.uptimeMillis() - startMillis) / 1000.0f;
        deltaTime = now - time;
        time = now;
    }
}
