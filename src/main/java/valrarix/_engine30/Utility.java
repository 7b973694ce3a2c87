package valrarix._engine30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Direct, native-order buffers for GL uploads and the float to half-float conversion.
 */
public final class Utility {

    private static ByteBuffer createByteBuffer(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    public static IntBuffer createIntBuffer(int count) {
        return createByteBuffer(count * 4).asIntBuffer();
    }

    public static ShortBuffer createShortBuffer(int count) {
        return createByteBuffer(count * 2).asShortBuffer();
    }

    public static FloatBuffer createFloatBuffer(int count) {
        return createByteBuffer(count * 4).asFloatBuffer();
    }

    /**
     * IEEE 754 binary16, rounded to nearest. Values past the half range become infinity, values
     * below its smallest subnormal become signed zero, and NaN stays NaN.
     */
    public static short toHalfFloat(float value) {
        final int bits = Float.floatToIntBits(value);
        final int sign = (bits >>> 16) & 0x8000;
        final int exponent = ((bits >>> 23) & 0xff) - 127 + 15;
        int mantissa = bits & 0x7fffff;
        if (((bits >>> 23) & 0xff) == 0xff) {
            return (short) (sign | 0x7c00 | (mantissa != 0 ? 0x200 : 0));
        }
        if (exponent >= 0x1f) {
            return (short) (sign | 0x7c00);
        }
        if (exponent <= 0) {
            if (exponent < -10) {
                return (short) sign;
            }
            // Subnormal: shift the mantissa, with its hidden bit, into place and round.
            mantissa |= 0x800000;
            final int shift = 14 - exponent;
            int half = mantissa >> shift;
            if (((mantissa >> (shift - 1)) & 1) != 0) {
                half++;
            }
            return (short) (sign | half);
        }
        int half = (exponent << 10) | (mantissa >> 13);
        if ((mantissa & 0x1000) != 0) {
            // A carry out of the mantissa correctly steps the exponent, up to infinity.
            half++;
        }
        return (short) (sign | half);
    }

    public static void copyToBuffer(float[] src, int srcOffset, FloatBuffer dst, int count) {
        dst.put(src, srcOffset, count);
    }
}
