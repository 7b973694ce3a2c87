package valrarix.gallerywp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImageChooserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The tests seed this file and key before building the activity, and read it back after clicks
	 * to see what the chooser saved.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
	private File camera1, camera2, turned, trip1, trip2;

	@Before
	public void setUp() throws Exception {
		final File camera = new File(folder.getRoot(), "Camera");
		final File trips = new File(folder.getRoot(), "Trips");
		camera1 = Host.jpeg(camera, "c1.jpg", 800, 600, Color.RED, 0);
		camera2 = Host.jpeg(camera, "c2.jpg", 800, 600, Color.GREEN, 0);
		turned = Host.jpeg(camera, "c3.jpg", 800, 600, Color.BLUE, 6);
		trip1 = Host.jpeg(trips, "t1.jpg", 640, 480, Color.YELLOW, 0);
		trip2 = Host.jpeg(trips, "t2.jpg", 640, 480, Color.CYAN, 0);
		// Called only after the files are written, so the store it registers lists all five
		// images.
		Host.startMediaStore(folder.getRoot());
	}

	@After
	public void tearDown() {
		// root is static, so leaving it set would carry this test's folder into the next test.
		MediaStoreStandIn.root = null;
	}

	/**
	 * Splits the saved string on commas, trims each entry and drops blanks; an unset key reads as
	 * the empty string and gives an empty set. For example, " a, ,b" gives {a, b}.
	 */
	private static HashSet<String> selection(SharedPreferences prefs) {
		final HashSet<String> paths = new HashSet<>();
		for (String path : prefs.getString("pref_images", "").split(",")) {
			if (!path.trim().isEmpty()) {
				paths.add(path.trim());
			}
		}
		return paths;
	}

	@Test
	public void chooserListsBucketsShowsThumbnailsAndSavesTheSelection() throws Exception {
		// A path with no file behind it, saved alongside camera1, so the test can check that the
		// chooser keeps a selection it cannot show.
		final String missing = new File(folder.getRoot(), "gone.jpg").getPath();
		prefs.edit().putString("pref_images", camera1 + "," + missing).commit();
		ActivityController<ImageListActivity> controller = Robolectric.buildActivity(ImageListActivity.class).setup();
		ImageListActivity activity = controller.get();
		// The progress dialog is up while buckets load; waitForBuckets idles the main thread until
		// the activity drops it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Host.waitForBuckets(activity);

		// Three rows: the two folder buckets plus "All images". The folder order is not fixed, so
		// the rows are compared as a set.
		assertEquals(3, activity.listView.getAdapter().getCount());
		assertEquals(new HashSet<>(Arrays.asList("Camera", "Trips", "All images")), new HashSet<>(Arrays.asList(
				activity.listView.getAdapter().getItem(0), activity.listView.getAdapter().getItem(1), activity.listView.getAdapter().getItem(2))));
		// Assumes "All images" is not row 0: if row 0 is not Camera, Camera must be row 1.
		final int cameraRow = activity.listView.getAdapter().getItem(0).equals("Camera") ? 0 : 1;
		// Opening a bucket hides the list and shows that bucket's view, indexed by the same row
		// number.
		activity.listView.performItemClick(null, cameraRow, 0);
		assertEquals(View.GONE, activity.listView.getVisibility());
		assertEquals(View.VISIBLE, activity.bucketViews[cameraRow].getVisibility());

		final GridView grid = activity.gridViews.get(cameraRow);
		final ImageListAdapter adapter = (ImageListAdapter) grid.getAdapter();
		assertEquals(3, adapter.getCount());
		// This is the first cell built, so its thumbnail has not been asked for yet, and its
		// background must still be an AnimationDrawable.
		final View cell = adapter.getView(2, null, grid);
		assertTrue(((ImageView) cell.findViewById(R.id.image_list_image_view)).getBackground() instanceof AnimationDrawable);
		// Builds every cell, then polls imageSet for thumbnails 2 and 0, up to 400 times at 10 ms
		// each, about four seconds.
		for (int i = 0; i < 3; ++i) {
			adapter.getView(i, null, grid);
		}
		for (int i = 0; i < 400 && (adapter.imageSet.getThumbnail(1, adapter.key, 2) == null || adapter.imageSet.getThumbnail(1, adapter.key, 0) == null); ++i) {
			Thread.sleep(10);
		}
		final BitmapDrawable thumb = (BitmapDrawable) adapter.imageSet.getThumbnail(1, adapter.key, 2);
		assertNotNull(thumb);
		// Orientation 6 turns the 800x600 image a quarter turn, so its thumbnail must be taller
		// than wide; the unturned cell 0 stays wider than tall.
		assertTrue("EXIF 6 turns the thumbnail", thumb.getBitmap().getHeight() > thumb.getBitmap().getWidth());
		final BitmapDrawable upright = (BitmapDrawable) adapter.imageSet.getThumbnail(1, adapter.key, 0);
		assertTrue(upright.getBitmap().getWidth() > upright.getBitmap().getHeight());

		// Cell 1 is camera2: clicking it adds camera2 and keeps camera1 and the missing path.
		grid.performItemClick(null, 1, 0);
		assertEquals(new HashSet<>(Arrays.asList(camera1.getPath(), camera2.getPath(), missing)), selection(prefs));
		// Select none and select all change only this bucket's images. The missing path belongs to
		// no bucket, so it survives both.
		activity.bucketViews[cameraRow].findViewById(R.id.image_select_none_button).performClick();
		assertEquals(new HashSet<>(Arrays.asList(missing)), selection(prefs));
		activity.bucketViews[cameraRow].findViewById(R.id.image_select_all_button).performClick();
		assertEquals(new HashSet<>(Arrays.asList(camera1.getPath(), camera2.getPath(), turned.getPath(), missing)), selection(prefs));

		// After recreation, bucketIndex must come back as the Camera row with its view shown, so
		// the open bucket survives a configuration change.
		controller.recreate();
		activity = controller.get();
		Host.waitForBuckets(activity);
		assertEquals(cameraRow, activity.bucketIndex);
		assertEquals(View.VISIBLE, activity.bucketViews[cameraRow].getVisibility());
		assertEquals(View.GONE, activity.listView.getVisibility());

		// Back from an open bucket returns to the bucket list instead of finishing the activity.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.listView.getVisibility());
		assertEquals(View.GONE, activity.bucketViews[cameraRow].getVisibility());
		assertFalse(activity.isFinishing());
		controller.destroy();
	}

	@Test
	public void chooserSaysSoWhenThereAreNoImages() throws Exception {
		// Points the store at a folder that was never created, so it lists no images.
		MediaStoreStandIn.root = new File(folder.getRoot(), "empty");
		prefs.edit().putString("pref_images", "").commit();
		final ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		Host.waitForBuckets(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.image_no_images_text).getVisibility());
		assertEquals(View.GONE, activity.listView.getVisibility());

		// A model built directly with no saved paths. Clearing with ids 0 and 1 while there are no
		// images must leave an empty selection string.
		final ImageModel model = new ImageModel(activity, activity, Executors.newSingleThreadExecutor(), new ArrayList<String>(), null);
		model.setAllSelected(1, 0, false);
		model.setAllSelected(1, 1, false);
		assertEquals("", model.getSelectedPaths());
	}

	@Test
	public void modelKeepsEverySlotInPlaceAcrossBucketsAndExtras() throws Exception {
		// The activity is only built, not set up; the model alone reads the media store.
		final ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class).get();
		final ArrayList<String> selected = new ArrayList<>(Arrays.asList(trip2.getPath(), "/gone/x.jpg", "/gone/yy.jpg"));
		final ImageModel model = new ImageModel(activity, activity, Executors.newSingleThreadExecutor(), selected, null);
		// Captured before any change. The selection string keeps one slot per path, so its length
		// equals allPaths.length() whatever is selected, as the checks at the selection changes
		// and at clear-all confirm.
		final String all = model.allPaths;
		// With a first argument of 0 and id 0, the model lists the two buckets. With 1 and id 0 it
		// lists seven slots: the five stored images plus the two selected paths that have no file.
		assertEquals(2, model.countItems(0, 0));
		assertEquals(7, model.countItems(1, 0));
		final long cameraId = model.getItemId(0, 0, model.getPath(0, 0, 0).equals("Camera") ? 0 : 1);
		final long tripsId = model.getItemId(0, 0, model.getPath(0, 0, 0).equals("Camera") ? 1 : 0);
		assertEquals(3, model.countItems(1, cameraId));
		assertEquals(2, model.countItems(1, tripsId));
		// trip2 was saved as selected and sits in slot 1 of Trips.
		assertTrue(model.isSelected(1, tripsId, 1));

		// These three calls select the turned image (Camera slot 2), clear trip2, and clear slot 6
		// of the all-images list. Slot 6 holds /gone/yy.jpg, as the next assertion shows.
		model.setSelected(1, cameraId, 2, true);
		model.setSelected(1, tripsId, 1, false);
		model.setSelected(1, 0, 6, false);
		assertEquals(all.length(), model.getSelectedPaths().length());
		assertEquals(new HashSet<>(Arrays.asList(turned.getPath(), "/gone/x.jpg")), selectionOf(model));

		model.setAllSelected(1, tripsId, true);
		assertEquals(new HashSet<>(Arrays.asList(turned.getPath(), trip1.getPath(), trip2.getPath(), "/gone/x.jpg")), selectionOf(model));
		model.setAllSelected(1, cameraId, false);
		assertEquals(new HashSet<>(Arrays.asList(trip1.getPath(), trip2.getPath(), "/gone/x.jpg")), selectionOf(model));
		// Slots 5 and 6 of the all-images list hold /gone/x.jpg and /gone/yy.jpg, so these two
		// calls swap x for yy.
		model.setSelected(1, 0, 6, true);
		model.setSelected(1, 0, 5, false);
		assertEquals(new HashSet<>(Arrays.asList(trip1.getPath(), trip2.getPath(), "/gone/yy.jpg")), selectionOf(model));
		// Selecting everything makes the string equal allPaths exactly. Clearing everything leaves
		// it the same length, so empty slots still take space.
		model.setAllSelected(1, 0, true);
		assertEquals(all, model.getSelectedPaths());
		model.setAllSelected(1, 0, false);
		assertEquals(new HashSet<String>(), selectionOf(model));
		assertEquals(all.length(), model.getSelectedPaths().length());
	}

	/**
	 * Round-trips the model's string through a separate preferences file, so selection() parses it
	 * exactly as it parses saved selections.
	 */
	private static HashSet<String> selectionOf(ImageModel model) {
		final SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("selection", Context.MODE_PRIVATE);
		store.edit().putString("pref_images", model.getSelectedPaths()).commit();
		return selection(store);
	}
}
