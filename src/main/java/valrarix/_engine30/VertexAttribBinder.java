package valrarix._engine30;

import android.opengl.GLES20;

/**
 * A linked shader program. Attributes and uniforms are addressed by slot; each slot has a fixed
 * name in the shader sources, and a slot whose name the program lacks is skipped.
 */
public class VertexAttribBinder {
    /** Attribute slots: 0 position, 1 normal, 2 color, 3 tangent, 4 texcoord, 5 next frame's position. */
    static final String[] ATTRIBUTES = { "a_position", "a_normal", "a_color", "a_tangent", "a_texcoord", "a_nextposition" };
    private static final int[] ATTRIBUTE_SIZES = { 3, 3, 4, 3, 2, 3 };
    public static final int UNIFORM_MVP = 0;
    public static final int UNIFORM_BLEND = 1;
    private static final String[] UNIFORMS = new String[39];
    static {
        UNIFORMS[UNIFORM_MVP] = "u_mvp";
        UNIFORMS[UNIFORM_BLEND] = "u_blend";
        UNIFORMS[29] = "u_offset";
        UNIFORMS[30] = "u_scale";
        UNIFORMS[38] = "u_tint";
    }

    public final int program;
    private final int[] attributes = new int[ATTRIBUTES.length];
    private final int[] uniforms = new int[UNIFORMS.length];
    private final boolean[] enabled = new boolean[ATTRIBUTES.length];

    public VertexAttribBinder(int program) {
        this.program = program;
        for (int i = 0; i < ATTRIBUTES.length; ++i) {
            attributes[i] = GLES20.glGetAttribLocation(program, ATTRIBUTES[i]);
        }
        for (int i = 0; i < UNIFORMS.length; ++i) {
            uniforms[i] = UNIFORMS[i] == null ? -1 : GLES20.glGetUniformLocation(program, UNIFORMS[i]);
        }
    }

    public void bindAttribute(GraphicsContext gl, int slot, int buffer, int type, boolean normalized, int stride, int byteOffset) {
        final int location = attributes[slot];
        if (location < 0 || byteOffset < 0) {
            return;
        }
        gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, ATTRIBUTE_SIZES[slot], type, normalized, stride, byteOffset);
        enabled[slot] = true;
    }

    /**
     * Turns off the attribute arrays enabled since the last call, so that the next mesh reads
     * none of this one's buffers.
     */
    public void unbindAttributes(GraphicsContext gl) {
        for (int i = 0; i < enabled.length; ++i) {
            if (enabled[i]) {
                GLES20.glDisableVertexAttribArray(attributes[i]);
                enabled[i] = false;
            }
        }
        gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void setUniform(GraphicsContext gl, int slot, float x, float y, float z, float w) {
        if (uniforms[slot] >= 0) {
            GLES20.glUniform4f(uniforms[slot], x, y, z, w);
        }
    }

    public void setUniform(GraphicsContext gl, int slot, Vector3 value) {
        if (uniforms[slot] >= 0) {
            GLES20.glUniform3f(uniforms[slot], value.x, value.y, value.z);
        }
    }

    public void setUniform(GraphicsContext gl, int slot, float value) {
        if (uniforms[slot] >= 0) {
            GLES20.glUniform1f(uniforms[slot], value);
        }
    }

    public void setUniformMatrix(GraphicsContext gl, int slot, float[] matrix) {
        if (uniforms[slot] >= 0) {
            GLES20.glUniformMatrix4fv(uniforms[slot], 1, false, matrix, 0);
        }
    }
}
