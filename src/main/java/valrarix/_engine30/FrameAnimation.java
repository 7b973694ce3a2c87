package valrarix._engine30;

/**
 * Steps through frameCount morph frames, from startFrame, over duration seconds. The position
 * between two frames is the blend that the mesh interpolates with.
 */
public class FrameAnimation {
    private final int startFrame;
    private final int frameCount;
    private final float duration;
    private final boolean loop;
    private float elapsed = 0.0f;
    private boolean running = false;

    public FrameAnimation(int startFrame, int frameCount, float duration, boolean loop) {
        this.startFrame = startFrame;
        this.frameCount = frameCount;
        this.duration = duration;
        this.loop = loop;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void reset() {
        elapsed = 0.0f;
    }

    /**
     * Without loop the animation holds its last frame once duration has passed.
     */
    public void update(float deltaTime) {
        if (!running) {
            return;
        }
        elapsed += deltaTime;
        if (elapsed >= duration) {
            if (loop && duration > 0.0f) {
                elapsed %= duration;
            } else {
                elapsed = duration;
                running = false;
            }
        }
    }

    public float getDuration() {
        return duration;
    }

    /**
     * The position in frames since startFrame: 0 .. frameCount - 1, or with loop 0 .. frameCount,
     * the last frame blending back into the first.
     */
    private float position() {
        return duration > 0.0f ? elapsed / duration * (loop ? frameCount : frameCount - 1) : 0.0f;
    }

    public int getFrame() {
        return startFrame + Math.min((int) position(), Math.max(frameCount - 1, 0));
    }

    public int getNextFrame() {
        final int next = getFrame() + 1 - startFrame;
        if (next < frameCount) {
            return startFrame + next;
        }
        return loop ? startFrame : getFrame();
    }

    public float getBlend() {
        return getNextFrame() == getFrame() ? 0.0f : position() - (int) position();
    }
}
