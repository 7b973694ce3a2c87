/*
 * Runs a live wallpaper whose engines each draw a BaseRenderer from a render thread of their own.
 * GLEngine creates the renderer in onCreate, starts a fresh RenderThread for each new surface, and
 * forwards size, visibility, offset and touch events; the thread owns EGL setup, the frame loop
 * and teardown. The engine and the thread share running, visible, resized, width and height under
 * the thread's monitor, and each setter calls notifyAll to wake the loop. The renderer is called
 * from both threads: lifecycle and touch calls come from the engine's thread, while loadShaders,
 * setSurfaceSize and drawFrame run on the render thread.
 */
package valrarix._engine30;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * A live wallpaper whose engines draw a BaseRenderer with OpenGL ES 2.0 on the wallpaper's
 * surface, from a render thread of their own on EGL14.
 */
public abstract class BaseWallpaperService extends WallpaperService {

    /**
     * Made on the main thread when an engine is created.
     */
    protected abstract BaseRenderer createRenderer();

    /**
     * The renderer lives as long as the engine; the thread lives only as long as one surface and
     * is replaced in onSurfaceCreated.
     */
    public class GLEngine extends Engine {
        protected BaseRenderer renderer;
        private RenderThread thread;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Needed for onTouchEvent below to receive motion events.
            setTouchEventsEnabled(true);
            renderer = createRenderer();
            // The preview flag is read once, when the renderer is made.
            renderer.setPreview(isPreview());
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // finish joins, so an earlier thread has released its EGL context and surface before a
            // new one binds to the holder.
            stopThread();
            thread = new RenderThread(renderer, holder);
            thread.start();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Until this call supplies a non-zero width, the new thread waits and draws nothing.
            thread.resize(width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Stopping before super means the join returns only after the thread has destroyed its
            // EGL surface, while the holder's surface still exists.
            stopThread();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                renderer.onResume();
            } else {
                renderer.pauseUpdates();
            }
            // Visibility can change while no surface, and so no thread, exists.
            if (thread != null) {
                thread.setVisible(visible);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            renderer.onTouch(xOffset, yOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            renderer.onTouchEvent(event.getX(), event.getY(), event.getAction());
        }

        @Override
        public void onDestroy() {
            // The thread is stopped first so that no drawFrame can run on a renderer that has been
            // released.
            stopThread();
            renderer.release();
            super.onDestroy();
        }

        /**
         * Clearing the field makes repeated calls harmless, since onSurfaceDestroyed and onDestroy
         * both call this.
         */
        private void stopThread() {
            if (thread != null) {
                thread.finish();
                thread = null;
            }
        }
    }

    /**
     * Owns the EGL context. Draws frames at the renderer's target rate while visible, and makes
     * a new context, with loadShaders again, when the old one is lost.
     */
    static class RenderThread extends Thread {
        private final BaseRenderer renderer;
        private final SurfaceHolder holder;
        private boolean running = true;
        private boolean visible = false;
        private boolean resized = false;
        /**
         * Starts at 0, which keeps the loop waiting until resize gives a real size.
         */
        private int width;
        private int height;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface surface = EGL14.EGL_NO_SURFACE;

        RenderThread(BaseRenderer renderer, SurfaceHolder holder) {
            super("WallpaperRenderThread");
            this.renderer = renderer;
            this.holder = holder;
        }

        /**
         * resized makes the loop apply the new size and viewport on its next pass.
         */
        synchronized void resize(int width, int height) {
            this.width = width;
            this.height = height;
            resized = true;
            notifyAll();
        }

        synchronized void setVisible(boolean visible) {
            this.visible = visible;
            notifyAll();
        }

        /**
         * The monitor is released before join, so the render thread can reacquire it, see running
         * false and leave its wait; the caller then blocks until teardown finishes.
         */
        void finish() {
            synchronized (this) {
                running = false;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void createContext() {
            // Asks for an ES 2.0 config with 8-bit red, green and blue and a 16-bit depth buffer,
            // and keeps only the first match.
            final int[] configAttribs = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_NONE };
            final EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, new int[1], 0);
            config = configs[0];
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                    new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
            surface = EGL14.eglCreateWindowSurface(display, config, holder.getSurface(), new int[] { EGL14.EGL_NONE }, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            // A new context starts with a default viewport, so the next pass reapplies the size;
            // this matters after a context loss.
            resized = true;
            // Runs only after eglMakeCurrent, because it queries GL extensions and forgets
            // programs from the old context.
            renderer.loadShaders();
        }

        private void destroyContext() {
            // Unbinds the context from this thread before the surface and context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        }

        @Override
        public void run() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            EGL14.eglInitialize(display, new int[2], 0, new int[2], 1);
            createContext();
            try {
                while (true) {
                    synchronized (this) {
                        // Sleeps while hidden or before the first size; setVisible, resize and
                        // finish wake it.
                        while (running && (!visible || width == 0)) {
                            wait();
                        }
                        // A finish request wins over any pending frame.
                        if (!running) {
                            break;
                        }
                        // Read under the lock, so width and height come from the same resize call.
                        if (resized) {
                            renderer.setSurfaceSize(width, height);
                            GLES20.glViewport(0, 0, width, height);
                            resized = false;
                        }
                    }
                    final long frameStart = System.nanoTime();
                    renderer.drawFrame();
                    // Only a swap that fails with EGL_CONTEXT_LOST rebuilds context and surface;
                    // createContext then reloads shaders and marks the size for reapplying.
                    if (!EGL14.eglSwapBuffers(display, surface) && EGL14.eglGetError() == EGL14.EGL_CONTEXT_LOST) {
                        destroyContext();
                        createContext();
                    }
                    // At 30 fps the budget is (long) 33.33 = 33 ms; a frame that took 10 ms sleeps
                    // 23 ms, and one over 33 ms gives a non-positive value and no sleep.
                    final long frameMillis = (long) (1000.0f / renderer.getTargetFps()) - (System.nanoTime() - frameStart) / 1000000L;
                    if (frameMillis > 0) {
                        Thread.sleep(frameMillis);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop but still falls through to the teardown below.
                Thread.currentThread().interrupt();
            }
            // Teardown happens here because the context is current on this thread.
            destroyContext();
            EGL14.eglTerminate(display);
        }
    }
}
