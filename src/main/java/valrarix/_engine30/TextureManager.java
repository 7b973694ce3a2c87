package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Loads textures by name and keeps them until unloaded. A name is an absolute image path, the
 * name of a file in the app's private files, or the name of a raw resource shipped with the app.
 */
public class TextureManager {
    /** Images are sampled down until both sides fit. */
    private static final int MAX_SIDE = 2048;

    private final Context context;
    private final HashMap<String, TextureInfo> textures = new HashMap<>();

    public TextureManager(Context context) {
        this.context = context;
    }

    private File file(String name) {
        return name.startsWith("/") ? new File(name) : context.getFileStreamPath(name);
    }

    private int rawId(String name) {
        return name.matches("[a-z0-9_]+") ? context.getResources().getIdentifier(name, "raw", context.getPackageName()) : 0;
    }

    /**
     * Whether the named image can be read now: a file that is gone no longer exists.
     */
    public boolean exists(String name) {
        return file(name).isFile() || rawId(name) != 0;
    }

    private Bitmap decode(String name, BitmapFactory.Options options) throws IOException {
        final File file = file(name);
        if (file.isFile()) {
            return BitmapFactory.decodeFile(file.getPath(), options);
        }
        final int id = rawId(name);
        if (id == 0) {
            return null;
        }
        try (InputStream in = context.getResources().openRawResource(id)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Uploads the image unless it is loaded already. Without mipmaps it is filtered linearly;
     * clamp keeps its edges from wrapping. Returns false when the image can't be read.
     */
    public synchronized boolean load(GraphicsContext gl, String name, boolean mipmaps, boolean clamp) {
        if (textures.containsKey(name)) {
            return true;
        }
        Bitmap bitmap;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            decode(name, options);
            final int imageWidth = options.outWidth;
            final int imageHeight = options.outHeight;
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (imageWidth / options.inSampleSize > MAX_SIDE || imageHeight / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = decode(name, options);
            if (bitmap == null) {
                Log2.error("TextureManager: can't read " + name);
                return false;
            }
            final int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            final int id = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            final ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(pixels);
            pixels.position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            if (mipmaps) {
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            final int wrap = clamp ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
            textures.put(name, new TextureInfo(id, bitmap.getWidth(), bitmap.getHeight(), imageWidth, imageHeight));
            bitmap.recycle();
            return true;
        } catch (IOException | RuntimeException e) {
            Log2.error("TextureManager: can't load " + name + ": " + e);
            return false;
        }
    }

    /**
     * Null when the texture is not loaded.
     */
    public synchronized TextureInfo getTextureInfo(GraphicsContext gl, String name) {
        return textures.get(name);
    }

    /**
     * Binds the named texture, loading it first when needed; a texture that can't be loaded
     * leaves no texture bound.
     */
    public synchronized void bind(GraphicsContext gl, String name) {
        load(gl, name, false, true);
        final TextureInfo info = textures.get(name);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, info != null ? info.id : 0);
    }

    public synchronized void unload(GraphicsContext gl, String name) {
        final TextureInfo info = textures.remove(name);
        if (info != null) {
            GLES20.glDeleteTextures(1, new int[] { info.id }, 0);
        }
    }

    /**
     * Forgets every texture. It runs on a new context, where the old names mean nothing.
     */
    public synchronized void reset(GraphicsContext gl) {
        textures.clear();
    }
}
