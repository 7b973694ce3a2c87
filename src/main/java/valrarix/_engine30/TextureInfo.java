package valrarix._engine30;

/**
 * A loaded texture: its GL name, the size it was uploaded at and the size of its source image.
 */
public class TextureInfo {
    public final int id;
    public final int width;
    public final int height;
    public final int imageWidth;
    public final int imageHeight;

    public TextureInfo(int id, int width, int height, int imageWidth, int imageHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public float getAspectRatio() {
        return height > 0 ? (float) width / height : 0.0f;
    }

    public float getImageAspectRatio() {
        return imageHeight > 0 ? (float) imageWidth / imageHeight : 0.0f;
    }
}
