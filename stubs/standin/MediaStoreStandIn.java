/*
 * Rebuilds the image list from the folder tree on every call, so an image's _ID is its place in a
 * path-sorted list and shifts when files are added; query fills the asked columns, and file maps a
 * URI's last segment back through the same list.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the phone's media store, which the host here lacks: it serves
 * MediaStore.Images.Media rows for the image files of a folder, one bucket a subfolder, and each
 * image's file and its thumbnails. Register it for MediaStore.AUTHORITY and set root.
 */
public class MediaStoreStandIn extends ContentProvider {

    /** The folder whose subfolders are the device's image buckets. */
    public static File root;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The image files, in a stable order: an image's _ID is its place here plus one. */
    private static List<File> images() {
        final ArrayList<File> files = new ArrayList<>();
        final File[] buckets = root != null ? root.listFiles(File::isDirectory) : null;
        for (File bucket : buckets != null ? buckets : new File[0]) {
            final File[] inBucket = bucket.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png)"));
            files.addAll(Arrays.asList(inBucket != null ? inBucket : new File[0]));
        }
        files.sort(Comparator.comparing(File::getPath));
        return files;
    }

    private static Object column(String name, File file, long id) {
        switch (name) {
            case MediaStore.Images.Media._ID:
                return id;
            case MediaStore.Images.Media.DATA:
                return file.getAbsolutePath();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME:
                return file.getParentFile().getName();
            case MediaStore.Images.Media.BUCKET_ID:
                return (long) file.getParentFile().getAbsolutePath().toLowerCase().hashCode();
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and its arguments are ignored, unlike the platform media store, which filters
        // rows by them.
        final String[] columns = projection != null ? projection : new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        final List<File> files = images();
        final ArrayList<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < files.size(); ++i) {
            final Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; ++c) {
                row[c] = column(columns[c], files.get(i), i + 1);
            }
            rows.add(row);
        }
        // The sort order is a comma-separated list of column names, each ascending.
        if (sortOrder != null) {
            final List<String> asked = Arrays.asList(columns);
            Comparator<Object[]> order = (a, b) -> 0;
            for (String key : sortOrder.split(",")) {
                final int c = asked.indexOf(key.trim());
                if (c >= 0) {
                    order = order.thenComparing(row -> (Comparable) row[c]);
                }
            }
            rows.sort(order);
        }
        final MatrixCursor cursor = new MatrixCursor(columns);
        rows.forEach(cursor::addRow);
        return cursor;
    }

    private static File file(Uri uri) throws FileNotFoundException {
        try {
            return images().get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        } catch (RuntimeException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every image is reported as image/jpeg, PNG too, unlike the platform media store, which
        // gives each file's own type.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * A thumbnail asked for with a size is, as in a media store, a file of its own: the image
     * scaled to fit that size, without the image's EXIF data.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        final Point size = opts != null ? opts.getParcelable(ContentResolver.EXTRA_SIZE) : null;
        if (size == null) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        final Bitmap image = BitmapFactory.decodeFile(file(uri).getPath());
        final float scale = Math.min((float) size.x / image.getWidth(), (float) size.y / image.getHeight());
        final Bitmap thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        final File thumbnailFile = new File(getContext().getCacheDir(), "thumbnail" + uri.getLastPathSegment() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumbnailFile)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnailFile, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, like deletes and updates below, change nothing, unlike the platform media
        // store.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
