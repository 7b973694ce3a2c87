/*
 * Loads a media store micro thumbnail for one image id, turns it upright according to the EXIF
 * orientation of the image file, and hands the result to a ThumbnailCallback together with the
 * item's bucket index, bucket position and global index. Because the loader is a Runnable, it can
 * run on a worker thread.
 */
package valrarix.gallerywp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.provider.MediaStore;

public class ThumbnailLoader implements Runnable {

	final ImageListActivity activity;
	protected final Context context;
	protected final int imageId;
	protected final String filePath;
	protected final int bucketIndex;
	protected final int bucketItem;
	protected final int globalItem;
	protected final ThumbnailCallback callback;

	public ThumbnailLoader(ImageListActivity activity, Context context,
			int imageId, String filePath, int bucketIndex, int bucketItem,
			int globalItem, ThumbnailCallback callback) {
		this.activity = activity;
		this.context = context;
		this.imageId = imageId;
		this.filePath = filePath;
		this.bucketIndex = bucketIndex;
		this.bucketItem = bucketItem;
		this.globalItem = globalItem;
		this.callback = callback;
	}

	@Override
	public void run() {
		final Resources res = this.context.getResources();
	    final ContentResolver cr = this.context.getApplicationContext().getContentResolver();

	    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr,
	    		this.imageId, MediaStore.Images.Thumbnails.MICRO_KIND,
	    		null);
	    // Without a thumbnail the callback is never called for this item.
	    if(bitmap == null) {
	    	return;
	    }
	    
	    final Matrix m = new Matrix();

		// If the EXIF data can't be read, the orientation stays normal and the thumbnail is used
		// unchanged.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			final ExifInterface exif = new ExifInterface(this.filePath);
			orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
		}

		// Orientations not listed here, such as transpose and transverse, leave the matrix as the
		// identity, just as normal and undefined do.
		switch (orientation) {

		case ExifInterface.ORIENTATION_NORMAL:
			// No rotation needed
			break;

		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			m.postScale(-1, 1);
			break;

		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			m.postScale(1, -1);
			break;

		case ExifInterface.ORIENTATION_ROTATE_90:
			m.postRotate(90);
			break;

		case ExifInterface.ORIENTATION_ROTATE_180:
			m.postRotate(180);
			break;

		case ExifInterface.ORIENTATION_ROTATE_270:
			m.postRotate(270);
			break;

		case ExifInterface.ORIENTATION_UNDEFINED:
			break;
		}

		// The bitmap is redrawn through the matrix with filtering; a rotation of 90 or 270 swaps
		// width and height, so a 96x72 thumbnail becomes 72x96.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), m, true);
	    
	    Drawable thumbnail = new BitmapDrawable(res, bitmap);
	    // The callback runs on whichever thread ran this loader.
	    this.callback.onThumbnailReady(thumbnail, this.bucketIndex, this.bucketItem, this.globalItem);
	}

}
