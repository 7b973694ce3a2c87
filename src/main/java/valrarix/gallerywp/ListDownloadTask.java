/*
 * Fetches and parses an image list on a background thread for the retriever of a RefreshScheduler,
 * then hands the result back on the UI thread. downloadList asks the retriever for its request
 * URL, performs an HTTP GET and passes the body to parseResults. onListDownloaded then passes the
 * array to onListRetrieved and clears the scheduler's task reference.
 */
package valrarix.gallerywp;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Handles the downloading of lists in the background.
 */
class ListDownloadTask extends AsyncTask<Void, Void, Integer> {

	final RefreshScheduler scheduler;
	private GalleryImage[] images;

	ListDownloadTask(RefreshScheduler scheduler) {
		this.scheduler = scheduler;
	}

	protected Integer downloadList(Void... params) {
		Thread.currentThread().setName("ListRetrievalTask: Start");
		String url = null;
		try {
			url = this.scheduler.retriever.buildRequestUrl();
		} catch (Exception e) {
			// Status -1 means no URL could be built and -2 that the request or the parse threw;
			// otherwise the number of parsed images is returned. In both failure cases images
			// stays null, and onListRetrieved then resets the retriever to idle.
			return (-1);
		}
		Thread.currentThread().setName("ListRetrievalTask: Set up HttpClient");
		final HttpClient httpclient = new DefaultHttpClient();
		if(this.scheduler.retriever.userAgent != null) {
			HttpProtocolParams.setUserAgent(httpclient.getParams(), 
					this.scheduler.retriever.userAgent);
		}
		final HttpGet request = new HttpGet(url);

		String queryResult = "";
		try {
			Thread.currentThread().setName(
					"ListRetrievalTask: Execute HTTP request");
			final ResponseHandler<String> responseHandler = new BasicResponseHandler();
			queryResult = httpclient.execute(request, responseHandler);
			Thread.currentThread().setName(
					"ListRetrievalTask: Decode JSON response");
			this.images = this.scheduler.retriever.parseResults(queryResult);
			return(this.images.length);
		} catch (Exception e) {
			e.printStackTrace();
			return (-2);
		} finally {
			// The client is shut down whether the request succeeded or not, which releases its
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
	}

	protected void onListDownloaded(Integer numImages) {
		super.onPostExecute(numImages);
		this.scheduler.retriever.onListRetrieved(this.images);
		this.scheduler.clearListTask();
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		return(this.downloadList(params));
	}
	
	@Override
	protected void onPostExecute(Integer numImages) {
		this.onListDownloaded(numImages);
	}
	
}
