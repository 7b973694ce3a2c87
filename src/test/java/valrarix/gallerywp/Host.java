package valrarix.gallerywp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.MediaStoreStandIn;

/**
 * The phone's part in the tests: it attaches, sizes and shows wallpaper engines as the system
 * does, lets the clock run, and makes image files.
 */
final class Host {

	/** Creates the wallpaper's engine and gives it a surface of the given size, shown. */
	static BaseEngineView startWallpaper(int width, int height) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final WallpaperService service = Robolectric.setupService(WallpaperService.class);
		final GalleryWallpaperEngine engine = (GalleryWallpaperEngine) service.onCreateEngine();
		// The system attaches an engine before onCreate; isPreview() reads what it attached.
		final Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
		final Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		final Object unsafe = unsafeField.get(null);
		final Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
		final Field wrapperField = Engine.class.getDeclaredField("mIWallpaperEngine");
		wrapperField.setAccessible(true);
		wrapperField.set(engine, wrapper);
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		final BaseEngineView view = new BaseEngineView(engine);
		// The first frame loads the textures and meshes.
		for (int i = 0; i < 200 && view.renderer.transitionEffects == null; ++i) {
			Thread.sleep(25);
		}
		return view;
	}

	static final class BaseEngineView {
		final GalleryWallpaperEngine engine;
		final GalleryWallpaperRenderer renderer;

		BaseEngineView(GalleryWallpaperEngine engine) {
			this.engine = engine;
			this.renderer = GalleryWallpaperRenderer.getInstance();
		}
	}

	/** Lets the clock run for millis, a frame's worth at a time, for the main thread and the render thread. */
	static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's media store, listing the images of root, one bucket a subfolder. */
	static void startMediaStore(File root) {
		MediaStoreStandIn.root = root;
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// The native graphics library sets itself up on its first decode: let that be this thread's.
		MediaStore.Images.Thumbnails.getThumbnail(RuntimeEnvironment.getApplication().getContentResolver(), 1, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	}

	/** Runs the main thread until the chooser has read the media store and built its views. */
	static void waitForBuckets(ImageListActivity activity) throws InterruptedException {
		for (int i = 0; i < 400 && activity.progressDialog != null; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** A JPEG of one colour, with an EXIF orientation when it is not 0. */
	static File jpeg(File dir, String name, int width, int height, int color, int orientation) throws Exception {
		dir.mkdirs();
		final File file = new File(dir, name);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (orientation != 0) {
			final ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return file;
	}
}
