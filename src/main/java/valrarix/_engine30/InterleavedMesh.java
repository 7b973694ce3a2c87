/*
 * Puts a mesh into two GL buffers and binds them for drawing: one buffer holds each vertex's
 * attributes in a single interleaved record, the other holds 16-bit triangle indices. initialize
 * lays out byte offsets with computeOffsets, fetches the interleaved floats from MeshData,
 * converts them to half-floats when the context supports them, and uploads both buffers.
 * renderFrame points each vertex attribute at its offset inside the chosen frame's block, using
 * the shared stride, then binds the index buffer.
 */
package valrarix._engine30;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_ELEMENT_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_STATIC_DRAW;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class InterleavedMesh extends Mesh {
    // GL_HALF_FLOAT_OES from OES_vertex_half_float
    private static final int GL_HALF_FLOAT_OES = 0x8D61;

    private int vertexBuffer;
	
    /**
     * Bytes from one vertex record to the next. With float positions, normals and uvs it is 12 +
     * 12 + 8 = 32, or 16 with half-floats.
     */
    private int stride = 0;
    /**
     * Byte offsets within a record; -1 means the attribute has not been laid out.
     */
    private int positionOffset = -1;
    private int normalOffset = -1;
    private int uvOffset = -1;
    private int colorOffset = -1;
    private int tangentOffset = -1;
    
    /**
     * Computes the byte offset of each attribute within one interleaved
     * vertex and the resulting stride.
     * @param data Mesh data to lay out
     * @param halfFloat true if the components are stored as half-floats
     */
    private void computeOffsets(MeshData data, boolean includesTangent, boolean halfFloat) {
        // Slots are assigned in the order position, normal, uv, color, tangent, the same order in
        // which MeshData writes them. For example, with colors and half-floats: position 0, normal
        // 6, uv 12, color 16, stride 24.
        stride = 0;
        final int typeSize = halfFloat ? 2 : 4;
        if (data.positions != null) {
        	positionOffset = stride;
        	stride += 3 * typeSize;
        }
        if (data.normalBytes != null) {
        	normalOffset = stride;
        	stride += 3 * typeSize;
        }
        if (data.uvs != null) {
        	uvOffset = stride;
        	stride += 2 * typeSize;
        }
        if (data.colors != null) {
        	colorOffset = stride;
        	stride += 4 * typeSize;
        }
        if (data.tangents != null) {
        	tangentOffset = stride;
        	stride += 3 * typeSize;
        }
    }

    @Override
    public int getLastFrameIndex() {
        return frameCount-1;
    }

    @Override
    public synchronized void initialize(GraphicsContext gl, MeshData data, boolean calculateTangents) {
        name = data.name != null ? data.name : "CreatedFromData";
        properties = data.properties;
        
    	vertexCount = data.getVertexCount();
        if (calculateTangents) {
            // Must run before computeOffsets and getInterleavedData. Both check data.tangents, so
            // computing later would leave the tangent slot out of both the offsets and the
            // uploaded array.
            data.computeTangents();
        }
        
        // One glGenBuffers call yields both names. The first becomes the index buffer and the
        // second the vertex buffer.
        IntBuffer buf = Utility.createIntBuffer(2);
        gl.glGenBuffers(2, buf);
        indexBuffer = buf.get(0);
        vertexBuffer = buf.get(1);
        
        boolean halfFloat = gl.supportsHalfFloat();
        dataType = halfFloat ? GL_HALF_FLOAT_OES : GL_FLOAT;
        computeOffsets(data, calculateTangents, halfFloat);
        float[] dataFloats = data.getInterleavedData(true);

        int typeSize = halfFloat ? 2 : 4;
        // For example, 3 vertices of 8 components give 24 values, so 48 bytes as half-floats or 96
        // bytes as floats.
        int vertexDataBytes = dataFloats.length  * typeSize;  // Two bytes per float if we're using half-floats
        Buffer vertexData;
        if (halfFloat) {
            // Compress the data from float to half-float
            ShortBuffer shortBuffer = Utility.createShortBuffer(dataFloats.length);
            vertexData = shortBuffer;
            for (float f : dataFloats) {
                short s = Utility.toHalfFloat(f);
                shortBuffer.put(s);
            }
        } else {
            FloatBuffer floatBuffer = Utility.createFloatBuffer(dataFloats.length);
            vertexData = floatBuffer;
            Utility.copyToBuffer(dataFloats, 0, floatBuffer, dataFloats.length);
        }
        // Rewinding to 0 makes glBufferData read from the first element rather than from wherever
        // filling left the position.
        vertexData.position(0);
        
        gl.glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
        gl.glBufferData(GL_ARRAY_BUFFER, vertexDataBytes, vertexData, GL_STATIC_DRAW);
        gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
        
        // Index buffer
        ShortBuffer indexData = Utility.createShortBuffer(data.indices.length);
        indexData.put(data.indices);
        indexData.position(0);
        gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // Each index is a 16-bit short, so the byte size is twice the index count.
        gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, data.indices.length*2, indexData, GL_STATIC_DRAW);
        gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        
        frameCount = data.frameCount;
        indexCount = indexData.capacity();
    }
    
    @Override
    public void renderFrame(GraphicsContext gl, VertexAttribBinder binder, int frame, int nextFrame, float blend) {
        // An out-of-range frame is logged and drawn as frame 0 instead of throwing. This method
        // does not read nextFrame or blend.
        if (frame >= frameCount || frame < 0) {
            Log2.error("ERROR: InterleavedMesh.renderFrame (" + name + ") given a frameNum outside of frames.length: " + frame);
            frame = 0;
        }

        // Frames are stored back to back, so frame 2 of a 100-vertex mesh with stride 32 starts at
        // 2 * 100 * 32 = 6400 bytes.
        final int frameOffset = (frame * vertexCount * stride);

        // Attribute slots: 0 position, 1 normal, 4 texcoord, 2 color, 3 tangent
        binder.bindAttribute(gl, 0, vertexBuffer, dataType, false, stride, frameOffset + positionOffset);
        binder.bindAttribute(gl, 1, vertexBuffer, dataType, false, stride, frameOffset + normalOffset);
        binder.bindAttribute(gl, 4, vertexBuffer, dataType, false, stride, frameOffset + uvOffset);
        // Positions take offset 0 when present, so these offsets are positive only when color or
        // tangent slots were laid out.
        if (colorOffset > 0) {
        	binder.bindAttribute(gl, 2, vertexBuffer, dataType, false, stride, frameOffset + colorOffset);
        }
        if (tangentOffset > 0) {
        	binder.bindAttribute(gl, 3, vertexBuffer, dataType, false, stride, frameOffset + tangentOffset);
        }

        gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
    }
}
