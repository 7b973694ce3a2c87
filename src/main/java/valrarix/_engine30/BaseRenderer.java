package valrarix._engine30;

import android.content.Context;

/**
 * A renderer that a live wallpaper's GL thread drives: loadShaders once its context exists,
 * drawFrame at getTargetFps, and the lifecycle and touch calls of its engine.
 */
public abstract class BaseRenderer {
    protected final Context context;
    protected final RenderContext renderer;
    private int width = 1;
    private int height = 1;
    private boolean preview = false;

    public BaseRenderer(Context context) {
        this.context = context;
        this.renderer = new RenderContext(context);
    }

    public abstract void drawFrame();

    /**
     * Runs on the GL thread when a context is new: the programs of an earlier one are gone.
     */
    public void loadShaders() {
        renderer.gl.initialize();
        renderer.shaders.reset();
    }

    public float getTargetFps() {
        return 30.0f;
    }

    public void setSurfaceSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public float getAspectRatio() {
        return (float) width / height;
    }

    public boolean isLandscape() {
        return width > height;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isPreview() {
        return preview;
    }

    /** The wallpaper became visible. */
    public void onResume() {
    }

    /** The wallpaper was hidden. */
    public void pauseUpdates() {
    }

    /** The home screen's offsets, each 0..1. */
    public void onTouch(float x, float y) {
    }

    public void onTouchEvent(float x, float y, int action) {
    }

    /** The engine is gone. */
    public void release() {
    }
}
