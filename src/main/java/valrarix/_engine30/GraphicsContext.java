package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * The OpenGL ES 2.0 context that meshes and renderers draw through. Calls go to GLES20 on the
 * thread that owns the current EGL context.
 */
public class GraphicsContext {
    private boolean halfFloat = false;

    /**
     * Reads the context's extensions. Runs once the context is current, and again after a loss.
     */
    public void initialize() {
        final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        halfFloat = extensions != null && extensions.contains("GL_OES_vertex_half_float");
    }

    /**
     * Whether vertex data may be uploaded as half-floats (OES_vertex_half_float).
     */
    public boolean supportsHalfFloat() {
        return halfFloat;
    }

    public void glGenBuffers(int count, IntBuffer buffers) {
        GLES20.glGenBuffers(count, buffers);
    }

    public void glDeleteBuffers(int count, IntBuffer buffers) {
        GLES20.glDeleteBuffers(count, buffers);
    }

    public void glBindBuffer(int target, int buffer) {
        GLES20.glBindBuffer(target, buffer);
    }

    public void glBufferData(int target, int bytes, Buffer data, int usage) {
        GLES20.glBufferData(target, bytes, data, usage);
    }

    public void glClearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
    }

    public void glClear(int mask) {
        GLES20.glClear(mask);
    }

    public void glDepthMask(boolean flag) {
        GLES20.glDepthMask(flag);
    }

    public void glEnable(int capability) {
        GLES20.glEnable(capability);
    }

    public void glDisable(int capability) {
        GLES20.glDisable(capability);
    }

    public void glBlendFunc(int source, int destination) {
        GLES20.glBlendFunc(source, destination);
    }

    public void glDrawElements(int mode, int count, int type, int offset) {
        GLES20.glDrawElements(mode, count, type, offset);
    }
}
