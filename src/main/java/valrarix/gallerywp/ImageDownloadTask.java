/*
 * Downloads the first queued image of an ImageRetriever on a background thread, scales it down,
 * saves it as a private JPEG file and reports the outcome as a numeric status. downloadImage
 * copies the head of retriever.images under imageLock, reads the image's size over one connection,
 * then decodes it over a second connection and writes it to the app's files. On the UI thread,
 * handleResult publishes a successful image as pendingImage, removes the list head whatever the
 * result, and calls onImageTaskFinished so the retriever can continue.
 */
package valrarix.gallerywp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Handles the downloading of images in the background
 */
class ImageDownloadTask extends AsyncTask<Void, Void, Integer> {

	final ImageRetriever retriever;
	GalleryImage image;
	/**
	 * Set by the retriever on pause, release, restart or a new list query to silence handleResult.
	 */
	private boolean cancelled = false;

	ImageDownloadTask(ImageRetriever retriever) {
		this.retriever = retriever;
	}

	/**
	 * Returns a whole-number factor that brings width*height near 1,638,400 pixels: 2048x1536 is
	 * 3,145,728 pixels, and sqrt(1.92) = 1.39 is rounded up to 2.
	 */
	private int computeSampleSize(int width, int height) {
		// Scale the image down to about 1.6 million pixels
		final float maxPixels = 1.6384E06F;
		final int sampleSize = (int) Math.ceil(Math.sqrt(width * height
				/ maxPixels));

		return sampleSize;
	}

	protected Integer downloadImage(Void... params) {
		Thread.currentThread().setName("ImageRetrievalTask: Start");
		synchronized (this.retriever.imageLock) {
			Thread.currentThread().setName(
					"ImageRetrievalTask: Obtain GalleryImage");
			if (this.retriever.images == null) {
				// No list has been retrieved yet:
				return (1);
			} else if (this.retriever.images.size() > 0) {
				// A copy is taken so that the download works on its own object and the lock is
				// held only while the queue is read.
				this.image = new GalleryImage(this.retriever.images.get(0));
			} else {
				return (2);
			}
		}
		// Status codes: 0 is success, 1 means no list, 2 an empty list, 3 a missing URL or
		// filename, and 4 to 10 failures at later steps; handleResult only tells 0 from the rest.
		if (this.image == null || this.image.sourceUrl == null
				|| this.image.filename == null) {
			return (3);
		}
		try {
			final URL url = new URL(this.image.sourceUrl);

			BitmapFactory.Options options = new BitmapFactory.Options();
			Thread.currentThread().setName(
					"ImageRetrievalTask: Open Connection for Image Dimensions");
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.connect();
			InputStream is = connection.getInputStream();
			try {
				Thread.currentThread().setName(
						"ImageRetrievalTask: Download Image Dimensions");
				// inJustDecodeBounds fills only outWidth and outHeight without decoding pixels;
				// the stream is then closed, and a second connection fetches the image again.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
			} catch (Exception e) {
				e.printStackTrace();
				return (6);
			} finally {
				is.close();
				connection.disconnect();
			}
			this.image.originalWidth = options.outWidth;
			this.image.originalHeight = options.outHeight;
			// Images no wider than 500 or no taller than 375 pixels end with status 7.
			if (this.image.originalWidth <= 500
					|| this.image.originalHeight <= 375) {
				return (7);
			}

			Thread.currentThread().setName(
					"ImageRetrievalTask: Open Connection for Image");
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			is = connection.getInputStream();
			Bitmap bitmap;
			try {
				Thread.currentThread().setName(
						"ImageRetrievalTask: Download Image");
				final int sampleSize = this.computeSampleSize(
						this.image.originalWidth, this.image.originalHeight);
				// Only factors 1, 2, 4 and 8 are accepted: 4000x3000 gives sqrt(7.32) = 2.71,
				// rounded up to 3, so it ends with status 8.
				if (sampleSize != 1 && sampleSize != 2 && sampleSize != 4
						&& sampleSize != 8) {
					return (8);
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeStream(is, null,
						options);
			} catch (Exception e) {
				e.printStackTrace();
				return (9);
			} finally {
				is.close();
				connection.disconnect();
			}

			Thread.currentThread().setName(
					"ImageRetrievalTask: Writing Image to File");
			try (final FileOutputStream fos = this.retriever.manager.getContext()
						.openFileOutput(this.image.filename, Context.MODE_PRIVATE)) {
				bitmap.compress(
						Bitmap.CompressFormat.JPEG, 95, fos);
				// The channel size is read after compress has written the JPEG, so it gives the
				// saved file's length.
				this.image.fileSize = fos.getChannel().size();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				return (10);
			}
			bitmap.recycle();

			// added is restamped with the download time, replacing the time set when the list was
			// queued.
			this.image.added = new Date();

			return (0);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return (4);
		} catch (IOException e) {
			e.printStackTrace();
			return (5);
		}
	}

	protected void handleResult(Integer result) {
		if (!this.cancelled) {
			// Only a result of 0 is published, under pendingLock because onImageTaskFinished reads
			// pendingImage under the same lock.
			if (result == 0) {
				synchronized (this.retriever.pendingLock) {
					this.retriever.pendingImage = this.image;
				}
			}
			synchronized (this.retriever.imageLock) {
				if (this.retriever.images != null
						&& this.retriever.images.size() > 0) {
					// The head is removed whatever the result, so an image that fails is not
					// retried and each run shortens the queue by one.
					this.retriever.images.remove(0);
				}
			}
			this.retriever.onImageTaskFinished();
		}
	}

	/**
	 * While cancelled, {@link #handleResult(Integer)} does nothing
	 * 
	 * @param cancelled
	 *            Whether the task has been cancelled
	 */
	protected void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return (this.downloadImage(params));
	}

	@Override
	protected void onPostExecute(Integer result) {
		this.handleResult(result);
	}

}
