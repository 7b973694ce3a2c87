/*
 * Drives the retriever's periodic list refresh. run checks the elapsed time, starts a new
 * ListDownloadTask when one is due, and always reposts itself on the retriever's handler after a
 * tenth of the refresh interval. A lastRefreshTime of 0 makes the next check due at once.
 */
package valrarix.gallerywp;

/**
 * Handles the periodic scheduling of downloads.
 */
class RefreshScheduler implements Runnable {

	final ImageRetriever retriever;
	private ListDownloadTask listTask;
	private long lastRefreshTime;
	
	RefreshScheduler(ImageRetriever retriever) {
		this.retriever = retriever;
		this.lastRefreshTime = 0;
		this.listTask = null;
	}
	
	public void runNow() {
		this.run();
	}

	public void setActive(boolean active) {
		if(active) {
			this.lastRefreshTime = System.currentTimeMillis();
		} else {
			this.lastRefreshTime = 0;
		}
	}
	
	public void cancelPending() {
		this.retriever.handler.removeCallbacksAndMessages(null);
	}
	
	public void resetTimer() {
		setActive(true);
	}
	
	public void clearListTask() {
		this.listTask = null;
	}
	
	@Override
	public void run() {
		final long currentTime = System.currentTimeMillis();
		// An idle retriever refreshes once one interval has passed; a retriever in any other state
		// is interrupted after two. With the default 20 minutes, checks come every 2 minutes and a
		// stalled cycle is restarted after 40.
		if ((this.retriever.state == ImageRetriever.IDLE && (currentTime - this.lastRefreshTime >= this.retriever.refreshInterval))
				|| (currentTime - this.lastRefreshTime >= 2 * this.retriever.refreshInterval)) {
			// Cancel everything in the pipe and start a new list query:
			if (this.retriever.listHandler != null) {
				this.retriever.listHandler.removeCallbacksAndMessages(null);
			}
			if (this.retriever.imageTask != null) {
				this.retriever.imageTask.setCancelled(true);
			}
			this.retriever.setState(ImageRetriever.LIST_RETRIEVAL);
			this.listTask = new ListDownloadTask(this);
			this.listTask.execute();
			this.resetTimer();
		}
		// cancelPending removes this repost, which stops the loop until runNow is called again.
		this.retriever.handler.postDelayed(this, this.retriever.refreshInterval / 10);
	}

}
