/*
 * Tests the popup opened by tapping the wallpaper over a downloaded image. showDownloadedImage
 * sets the reddit source with a one-second image time and starts the engine. It writes a JPEG into
 * the app's files folder, adds a matching GalleryImage to the renderer's static imageManager, and
 * runs the clock until that image is current. tap sends a tap command to the engine and returns
 * the activity it started, or null. tearDown destroys the engine any test created.
 */
package valrarix.gallerywp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
	private Host.BaseEngineView wallpaper;

	@After
	public void tearDown() {
		if (wallpaper != null) {
			wallpaper.engine.onDestroy();
		}
	}

	/** A wallpaper showing one downloaded reddit image, whose post has no scheme in its link. */
	private String showDownloadedImage(boolean imageOptions) throws Exception {
		// pref_enableimageoptions decides whether a tap opens anything; the last test turns it
		// off.
		prefs.edit().putString("pref_imagesource", "reddit").putString("pref_searchreddit", "nosuchsub")
				.putBoolean("pref_enableimageoptions", imageOptions).putString("pref_imagetime", "1").commit();
		wallpaper = Host.startWallpaper(1080, 1920);
		final GalleryImage image = new GalleryImage();
		image.filename = "downloaded.jpg";
		image.fileSize = 1000;
		image.display = true;
		image.sourceUrl = "http://example.org/downloaded.jpg";
		image.extraUrl = "www.reddit.com/r/nosuchsub/comments/1/";
		Host.jpeg(context.getFilesDir(), image.filename, 600, 400, Color.RED, 0);
		GalleryWallpaperRenderer.imageManager.addImage(image);
		// Up to 100 runs of 100 ms, ten seconds of clock, for the renderer to move to the added
		// image.
		for (int i = 0; i < 100 && !wallpaper.renderer.currentImage.equals(image.filename); ++i) {
			Host.run(100);
		}
		assertEquals(image.filename, wallpaper.renderer.currentImage);
		return image.filename;
	}

	private Intent tap() {
		// A tap at 500,900 on the 1080x1920 surface. No test checks the position itself, only
		// whether an activity starts.
		wallpaper.engine.onCommand(WallpaperManager.COMMAND_TAP, 500, 900, 0, null, false);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void tapOpensTheDetailsWhoseViewOpensThePost() throws Exception {
		final String filename = showDownloadedImage(true);
		final Intent details = tap();
		assertEquals(PopupDialogActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(filename, details.getStringExtra("imageFilename"));
		assertEquals("reddit", details.getStringExtra("imageSource"));

		final PopupDialogActivity popup = Robolectric.buildActivity(PopupDialogActivity.class, details).setup().get();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Three items: opening the post is index 0, delete is index 1, and index 2 only closes the
		// popup, going by what each test's click does.
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		assertEquals(popup.getString(R.string.popup_dialog_view_reddit), dialog.getListView().getAdapter().getItem(0).toString());
		assertNotNull(((android.widget.ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
		shadowOf(dialog).clickOnItem(0);
		final Intent page = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.reddit.com/r/nosuchsub/comments/1/", page.getDataString());
		assertTrue(popup.isFinishing());

		// A second popup from the same intent: item 2 just finishes it and leaves the file on
		// disk.
		final PopupDialogActivity cancelled = Robolectric.buildActivity(PopupDialogActivity.class, details).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(cancelled.isFinishing());
		assertTrue(new File(context.getFilesDir(), filename).exists());

		// An intent with no image extras makes the popup finish at once.
		assertTrue(Robolectric.buildActivity(PopupDialogActivity.class, new Intent(context, PopupDialogActivity.class)).setup().get().isFinishing());
	}

	@Test
	public void deleteRemovesTheFileAndTheImageFromTheWallpaperList() throws Exception {
		final String filename = showDownloadedImage(true);
		final PopupDialogActivity popup = Robolectric.buildActivity(PopupDialogActivity.class, tap()).setup().get();
		// Delete must close the popup, remove the file, drop its name from pref_dynamicimages and
		// remove the image from imageManager.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(popup.isFinishing());
		assertFalse(new File(context.getFilesDir(), filename).exists());
		assertFalse(prefs.getString("pref_dynamicimages", "").contains(filename));
		assertFalse(GalleryWallpaperRenderer.imageManager.containsImage(filename));
	}

	@Test
	public void tapDoesNothingWithImageOptionsOff() throws Exception {
		showDownloadedImage(false);
		// With image options off, a tap starts no activity, so the next started intent is null.
		assertNull(tap());
	}
}
