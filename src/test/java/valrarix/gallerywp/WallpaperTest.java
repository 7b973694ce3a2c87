package valrarix.gallerywp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
	private Host.BaseEngineView wallpaper;

	@After
	public void tearDown() {
		if (wallpaper != null) {
			wallpaper.engine.onDestroy();
		}
	}

	@Test
	public void slideshowShowsEachImageInTurnAndDropsADeletedOne() throws Exception {
		final File a = Host.jpeg(folder.getRoot(), "a.jpg", 800, 600, Color.RED, 0);
		final File b = Host.jpeg(folder.getRoot(), "b.jpg", 300, 600, Color.GREEN, 0);
		final File c = Host.jpeg(folder.getRoot(), "c.jpg", 640, 360, Color.BLUE, 0);
		prefs.edit().putString("pref_images", a + "," + b + "," + c).putString("pref_imagetime", "1")
				.putString("pref_transitions", "p_crossfade").putString("pref_zoompan", "none").commit();
		wallpaper = Host.startWallpaper(1080, 1920);
		final GalleryWallpaperRenderer renderer = wallpaper.renderer;

		final ArrayList<String> shown = new ArrayList<>();
		for (int i = 0; i < 100; ++i) {
			Host.run(50);
			synchronized (renderer) {
				if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(renderer.currentImage)) {
					shown.add(renderer.currentImage);
					final String name = new File(renderer.currentImage).getName();
					final float aspect = name.equals("a.jpg") ? 800 / 600f : name.equals("b.jpg") ? 0.5f : 640 / 360f;
					assertEquals(aspect, renderer.currentAlpha, 0.001f);
				}
			}
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList(a.getPath(), b.getPath(), c.getPath())), new HashSet<>(shown));

		final String gone = shown.get(shown.size() - 1);
		new File(gone).delete();
		Host.run(5000);
		assertFalse(prefs.getString("pref_images", "").contains(gone));
		assertEquals(2, prefs.getString("pref_images", "").split(",").length);

		wallpaper.engine.onOffsetsChanged(0.75f, 0.0f, 0.25f, 0.0f, 0, 0);
		assertEquals(0.75f, renderer.touchX, 0.0f);
	}
}
