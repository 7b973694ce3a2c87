/*
 * Holds what one renderer draws with: the GraphicsContext, the texture, mesh and shader managers,
 * a camera and a model matrix. translate and scale post-multiply the model matrix and loadIdentity
 * resets it. updateMatrices must follow useShader and the transforms, since it uploads to the
 * shader in use at that moment.
 */
package valrarix._engine30;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * What a renderer draws with: the GL handle, its textures, meshes and shaders, the camera and
 * the model matrix.
 */
public class RenderContext {
    public final GraphicsContext gl = new GraphicsContext();
    public final TextureManager textures;
    public final MeshManager meshes;
    public final ShaderManager shaders;
    private final float[] model = new float[16];
    private final float[] modelView = new float[16];
    private final float[] modelViewProjection = new float[16];
    private Camera camera = new Camera(0);
    /**
     * Null until useShader is called; updateMatrices then computes without uploading.
     */
    private VertexAttribBinder shader = null;

    public RenderContext(Context context) {
        textures = new TextureManager(context);
        meshes = new MeshManager(context);
        shaders = new ShaderManager(context);
        Matrix.setIdentityM(model, 0);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void useShader(VertexAttribBinder binder) {
        shader = binder;
        // Program 0 leaves no program in use when binder is null.
        GLES20.glUseProgram(binder != null ? binder.program : 0);
    }

    public void loadIdentity() {
        Matrix.setIdentityM(model, 0);
    }

    public void translate(float x, float y, float z) {
        // Post-multiplied, so each later transform acts in the frame already translated or scaled.
        Matrix.translateM(model, 0, x, y, z);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(model, 0, x, y, z);
    }

    /**
     * Puts the model-view-projection of the camera and the model matrix into the shader in use.
     */
    public void updateMatrices() {
        // Builds projection × view × model in two steps, with Android's column-major matrices.
        Matrix.multiplyMM(modelView, 0, camera.view, 0, model, 0);
        Matrix.multiplyMM(modelViewProjection, 0, camera.projection, 0, modelView, 0);
        if (shader != null) {
            shader.setUniformMatrix(gl, VertexAttribBinder.UNIFORM_MVP, modelViewProjection);
        }
    }
}
