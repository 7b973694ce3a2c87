/*
 * A mutable three-float vector whose operations change the receiver in place. Within the class
 * every write to x, y and z goes through set(x, y, z): the constructor, add, subtract, scale and
 * set(Vector3) all call it. cross and fromBytes are static builders, and normalize combines dot
 * and scale.
 */
package valrarix._engine30;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    /**
     * A normal stored as signed bytes, each -127..127 for -1..1.
     */
    public static Vector3 fromBytes(byte x, byte y, byte z) {
        // Dividing by 127 maps 127 to exactly 1 and -127 to exactly -1; a byte of -128 gives about
        // -1.008.
        return new Vector3(x / 127.0f, y / 127.0f, z / 127.0f);
    }

    /**
     * out may be a or b: the components are read before any is written.
     */
    public static void cross(Vector3 out, Vector3 a, Vector3 b) {
        out.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3 other) {
        set(other.x, other.y, other.z);
    }

    public void add(float x, float y, float z) {
        set(this.x + x, this.y + y, this.z + z);
    }

    public void subtract(Vector3 other) {
        add(-other.x, -other.y, -other.z);
    }

    public void scale(float factor) {
        set(x * factor, y * factor, z * factor);
    }

    public float dot(Vector3 other) {
        return dotComponents(other.x, other.y, other.z);
    }

    public float dotComponents(float x, float y, float z) {
        return this.x * x + this.y * y + this.z * z;
    }

    /**
     * A zero vector stays zero.
     */
    public void normalize() {
        // dot(this) is the squared length: for (3, 4, 0) it is 25, the length is 5, and scaling by
        // 0.2 gives (0.6, 0.8, 0).
        final float length = (float) Math.sqrt(dot(this));
        if (length > 0.0f) {
            scale(1.0f / length);
        }
    }
}
