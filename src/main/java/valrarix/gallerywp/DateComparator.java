package valrarix.gallerywp;

import java.util.Comparator;

/**
 * Class that enables the comparison between two GalleryImage objects by date.
 */
public class DateComparator implements Comparator<GalleryImage> {

	/**
	 * Compares the given images by the date they were added
	 * 
	 * @return A negative integer if the lhs GalleryImage was added after the rhs
	 *         GalleryImage, zero if they were added at the same time, or a
	 *         positive integer if the lhs GalleryImage was added before the rhs
	 *         GalleryImage
	 */
	public int compareByDate(GalleryImage lhs, GalleryImage rhs) {
		// Newest first: added at 2000 ms against 1000 ms gives -1, so the later image sorts ahead.
		// A null added date throws.
		int ret = 0;

		final long d1 = lhs.added.getTime();
		final long d2 = rhs.added.getTime();
		if (d1 > d2) {
			ret = -1;
		} else if (d1 < d2) {
			ret = 1;
		}

		return (ret);
	}

	@Override
	public int compare(GalleryImage o1, GalleryImage o2) {
		return (this.compareByDate(o1, o2));
	}

}
