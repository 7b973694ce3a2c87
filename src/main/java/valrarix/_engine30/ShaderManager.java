/*
 * Builds GL programs from raw resources named by their vertex and fragment sources, and caches
 * each binder under a program name. load reads both sources as UTF-8, compiles, links, wraps the
 * program in a VertexAttribBinder and stores it; get looks one up; reset empties the cache, which
 * BaseRenderer.loadShaders does for each new context. Every method that touches the map is
 * synchronized.
 */
package valrarix._engine30;

import android.content.Context;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Compiles and links shader programs from GLSL ES sources shipped as raw resources.
 */
public class ShaderManager {
    private final Context context;
    private final HashMap<String, VertexAttribBinder> programs = new HashMap<>();

    public ShaderManager(Context context) {
        this.context = context;
    }

    private String readSource(String name) throws IOException {
        // getIdentifier gives 0 for an unknown name, and openRawResource then throws
        // Resources.NotFoundException, which load catches as a RuntimeException.
        final int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads 4 KB at a time until read returns -1 at the end of the stream.
            for (int read = in.read(chunk); read > 0; read = in.read(chunk)) {
                out.write(chunk, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    private static int compile(int type, String name, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged; the shader is still returned and attached, so the link
        // status check reports it again.
        if (status[0] == 0) {
            Log2.error("ShaderManager: " + name + " did not compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Links the two sources as the program name. A failure is logged; the program is kept.
     */
    public synchronized VertexAttribBinder load(GraphicsContext gl, String name, String vertexSourceName, String fragmentSourceName) {
        try {
            // Creates the program in the current context, so load must run on the thread that
            // holds it.
            final int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSourceName, readSource(vertexSourceName)));
            GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSourceName, readSource(fragmentSourceName)));
            GLES20.glLinkProgram(program);
            final int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0) {
                Log2.error("ShaderManager: " + name + " did not link: " + GLES20.glGetProgramInfoLog(program));
            }
            final VertexAttribBinder binder = new VertexAttribBinder(program);
            // Loading the same name again replaces the earlier entry in the map.
            programs.put(name, binder);
            return binder;
        } catch (IOException | RuntimeException e) {
            // On a read or runtime failure nothing is stored and the caller gets null.
            Log2.error("ShaderManager: can't load " + name + ": " + e);
            return null;
        }
    }

    public synchronized VertexAttribBinder get(String name) {
        return programs.get(name);
    }

    /**
     * Forgets every program: they went with the old context.
     */
    public synchronized void reset() {
        // Only the map is cleared; no GL delete calls are made, since these programs belong to a
        // context that no longer exists.
        programs.clear();
    }
}
