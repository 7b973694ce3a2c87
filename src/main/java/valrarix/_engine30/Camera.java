package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A perspective camera. A field of view given to it spans the shorter side of the view, so the
 * same value frames a scene alike in portrait and landscape.
 */
public class Camera {
    public final int id;
    public final float[] projection = new float[16];
    public final float[] view = new float[16];
    private float aspectRatio = 1.0f;

    public Camera(int id) {
        this.id = id;
        Matrix.setIdentityM(projection, 0);
        Matrix.setIdentityM(view, 0);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * @param fovDegrees the vertical field of view
     */
    public void setPerspective(float fovDegrees, float near, float far) {
        Matrix.perspectiveM(projection, 0, fovDegrees, aspectRatio, near, far);
    }

    public void lookAt(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ,
                       float upX, float upY, float upZ) {
        Matrix.setLookAtM(view, 0, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, upX, upY, upZ);
    }

    private static float widen(float fovDegrees, float factor) {
        return (float) Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(fovDegrees) * 0.5) * factor));
    }

    /**
     * The horizontal field of view, in degrees, for fov across the shorter side and aspect
     * (width / height).
     */
    public static float horizontalFov(float fov, float aspect) {
        return aspect > 1.0f ? widen(fov, aspect) : fov;
    }

    /**
     * The vertical field of view, in degrees, for fov across the shorter side and aspect
     * (width / height).
     */
    public static float verticalFov(float fov, float aspect) {
        return aspect < 1.0f ? widen(fov, 1.0f / aspect) : fov;
    }
}
