package valrarix.gallerywp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.MediaStoreStandIn;
import valrarix._engine30.BaseRenderer;
import valrarix._engine30.RenderContext;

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
		MediaStoreStandIn.root = null;
	}

	@Test
	public void slideshowShowsEachImageInTurnAndDropsADeletedOne() throws Exception {
		final File a = Host.jpeg(folder.getRoot(), "a.jpg", 800, 600, Color.RED, 0);
		final File b = Host.jpeg(folder.getRoot(), "b.jpg", 300, 600, Color.GREEN, 0);
		final File c = Host.jpeg(folder.getRoot(), "c.jpg", 640, 360, Color.BLUE, 0);
		// A one-second image time, crossfade only and no zoom, so images change quickly and keep a
		// fixed scale while their aspects are checked.
		prefs.edit().putString("pref_images", a + "," + b + "," + c).putString("pref_imagetime", "1")
				.putString("pref_transitions", "p_crossfade").putString("pref_zoompan", "none").commit();
		wallpaper = Host.startWallpaper(1080, 1920);
		final GalleryWallpaperRenderer renderer = wallpaper.renderer;

		final ArrayList<String> shown = new ArrayList<>();
		// 100 runs of 50 ms, five seconds of clock. Each time the current image changes,
		// currentAspect must be its file's width over height: 800/600 = 1.333, 300/600 = 0.5,
		// 640/360 = 1.778.
		for (int i = 0; i < 100; ++i) {
			Host.run(50);
			synchronized (renderer) {
				// Phase 1 is a fade between two images, which must then be different ones.
				if (renderer.phase == 1) {
					assertNotEquals(renderer.nextImage, renderer.currentImage);
				}
				if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(renderer.currentImage)) {
					shown.add(renderer.currentImage);
					final String name = new File(renderer.currentImage).getName();
					final float aspect = name.equals("a.jpg") ? 800 / 600f : name.equals("b.jpg") ? 0.5f : 640 / 360f;
					assertEquals(aspect, renderer.currentAspect, 0.001f);
				}
			}
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList(a.getPath(), b.getPath(), c.getPath())), new HashSet<>(shown));

		// Deletes the file on show; within nine seconds the renderer must drop it from
		// pref_images, leaving two entries.
		final String gone = shown.get(shown.size() - 1);
		new File(gone).delete();
		Host.run(9000);
		assertFalse(prefs.getString("pref_images", "").contains(gone));
		assertEquals(2, prefs.getString("pref_images", "").split(",").length);

		// Turns zoom on mid-run: the scale read under the renderer's lock after 2.5 s must have
		// changed 0.3 s later.
		prefs.edit().putString("pref_zoompan", "zooms").commit();
		Host.run(2500);
		final float scale;
		synchronized (renderer) {
			scale = renderer.currentScale.x;
		}
		Host.run(300);
		assertNotEquals(scale, renderer.currentScale.x, 0.0f);

		// The first argument, the horizontal offset, must reach touchX unchanged.
		wallpaper.engine.onOffsetsChanged(0.75f, 0.0f, 0.25f, 0.0f, 0, 0);
		assertEquals(0.75f, renderer.touchX, 0.0f);

		// An empty list brings the images_unavailable placeholder. After onDestroy, a new list no
		// longer reaches the renderer, which keeps the placeholder.
		prefs.edit().putString("pref_images", "").commit();
		Host.run(100);
		assertEquals("images_unavailable", renderer.currentImage);

		wallpaper.engine.onDestroy();
		wallpaper = null;
		prefs.edit().putString("pref_images", a.getPath()).commit();
		assertEquals("images_unavailable", renderer.currentImage);
	}

	/**
	 * Marks storage mounted and saves the list before the constructor, which reads it at once;
	 * rendererWith("") starts on images_unavailable.
	 */
	private GalleryWallpaperRenderer rendererWith(String images) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs.edit().putString("pref_images", images).commit();
		return new GalleryWallpaperRenderer(context);
	}

	@Test
	public void advanceImageAvoidsRecentImagesAndSavesTheListWithoutAMissingFile() throws Exception {
		String images = "";
		// Five small files; the trailing comma leaves an empty last entry in the saved list.
		for (int i = 0; i < 5; ++i) {
			images += Host.jpeg(folder.getRoot(), i + ".jpg", 40, 30, Color.RED, 0) + ",";
		}
		final GalleryWallpaperRenderer renderer = rendererWith(images);
		final HashSet<String> shown = new HashSet<>();
		shown.add(renderer.currentImage);
		// With five files, each of four advances from the first image must show one not yet seen.
		for (int i = 0; i < 4; ++i) {
			renderer.advanceImage();
			assertTrue(renderer.currentImage + " again", shown.add(renderer.currentImage));
		}
		renderer.release();

		final String missing = new File(folder.getRoot(), "gone.jpg").getPath();
		// With a missing path appended, thirty advances must drop it and save the list back
		// without it and without the trailing comma.
		final GalleryWallpaperRenderer dropping = rendererWith(images + missing);
		for (int i = 0; i < 30; ++i) {
			dropping.advanceImage();
		}
		assertFalse(dropping.imageList.contains(missing));
		assertEquals(images.substring(0, images.length() - 1), prefs.getString("pref_images", null));
		dropping.release();

		// One image fills both slots; when another takes its place, it fades out still loaded.
		final String first = images.split(",")[0];
		final GalleryWallpaperRenderer single = rendererWith(first);
		// BaseRenderer's renderer field is private, so reflection fetches its RenderContext to
		// load the first texture by hand.
		final Field rendererField = BaseRenderer.class.getDeclaredField("renderer");
		rendererField.setAccessible(true);
		final RenderContext graphics = (RenderContext) rendererField.get(single);
		graphics.textures.load(graphics.gl, first, false, true);
		prefs.edit().putString("pref_images", images.split(",")[1]).commit();
		single.advanceImage();
		assertEquals(first, single.nextImage);
		assertNotNull(graphics.textures.getTextureInfo(graphics.gl, first));
		single.release();
	}

	@Test
	public void loadImageSourcesFallsBackToThePlaceholderOfTheSource() throws Exception {
		final GalleryWallpaperRenderer renderer = rendererWith("");
		assertEquals("images_unavailable", renderer.currentImage);

		MediaStoreStandIn.root = folder.getRoot();
		Host.jpeg(new File(folder.getRoot(), "Camera"), "a.jpg", 40, 30, Color.RED, 0);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// With the store holding one image but none selected, the placeholder becomes
		// images_not_selected; with a reddit source it becomes images_downloading.
		renderer.loadImageSources(prefs);
		assertEquals("images_not_selected", renderer.currentImage);

		final SharedPreferences reddit = context.getSharedPreferences("other", Context.MODE_PRIVATE);
		reddit.edit().putString("pref_imagesource", "reddit").commit();
		renderer.loadImageSources(reddit);
		assertEquals("images_downloading", renderer.currentImage);
		renderer.release();
	}

	@Test
	public void advanceTransitionNeverRepeatsWhileThereIsAChoice() {
		// With two transitions each advance must switch to the other one; with a single transition
		// it simply repeats.
		prefs.edit().putString("pref_transitions", "p_crossfade,p_shrink").commit();
		final GalleryWallpaperRenderer renderer = rendererWith("");
		String last = renderer.transitionName;
		for (int i = 0; i < 6; ++i) {
			renderer.advanceTransition();
			assertNotEquals(last, renderer.transitionName);
			last = renderer.transitionName;
		}
		prefs.edit().putString("pref_transitions", "p_shrink").commit();
		renderer.advanceTransition();
		renderer.advanceTransition();
		assertEquals("p_shrink", renderer.transitionName);
		renderer.release();
	}

	@Test
	public void updateTransitionStopsScaleAndOffsetAtTheirEnds() {
		final GalleryWallpaperRenderer renderer = rendererWith("");
		// For each of types 1 to 4, an update at time 1000 must leave scale and offset exactly at
		// their end values.
		for (int type = 1; type <= 4; ++type) {
			renderer.setupTransition(type);
			renderer.updateTransition(1000.0f);
			assertEquals(renderer.endScale, renderer.currentScale.x, 0.0f);
			assertEquals(renderer.endScale, renderer.currentScale.y, 0.0f);
			assertEquals(renderer.endOffset.x, renderer.currentOffset.x, 0.0f);
			assertEquals(renderer.endOffset.y, renderer.currentOffset.y, 0.0f);
		}
		renderer.release();
	}
}
