package valrarix.gallerywp;

import java.util.Date;

/**
 * One downloaded image: its private file, its sizes, where it came from and whether it is shown.
 */
public class GalleryImage {

	public String filename = "";
	public long fileSize = 0;
	public int width = 0;
	public int height = 0;
	public int originalWidth = 0;
	public int originalHeight = 0;
	public String sourceUrl = "";
	public String origin = "";
	public String extraUrl = "";
	public String sourceUser = "";
	public boolean display = false;
	public Date added = new Date();
	/**
	 * When the image's file went; null while it has one.
	 */
	public Date removed = null;
	public boolean removedByUser = false;

	public GalleryImage() {
	}

	public GalleryImage(GalleryImage other) {
		this.filename = other.filename;
		this.fileSize = other.fileSize;
		this.width = other.width;
		this.height = other.height;
		this.originalWidth = other.originalWidth;
		this.originalHeight = other.originalHeight;
		this.sourceUrl = other.sourceUrl;
		this.origin = other.origin;
		this.extraUrl = other.extraUrl;
		this.sourceUser = other.sourceUser;
		this.display = other.display;
		this.added = other.added;
		this.removed = other.removed;
		this.removedByUser = other.removedByUser;
	}

	/**
	 * Forgets the image's file, and notes when, for pruneImages' two-day rule.
	 */
	public void resetFile() {
		this.filename = "";
		this.fileSize = 0;
		this.removed = new Date();
	}

}
