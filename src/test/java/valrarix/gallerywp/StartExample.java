package valrarix.gallerywp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valrarix._engine30.ViewIds;

/**
 * Starts the app in its host here, Robolectric, as a phone would: the launcher opens the how-to
 * screen, the user picks every image of the folder -Dimages (one bucket a subfolder; sample
 * images when it is not given) in the chooser, and the system runs the wallpaper from
 * WallpaperService.onCreateEngine(). It prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		File images = System.getProperty("images") != null ? new File(System.getProperty("images")) : null;
		if (images == null) {
			images = Files.createTempDirectory("images").toFile();
			Host.jpeg(new File(images, "Camera"), "red.jpg", 800, 600, Color.RED, 0);
			Host.jpeg(new File(images, "Camera"), "green.jpg", 600, 900, Color.GREEN, 0);
			Host.jpeg(new File(images, "Trips"), "blue.jpg", 1280, 720, Color.BLUE, 0);
		}
		// The phone's media store lists the folder's images.
		Host.startMediaStore(images);

		final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class, launch).setup().get();
		System.out.println("How-to screen: " + ((TextView) howTo.findViewById(ViewIds.howto_description)).getText());

		final ImageListActivity chooser = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		Host.waitForBuckets(chooser);
		final int rows = chooser.listView.getAdapter().getCount();
		for (int i = 0; i < rows; ++i) {
			System.out.println("Image chooser row: " + chooser.listView.getAdapter().getItem(i));
		}
		chooser.listView.performItemClick(null, rows - 1, 0);
		chooser.bucketViews[rows - 1].findViewById(R.id.image_select_all_button).performClick();
		System.out.println("Chose: " + chooser.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).getString("pref_images", "").trim());

		final Host.BaseEngineView wallpaper = Host.startWallpaper(1080, 1920);
		final GalleryWallpaperRenderer renderer = wallpaper.renderer;
		String last = "";
		for (int tenth = 0; tenth < 120; ++tenth) {
			Host.run(100);
			synchronized (renderer) {
				final String now = renderer.currentImage + (renderer.phase == 1 ? ", fading out " + renderer.nextImage : "")
						+ ", transition " + renderer.transitionName;
				if (!now.equals(last)) {
					System.out.printf("Wallpaper at %.1f s: %s (aspect %.3f)%n", renderer.timer.time, now, renderer.currentAspect);
					last = now;
				}
			}
		}
		wallpaper.engine.onDestroy();
	}
}
