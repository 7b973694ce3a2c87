package valrarix._engine30;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_ELEMENT_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_STATIC_DRAW;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An indexed triangle mesh with one or more morph frames. Every frame's positions stay in one
 * buffer, so that a draw blends any frame with any other; the UVs are shared by all frames.
 */
public class Mesh {
    public String name;
    public HashMap properties;
    public int vertexCount;
    public int indexCount;
    public int indexBuffer;
    public int dataType = GL_FLOAT;
    protected int frameCount;
    private int positionBuffer;
    private int uvBuffer;

    public synchronized void initialize(GraphicsContext gl, MeshData data, boolean calculateTangents) {
        name = data.name != null ? data.name : "CreatedFromData";
        properties = data.properties;
        vertexCount = data.getVertexCount();
        frameCount = data.frameCount;
        if (calculateTangents) {
            data.computeTangents();
        }

        IntBuffer buf = Utility.createIntBuffer(3);
        gl.glGenBuffers(3, buf);
        indexBuffer = buf.get(0);
        positionBuffer = buf.get(1);
        uvBuffer = buf.get(2);

        upload(gl, positionBuffer, data.positions);
        upload(gl, uvBuffer, data.uvs);

        ShortBuffer indexData = Utility.createShortBuffer(data.indices.length);
        indexData.put(data.indices).position(0);
        gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, data.indices.length * 2, indexData, GL_STATIC_DRAW);
        gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        indexCount = data.indices.length;
    }

    private static void upload(GraphicsContext gl, int buffer, float[] values) {
        FloatBuffer floats = Utility.createFloatBuffer(values.length);
        Utility.copyToBuffer(values, 0, floats, values.length);
        floats.position(0);
        gl.glBindBuffer(GL_ARRAY_BUFFER, buffer);
        gl.glBufferData(GL_ARRAY_BUFFER, values.length * 4, floats, GL_STATIC_DRAW);
        gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getLastFrameIndex() {
        return frameCount - 1;
    }

    /**
     * Draws the mesh at frame, blended by blend (0..1) toward nextFrame.
     */
    public void render(GraphicsContext gl, VertexAttribBinder binder, int frame, int nextFrame, float blend) {
        binder.setUniform(gl, VertexAttribBinder.UNIFORM_BLEND, blend);
        renderFrame(gl, binder, frame, nextFrame, blend);
        gl.glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0);
        binder.unbindAttributes(gl);
    }

    /**
     * Binds frame as the position and nextFrame as the next position, then the index buffer. A
     * frame outside the mesh is logged and replaced by frame 0.
     */
    public void renderFrame(GraphicsContext gl, VertexAttribBinder binder, int frame, int nextFrame, float blend) {
        if (frame < 0 || frame >= frameCount || nextFrame < 0 || nextFrame >= frameCount) {
            Log2.error("ERROR: Mesh.renderFrame (" + name + ") given frames outside 0.." + getLastFrameIndex() + ": " + frame + ", " + nextFrame);
            frame = nextFrame = 0;
        }
        binder.bindAttribute(gl, 0, positionBuffer, GL_FLOAT, false, 0, frame * vertexCount * 12);
        binder.bindAttribute(gl, 5, positionBuffer, GL_FLOAT, false, 0, nextFrame * vertexCount * 12);
        binder.bindAttribute(gl, 4, uvBuffer, GL_FLOAT, false, 0, 0);
        gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
    }

    public void unload(GraphicsContext gl) {
        IntBuffer buf = Utility.createIntBuffer(3);
        buf.put(indexBuffer).put(positionBuffer).put(uvBuffer).position(0);
        gl.glDeleteBuffers(3, buf);
    }

    /**
     * Reads the engine's model format: text, '#' starting a comment, numbers separated by white
     * space. It opens with "model frameCount vertexCount indexCount hasColors", followed by the
     * positions (x y z for each vertex of each frame, frame by frame), the normals (x y z as
     * -127..127 for each vertex of each frame), the uvs (u v for each vertex, shared by all
     * frames), the colors when hasColors is 1 (r g b a as 0..255 for each vertex of each frame)
     * and the triangle indices. Returns null for a stream that does not hold such a model.
     */
    public static MeshData readMeshData(String name, InputStream stream) {
        try {
            ArrayList<String> tokens = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                final int comment = line.indexOf('#');
                for (String token : (comment >= 0 ? line.substring(0, comment) : line).trim().split("\\s+")) {
                    if (!token.isEmpty()) {
                        tokens.add(token);
                    }
                }
            }
            if (tokens.size() < 5 || !tokens.get(0).equals("model")) {
                Log2.error("Mesh: " + name + " is not a model");
                return null;
            }
            final int frames = Integer.parseInt(tokens.get(1));
            final int vertices = Integer.parseInt(tokens.get(2));
            final int indexTotal = Integer.parseInt(tokens.get(3));
            final boolean hasColors = tokens.get(4).equals("1");
            int next = 5;
            float[] positions = new float[frames * vertices * 3];
            for (int i = 0; i < positions.length; ++i) {
                positions[i] = Float.parseFloat(tokens.get(next++));
            }
            byte[] normals = new byte[frames * vertices * 3];
            for (int i = 0; i < normals.length; ++i) {
                normals[i] = (byte) Integer.parseInt(tokens.get(next++));
            }
            float[] uvs = new float[vertices * 2];
            for (int i = 0; i < uvs.length; ++i) {
                uvs[i] = Float.parseFloat(tokens.get(next++));
            }
            byte[] colors = hasColors ? new byte[frames * vertices * 4] : null;
            for (int i = 0; hasColors && i < colors.length; ++i) {
                colors[i] = (byte) Integer.parseInt(tokens.get(next++));
            }
            short[] indices = new short[indexTotal];
            for (int i = 0; i < indices.length; ++i) {
                indices[i] = Short.parseShort(tokens.get(next++));
            }
            MeshData data = new MeshData(positions, normals, uvs, colors, indices, frames);
            data.name = name;
            return data;
        } catch (IOException | RuntimeException e) {
            Log2.error("Mesh: could not read " + name + ": " + e);
            return null;
        }
    }
}
