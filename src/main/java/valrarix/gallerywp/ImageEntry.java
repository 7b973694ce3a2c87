/*
 * Holds one list item's drawable, its index and a Future for background work, tied to an
 * ImageListActivity.
 */
package valrarix.gallerywp;

import android.graphics.drawable.Drawable;

import java.util.concurrent.Future;

public class ImageEntry {

	final ImageListActivity activity;
	public Drawable drawable;
	public int index;
	public Future future;

	protected ImageEntry(ImageListActivity activity) {
		this.activity = activity;
	}

}
