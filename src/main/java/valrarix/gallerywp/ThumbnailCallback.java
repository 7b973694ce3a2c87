package valrarix.gallerywp;

import android.graphics.drawable.Drawable;

/**
 * Reports a loaded thumbnail with its bucket, its position in that bucket and its global index.
 */
public interface ThumbnailCallback {

	void onThumbnailReady(Drawable thumbnail, int bucketIndex, int bucketItem, int globalItem);
	
}
