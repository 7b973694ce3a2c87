package valrarix._engine30;

import java.util.HashMap;

/**
 * Holds one mesh's loaded arrays for one or more morph frames. The per-frame arrays are
 * frame-major: vertex v of frame f starts at (f*vertexCount + v)*3. One UV set is shared by all
 * frames.
 */
public class MeshData {
    public String name;                     // lookup name of the mesh
    public final float[] positions;         // list of XYZ values as float for every frame
    public final byte[] normalBytes;        // list of normal components as bytes for every frame
    public float[] tangents;                // Not set by loader, per-vertex tangents computed by computeTangents
    public final float[] uvs;               // list of UV components as float
    public final byte[] colors;             // list of RGBA color components
    public final short[] indices;           // index buffer
    public final int frameCount;            // The number of morph target frames in positions and normalBytes
    private float[] interleavedData;        // array of floats used to create buffer in Mesh objects
    private boolean lastIncludedNormals;    // tells if the last interleaved data included the normals
    public HashMap properties;              // custom properties of the mesh

    public MeshData(float[] positions, byte[] normalBytes, float[] uvs, byte[] colors, short[] indices, int frameCount) {
        this.positions = positions;
        this.normalBytes = normalBytes;
        this.uvs = uvs;
        this.colors = colors;
        this.indices = indices;
        this.frameCount = frameCount;
    }
    
    /**
     * Writes the orthogonalized tangent for global vertex index vi (frame*vertexCount + vertex)
     * into tangents. It reads the accumulated tangent and bitangent sums at the same index.
     */
    private static void computeTangent(float[] tangents, float[] tangentSums, float[] bitangentSums, byte[] normalBytes, int vi) {
        final int a = vi*3;
        Vector3 normal = Vector3.fromBytes(normalBytes[a+0], normalBytes[a+1], normalBytes[a+2]);
        Vector3 tangent = new Vector3(tangentSums[a+0], tangentSums[a+1], tangentSums[a+2]);

        // Gram-Schmidt orthogonalize
        normal.scale(normal.dot(tangent));
        // Takes the normal-direction part out of the tangent. The sums need no earlier normalizing
        // because the next line does it.
        tangent.subtract(normal);
        tangent.normalize();

        // Calculate handedness
        Vector3 cross = Vector3.fromBytes(normalBytes[a+0], normalBytes[a+1], normalBytes[a+2]);
        Vector3.cross(cross, cross, tangent);
        // w is -1 when normal x tangent points against the accumulated bitangent, as with mirrored
        // UVs, and 1 otherwise. Only three floats are stored per vertex, so the sign is folded
        // into the tangent's direction.
        final float w = cross.dotComponents(bitangentSums[a+0], bitangentSums[a+1], bitangentSums[a+2]) < 0.0f ? -1.0f : 1.0f;

        // Because w is always 1 or -1, dividing only flips the tangent for mirrored vertices.
        tangents[a+0] = tangent.x / w;
        tangents[a+1] = tangent.y / w;
        tangents[a+2] = tangent.z / w;
    }
    
    /**
     * Adds one triangle's UV-aligned tangent and bitangent to each of its three corners. offset is
     * the first float of the current frame in positions, tangents and bitangents. uvs take no
     * offset because every frame shares them.
     */
    private static void accumulateTriangle(float[] tangents, float[] bitangents, float[] positions, float[] uvs, int offset, int v1, int v2, int v3) {
        final float x1 = positions[v2*3+offset+0] - positions[v1*3+offset+0];
        final float x2 = positions[v3*3+offset+0] - positions[v1*3+offset+0];
        final float y1 = positions[v2*3+offset+1] - positions[v1*3+offset+1];
        final float y2 = positions[v3*3+offset+1] - positions[v1*3+offset+1];
        final float z1 = positions[v2*3+offset+2] - positions[v1*3+offset+2];
        final float z2 = positions[v3*3+offset+2] - positions[v1*3+offset+2];

        final float s1 = uvs[v2*2+0] - uvs[v1*2+0];
        final float s2 = uvs[v3*2+0] - uvs[v1*2+0];
        final float t1 = uvs[v2*2+1] - uvs[v1*2+1];
        final float t2 = uvs[v3*2+1] - uvs[v1*2+1];

        final float denom = s1*t2 - s2*t1;
        // denom is zero when the triangle's UVs are collinear or coincident. m = 0 then makes the
        // triangle add nothing instead of dividing by zero.
        final float m = denom != 0.0f ? 1.0f / denom : 0.0f;
        
        final float nx = (t2*x1 - t1*x2) * m;
        final float ny = (t2*y1 - t1*y2) * m;
        final float nz = (t2*z1 - t1*z2) * m;
        final float xn = (s1*x2 - s2*x1) * m;
        final float yn = (s1*y2 - s2*y1) * m;
        final float zn = (s1*z2 - s2*z1) * m;

        // A shared corner collects contributions from every triangle that uses it. Normalizing
        // happens later in computeNormal.
        tangents[v1*3+offset+0] += nx;
        tangents[v1*3+offset+1] += ny;
        tangents[v1*3+offset+2] += nz;
        tangents[v2*3+offset+0] += nx;
        tangents[v2*3+offset+1] += ny;
        tangents[v2*3+offset+2] += nz;
        tangents[v3*3+offset+0] += nx;
        tangents[v3*3+offset+1] += ny;
        tangents[v3*3+offset+2] += nz;

        bitangents[v1*3+offset+0] += xn;
        bitangents[v1*3+offset+1] += yn;
        bitangents[v1*3+offset+2] += zn;
        bitangents[v2*3+offset+0] += xn;
        bitangents[v2*3+offset+1] += yn;
        bitangents[v2*3+offset+2] += zn;
        bitangents[v3*3+offset+0] += xn;
        bitangents[v3*3+offset+1] += yn;
        bitangents[v3*3+offset+2] += zn;
    }
    
    /**
     * Replaces tangents with one tangent per vertex per frame. Needs a UV for every vertex and
     * normalBytes covering all frames. Indices are read as signed shorts, so each must be within
     * 0..32767 and below the vertex count.
     */
    public void computeTangents() {
        final int vertexCount = getVertexCount();
        final int triangleCount = indices.length / 3;
        float[] tangentSums = new float[vertexCount * 3 * frameCount];
        float[] bitangentSums = new float[vertexCount * 3 * frameCount];
        tangents = new float[vertexCount * 3 * frameCount];

        // Every triangle of every frame is summed before any vertex is finished, since a vertex's
        // result depends on all triangles touching it.
        for (int i = 0; i < frameCount; ++i) {
            for (int j = 0; j < triangleCount; ++j) {
                accumulateTriangle(tangentSums, bitangentSums, positions, uvs,
                        i*vertexCount*3,
                        indices[j*3+0], indices[j*3+1], indices[j*3+2]);
            }
        }

        for (int i = 0; i < frameCount; ++i) {
            for (int j = 0; j < vertexCount; ++j) {
                computeTangent(tangents, tangentSums, bitangentSums, normalBytes, i*vertexCount + j);
            }
        }
    }
    
    /**
     * Builds one record per vertex per frame in this order: position, normal (when
     * includeNormals), uv, color (when present), computed tangents (when present).
     * InterleavedMesh.computeOffsets assigns byte offsets in the same order, so the two must
     * change together.
     */
    public void buildInterleavedData(boolean includeNormals) {
        int totalFloats = 0;
        // uvs are counted once per frame because the same set is written again for every frame.
        totalFloats += positions.length + uvs.length * frameCount;  // Sizes of the base values
        if (includeNormals) {
        	totalFloats += normalBytes.length;
        }
        if (colors != null) {
        	totalFloats += colors.length;
        }
        if (tangents != null) {
        	totalFloats += tangents.length;
        }
        
        // Allocate new memory for the interleaved data.
        interleavedData = new float[totalFloats];  
        
        Vector3 temp = new Vector3();
        int vertexCount = getVertexCount();
        int totalVertices = vertexCount * frameCount;
        // i runs over every vertex of every frame, so i*3 and i*4 index the frame-major arrays
        // directly.
        for (int i = 0, j = 0; i < totalVertices; ++i) {
        	interleavedData[j++] = positions[i*3+0];
        	interleavedData[j++] = positions[i*3+1];
        	interleavedData[j++] = positions[i*3+2];
        	if (includeNormals) {
	            temp.set(normalBytes[i*3+0], normalBytes[i*3+1], normalBytes[i*3+2]);
	            // Rescaling to unit length means the byte range of the stored normal does not
	            // matter.
	            temp.normalize();
	            interleavedData[j++] = temp.x;
	            interleavedData[j++] = temp.y;
	            interleavedData[j++] = temp.z;
        	}
            // UVs repeat per frame. With 4 vertices, i = 5 (frame 1, vertex 1) reads uvs[2] and
            // uvs[3].
            interleavedData[j++] = uvs[(i % vertexCount)*2+0];
            interleavedData[j++] = uvs[(i % vertexCount)*2+1];
            
            if (colors != null) {
            	// Masking reads the signed byte as 0..255 before scaling. For example, (byte)-1
            	// becomes 255 and then 1.0f.
            	interleavedData[j++] = ((int)colors[i*4+0] & 0xff) / 255.0f;
            	interleavedData[j++] = ((int)colors[i*4+1] & 0xff) / 255.0f;
            	interleavedData[j++] = ((int)colors[i*4+2] & 0xff) / 255.0f;
            	interleavedData[j++] = ((int)colors[i*4+3] & 0xff) / 255.0f;
            }
            
            if (tangents != null) {
            	interleavedData[j++] = tangents[i*3+0];
            	interleavedData[j++] = tangents[i*3+1];
            	interleavedData[j++] = tangents[i*3+2];
            }
        }
        // Recorded so getInterleavedData rebuilds only when the requested flag differs.
        lastIncludedNormals = includeNormals;
    }
    
    public int getVertexCount() {
        // A frameCount of 0 makes this integer division throw ArithmeticException. Example: 2
        // frames with 30 position floats give 5 vertices.
        return positions.length / 3 / frameCount;
    }
    
    /**
     * Get an array of floats with all the per-vertex information interleaved.
     * @param includeNormals true if the array returned should include the normals
     * @return float array with interleaved data for use with InterleavedMesh
     */
    public float[] getInterleavedData(boolean includeNormals) {
    	// Returns the cached array itself, so callers that modify it change the cache too.
    	if (interleavedData == null || includeNormals != lastIncludedNormals) {
    		buildInterleavedData(includeNormals);
    	}
    	return interleavedData;
    }
}
