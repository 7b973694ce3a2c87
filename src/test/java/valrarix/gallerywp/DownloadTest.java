package valrarix.gallerywp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ImageServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
	private ImageServerStandIn server;
	private Host.BaseEngineView wallpaper;
	private GalleryImageManager manager;

	@After
	public void tearDown() {
		if (wallpaper != null) {
			wallpaper.engine.onDestroy();
		}
		if (manager != null) {
			manager.shutdown();
		}
		// imageManager is a static field that outlives the engine, so it is cleared by hand
		// between tests.
		GalleryWallpaperRenderer.imageManager = null;
		if (server != null) {
			server.stop();
		}
	}

	/** Lets the main thread and the clock run until done, a second of clock at a time. */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Each round advances the main looper's clock by one second and then sleeps 30 ms of real
		// time so that background threads can make progress. After 300 rounds the final assert
		// fails the test.
		for (int i = 0; i < 300 && !done.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(30);
		}
		assertTrue(done.getAsBoolean());
	}

	private HashSet<String> shownFiles() {
		final HashSet<String> files = new HashSet<>();
		// Splitting the empty default yields one empty string, which the check below skips.
		for (String name : prefs.getString("pref_dynamicimages", "").split(",")) {
			if (!name.isEmpty()) {
				files.add(name);
			}
		}
		return files;
	}

	@Test
	public void downloadedImagesReachTheWallpaperAndFollowTheSearchTerm() throws Exception {
		Host.jpeg(new File(folder.getRoot(), "testsub"), "big.jpg", 800, 600, Color.RED, 0);
		Host.jpeg(new File(folder.getRoot(), "testsub"), "bigger.jpg", 1024, 768, Color.GREEN, 0);
		Host.jpeg(new File(folder.getRoot(), "testsub"), "small.jpg", 500, 400, Color.BLUE, 0);
		Host.jpeg(new File(folder.getRoot(), "othersub"), "other.jpg", 640, 480, Color.YELLOW, 0);
		Host.jpeg(new File(folder.getRoot(), "flowers2"), "tulip.jpg", 900, 700, Color.MAGENTA, 0);
		Host.jpeg(new File(folder.getRoot(), "flowers3"), "rose.jpg", 700, 900, Color.WHITE, 0);
		// The server serves the temporary folder, whose subfolder names are the search terms set
		// below.
		server = new ImageServerStandIn(folder.getRoot(), new InetSocketAddress("127.0.0.1", 80));
		prefs.edit().putString("pref_imagesource", "reddit").putString("pref_searchreddit", "testsub")
				.putString("pref_imagetime", "1").putString("pref_transitions", "p_crossfade").commit();
		wallpaper = Host.startWallpaper(1080, 1920);
		// No download has finished yet, so the renderer still shows the "images_downloading"
		// texture.
		assertEquals("images_downloading", wallpaper.renderer.currentImage);

		// testsub holds three images, but the wait expects two shown files, each present in the
		// private files directory.
		runUntil(() -> shownFiles().size() == 2);
		for (String name : shownFiles()) {
			assertTrue(new File(context.getFilesDir(), name).isFile());
		}
		final HashSet<String> first = shownFiles();
		runUntil(() -> first.contains(wallpaper.renderer.currentImage));

		// A new term replaces the shown list with othersub's single image, and the files of the
		// first set must be deleted.
		prefs.edit().putString("pref_searchreddit", "othersub").commit();
		runUntil(() -> shownFiles().size() == 1 && !first.containsAll(shownFiles()));
		for (String name : first) {
			assertFalse(new File(context.getFilesDir(), name).exists());
		}

		prefs.edit().putString("pref_imagesource", "flickr").putString("pref_searchflickr", "flowers2").commit();
		// The extra URL is checked for "/photos/flowers2/" so that the shown image is known to
		// come from the new source.
		runUntil(() -> shownFiles().size() == 1 && GalleryWallpaperRenderer.imageManager.getExtraUrl(shownFiles().iterator().next()).contains("/photos/flowers2/"));
		final String tulip = shownFiles().iterator().next();

		wallpaper.engine.onDestroy();
		wallpaper = null;
		// A fresh manager built after the engine is destroyed still knows the tulip, so its record
		// outlives the engine.
		manager = new GalleryImageManager(context);
		assertTrue(manager.containsImage(tulip));
		manager.shutdown();
		manager = null;

		wallpaper = Host.startWallpaper(1080, 1920);
		assertTrue(GalleryWallpaperRenderer.imageManager.containsImage(tulip));
		prefs.edit().putString("pref_searchflickr", "flowers3").commit();
		runUntil(() -> shownFiles().size() == 1 && !shownFiles().contains(tulip));
		// Switching to "device" is expected to drop the renderer's image manager as soon as the
		// commit returns.
		prefs.edit().putString("pref_imagesource", "device").commit();
		assertNull(GalleryWallpaperRenderer.imageManager);
		// The released retriever's refresh is no longer scheduled on the main thread.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void hidingPausesTheRetrieverAndShowingRestartsItsOneRefreshLoop() throws Exception {
		prefs.edit().putString("pref_imagesource", "reddit").putString("pref_searchreddit", "testsub").commit();
		wallpaper = Host.startWallpaper(1080, 1920);
		// The current retriever is read from the manager's private "source" field, because a term
		// change puts a new one there.
		final Field source = GalleryImageManager.class.getDeclaredField("source");
		source.setAccessible(true);
		final ImageRetriever hidden = (ImageRetriever) source.get(GalleryWallpaperRenderer.imageManager);
		wallpaper.engine.onVisibilityChanged(false);
		assertEquals(ImageRetriever.PAUSED, hidden.state);

		// A new term while hidden starts a retriever, which is restarted a minute later when shown.
		prefs.edit().putString("pref_searchreddit", "othersub").commit();
		// A minute of clock passes while hidden before the wallpaper is shown again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		wallpaper.engine.onVisibilityChanged(true);
		final ImageRetriever retriever = (ImageRetriever) source.get(GalleryWallpaperRenderer.imageManager);
		assertEquals(ImageRetriever.LIST_RETRIEVAL, retriever.state);
		runUntil(() -> retriever.state == ImageRetriever.IDLE);
		// Both refused lists have come back by now.
		Thread.sleep(200);
		// Running the main looper lets the posted results of the list fetches finish before the
		// next scheduled task is measured. That task must lie more than 90 seconds ahead.
		shadowOf(Looper.getMainLooper()).idle();
		final long untilRefresh = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		assertTrue(untilRefresh + " ms", untilRefresh > 90 * 1000);
	}

	@Test
	public void retrieversKeepOnlyJpegLinks() throws Exception {
		manager = new GalleryImageManager(context);
		final RedditImageRetriever reddit = new RedditImageRetriever(manager);
		// A template for a t3 post, taking a link URL and a permalink id.
		final String post = "{\"kind\":\"t3\",\"data\":{\"url\":\"%s\",\"permalink\":\"/r/x/comments/%s/\",\"author\":\"me\"}}";
		// Of the six children, a.jpg is kept as given and imgur.com/b is rewritten to
		// i.imgur.com/b.jpg. The album, the png, the flickr page and the non-t3 child are dropped.
		final GalleryImage[] posts = reddit.parseResults("{\"kind\":\"Listing\",\"data\":{\"children\":["
				+ String.format(post, "http://example.org/a.jpg", "1") + ","
				+ String.format(post, "http://imgur.com/b", "2") + ","
				+ String.format(post, "http://imgur.com/a/album", "3") + ","
				+ String.format(post, "http://i.imgur.com/c.png", "4") + ","
				+ String.format(post, "http://www.flickr.com/photos/d", "5") + ","
				+ "{\"kind\":\"t1\",\"data\":{\"url\":\"http://example.org/e.jpg\"}}]}}");
		assertEquals(2, posts.length);
		assertEquals("http://example.org/a.jpg", posts[0].sourceUrl);
		// The permalink is prefixed with the reddit host to form the extra URL.
		assertEquals("http://www.reddit.com/r/x/comments/1/", posts[0].extraUrl);
		assertEquals("me", posts[0].sourceUser);
		assertEquals("http://i.imgur.com/b.jpg", posts[1].sourceUrl);
		// A lone t3 object outside a listing yields an empty array.
		assertEquals(0, reddit.parseResults("{\"kind\":\"t3\"}").length);

		final FlickrImageRetriever flickr = new FlickrImageRetriever(manager);
		// The feed comes wrapped as jsonFlickrFeed(...). The _m.jpg thumbnail is rewritten to
		// _b.jpg, and the gif entry is dropped.
		final GalleryImage[] photos = flickr.parseResults("jsonFlickrFeed({\"items\":["
				+ "{\"media\":{\"m\":\"http://f.org/1_m.jpg\"},\"author\":\"a\",\"link\":\"http://f.org/p/1\"},"
				+ "{\"media\":{\"m\":\"http://f.org/2_m.gif\"},\"author\":\"b\",\"link\":\"http://f.org/p/2\"}]})");
		assertEquals(1, photos.length);
		assertEquals("http://f.org/1_b.jpg", photos[0].sourceUrl);
		assertEquals("http://f.org/p/1", photos[0].extraUrl);
		// The space in "red roses" becomes a comma, sent percent-encoded as %2C, with tagmode=any.
		assertEquals("http://api.flickr.com/services/feeds/photos_public.gne?tags=red%2Croses&format=json&tagmode=any",
				withTags(flickr, "red roses"));
	}

	private static String withTags(ImageRetriever retriever, String tags) throws Exception {
		retriever.setSearchTags(tags);
		return retriever.buildRequestUrl();
	}

	/**
	 * Each call writes a real 10 by 10 JPEG but records the declared size and an added date that
	 * is ageMillis old.
	 */
	private GalleryImage stored(String name, long size, long ageMillis) throws Exception {
		final GalleryImage image = new GalleryImage();
		image.filename = name;
		image.fileSize = size;
		image.sourceUrl = "http://example.org/" + name;
		image.display = true;
		image.added = new Date(System.currentTimeMillis() - ageMillis);
		Host.jpeg(context.getFilesDir(), name, 10, 10, Color.RED, 0);
		return image;
	}

	@Test
	public void pruneImagesKeepsTheNewestWithinTheLimitAndForgetsRemovalsAfterTwoDays() throws Exception {
		manager = new GalleryImageManager(context);
		final long megabytes = 1024 * 1024;
		// The three declared sizes total 24 MB. After the limit is set to 20, only the two newest,
		// 16 MB together, should stay.
		manager.addImage(stored("old.jpg", 8 * megabytes, 3000));
		manager.addImage(stored("mid.jpg", 8 * megabytes, 2000));
		manager.addImage(stored("new.jpg", 8 * megabytes, 1000));
		assertEquals(new HashSet<>(Arrays.asList("old.jpg", "mid.jpg", "new.jpg")), shownFiles());

		prefs.edit().putString("pref_storagelimit", "20").commit();
		// Committing the preference alone is expected to prune: the oldest file is deleted and its
		// record forgotten.
		assertEquals(new HashSet<>(Arrays.asList("mid.jpg", "new.jpg")), shownFiles());
		assertFalse(new File(context.getFilesDir(), "old.jpg").exists());
		assertFalse(manager.containsImage("old.jpg"));

		manager.markRemoved("mid.jpg");
		assertEquals(new HashSet<>(Arrays.asList("new.jpg")), shownFiles());
		assertFalse(new File(context.getFilesDir(), "mid.jpg").exists());
		// The removed image leaves the shown list and the disk, yet its URL still reports true.
		assertTrue(manager.markImageSeen("http://example.org/mid.jpg", false));

		final GalleryImage gone = stored("gone.jpg", megabytes, 4000);
		gone.display = false;
		gone.removedByUser = true;
		gone.filename = "";
		// Three days is 259,200,000 ms; the L keeps the product in long. It is past the two-day
		// rule, so the record is expected to be forgotten.
		gone.removed = new Date(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L);
		manager.addImage(gone);
		assertFalse(manager.markImageSeen("http://example.org/gone.jpg", false));
		assertTrue(manager.markImageSeen("http://example.org/mid.jpg", false));
	}

	@Test
	public void refreshSchedulerWaitsOneIntervalWhenIdleAndTwoOtherwise() throws Exception {
		manager = new GalleryImageManager(context);
		final RedditImageRetriever retriever = new RedditImageRetriever(manager);
		final RefreshScheduler scheduler = new RefreshScheduler(retriever);
		retriever.setRefreshInterval(1000L);

		scheduler.setActive(true);
		// Right after activation less than one interval has passed, so an idle retriever stays
		// IDLE.
		scheduler.run();
		assertEquals(ImageRetriever.IDLE, retriever.state);
		Thread.sleep(1100);
		retriever.setState(ImageRetriever.IMAGE_RETRIEVAL);
		// After 1.1 s a busy retriever is left alone, but once it is idle it starts a list
		// retrieval.
		scheduler.run();
		assertEquals(ImageRetriever.IMAGE_RETRIEVAL, retriever.state);
		retriever.setState(ImageRetriever.IDLE);
		scheduler.run();
		assertEquals(ImageRetriever.LIST_RETRIEVAL, retriever.state);

		retriever.setState(ImageRetriever.IMAGE_RETRIEVAL);
		// After 2.1 s, past two intervals, even a busy retriever is restarted.
		Thread.sleep(2100);
		scheduler.run();
		assertEquals(ImageRetriever.LIST_RETRIEVAL, retriever.state);
		retriever.release();
	}
}
