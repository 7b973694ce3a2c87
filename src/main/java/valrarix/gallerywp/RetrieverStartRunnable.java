/*
 * A Runnable that starts the retriever's next image download task when run.
 */
package valrarix.gallerywp;

class RetrieverStartRunnable implements Runnable {

	final ImageRetriever retriever;
	
	RetrieverStartRunnable(ImageRetriever retriever) {
		this.retriever = retriever;
	}
	
	@Override
	public void run() {
		this.retriever.startImageTask();
	}

}
