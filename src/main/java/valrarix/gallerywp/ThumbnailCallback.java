package valrarix.gallerywp;

import android.graphics.drawable.Drawable;

/**
 * entryId receives the loader's list position, not a media id.
 */
public interface ThumbnailCallback {

	void onThumbnailReady(Drawable thumbnail, int width, int height, int entryId);
	
}
