package valrarix.gallerywp;

import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * An Object that can retrieve images from an external server based on a set
 * of criteria.
 */
public abstract class ImageRetriever {

	ArrayList<GalleryImage> images;
	private final RefreshScheduler refresher = new RefreshScheduler(this);
	final Handler handler = new Handler();
	final Object imageLock = new Object();
	protected String userAgent = null;
	protected String searchTags = "";
	final GalleryImageManager manager;
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms, so lists refresh every twenty minutes by default.
	 */
	long refreshInterval = 20 * 60 * 1000;
	ImageDownloadTask imageTask = null;
	final Handler listHandler = new Handler();
	GalleryImage pendingImage = null;
	final Object pendingLock = new Object();
	
	int state = 0;
	private long stateTime = 0;
	final static int IDLE = 0;
	final static int LIST_RETRIEVAL = 1;
	final static int IMAGE_RETRIEVAL = 2;
	final static int PAUSED = 3;
	final static int RELEASED = 4;
	
    private final int maxScreenSide;
    private final int minScreenSide;
    
	public ImageRetriever(GalleryImageManager manager) {
		this.manager = manager;
		
        // The sides are sorted so the max and min values hold in either orientation.
        WindowManager wm = (WindowManager) this.manager.getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay(); 
        final int width = display.getWidth();  // deprecated
        final int height = display.getHeight();  // deprecated
        if(width > height) {
        	this.maxScreenSide = width;
        	this.minScreenSide = height;
        } else {
        	this.maxScreenSide = height;
        	this.minScreenSide = width;
        }
	}

	public void setRefreshInterval(long time) {
		this.refreshInterval = time;
	}

	void setState(int state) {
		this.state = state;
		this.stateTime = System.currentTimeMillis();
	}
	
	/**
	 * Acts only while a list request is in flight, so a list arriving after pause or release is
	 * dropped. A null list, or one with no unseen images, returns the retriever to idle.
	 */
	void onListRetrieved(GalleryImage[] allImages) {
		if(this.state == LIST_RETRIEVAL) {
			if (allImages != null) {
				final ArrayList<GalleryImage> imageList = new ArrayList<GalleryImage>();
				for (int i = allImages.length - 1; i >= 0; i--) {
					// Skip images the manager has already seen, walking the
					// results from last to first
					if (!this.manager.markImageSeen(allImages[i].sourceUrl, true)) {
						imageList.add(allImages[i]);
					}
				}

				// Because the loop runs backwards, the queue holds the unseen results in reverse
				// feed order.
				final int count = imageList.size();
				if (count > 0) {
						synchronized (this.imageLock) {
						// A new list replaces any images still queued from the previous one.
						this.images = new ArrayList<GalleryImage>();
						for (int i = 0; i < count; i++) {
							GalleryImage newImage = imageList.get(i);
							newImage.filename = UUID.randomUUID().toString() + ".jpg";
							newImage.added = new Date();
							newImage.display = true;
							newImage.origin = "reddit";
							this.images.add(newImage);
						}
					}
					// The state must be set before the task starts, because its result is only
					// accepted in IMAGE_RETRIEVAL.
					this.setState(IMAGE_RETRIEVAL);
					this.startImageTask();
				} else {
					this.resetState();
				}
			} else {
				this.resetState();
			}
		}
	}

	final void startImageTask() {
		this.imageTask = new ImageDownloadTask(this);
		this.imageTask.execute();
	}
	
	/**
	 * Ignored unless images are being retrieved, so a task that finishes after pause or release
	 * changes nothing. The pending image is copied under its lock before it is handed on.
	 */
	final void onImageTaskFinished() {
		if(this.state == IMAGE_RETRIEVAL) {
			GalleryImage image = null;
			synchronized (this.pendingLock) {
				if (this.pendingImage != null) {
					image = new GalleryImage(this.pendingImage);
				}
			}
			if (image != null) {
				// Hand the downloaded image to the image manager
				this.manager.addImage(image);
			}
			int count = 0;
			synchronized (this.imageLock) {
				count = this.images.size();
			}
			// The finished task has already removed its head, so zero means the queue is drained.
			if (count > 0) {
				// Fetch the next queued image after a short delay
				this.listHandler.postDelayed(new RetrieverStartRunnable(this),
						5 * 1000);
			} else {
				this.resetState();
			}
		}
	}
	
	private void resetState() {
		this.setState(IDLE);
	}
	
	public void start() {
		this.refresher.runNow();
	}

	public void setSearchTags(String tags) {
		this.searchTags = tags;
	}

	/*
	 * Pauses any ongoing processing and cancels future processing.
	 */
	public void pause() {
		this.setState(PAUSED);
		this.cancelTasks();
	}

	/*
	 * Restarts any paused processing and discards any processing in-progress.
	 */
	public void restart() {
		this.cancelTasks();
		// lastRefreshTime 0 makes the scheduler's interval check pass, so runNow starts a list
		// request at once.
		this.setState(IDLE);
		this.refresher.setActive(false);
		this.refresher.runNow();
	}

	/**
	 * The image task is only flagged. Its download keeps running, but its result is dropped.
	 */
	private void cancelTasks() {
		if (this.refresher != null) {
			this.refresher.cancelPending();
		}
		if (this.listHandler != null) {
			this.listHandler.removeCallbacksAndMessages(null);
		}
		if (this.imageTask != null) {
			this.imageTask.setCancelled(true);
		}
	}

	/*
	 * Cancels any processing and permanently shuts this retriever down.
	 */
	public void release() {
		this.setState(RELEASED);
		this.cancelTasks();
	}

	/*
	 * Constructs the URL to use to retrieve a list of sourceUrls of images.
	 */
	protected abstract String buildRequestUrl() throws UnsupportedEncodingException;

	/*
	 * Parses the result of a query to an external server, for example as
	 * retrieved with HttpClient, and returns the images it describes.
	 */
	protected abstract GalleryImage[] parseResults(String queryResult);

}
