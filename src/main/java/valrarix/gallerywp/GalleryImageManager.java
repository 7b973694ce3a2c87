/*
 * Keeps the list of downloaded gallery images, their files and a saved XML copy in step with the
 * wallpaper preferences. The constructor and onSharedPreferenceChanged pick a Reddit or Flickr
 * retriever from the preferences and feed it a search term and refresh interval, while the device
 * source runs with no retriever. Adding, loading, clearing or user removal ends in pruneImages,
 * which checks files, enforces the storage limit, drops old entries, then calls saveGalleryXml and
 * publishes the comma-separated filenames of displayed images under pref_dynamicimages. The images
 * list is guarded by lock; the retriever and settings fields are not.
 */
package valrarix.gallerywp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class GalleryImageManager implements SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Every access in this class takes lock first, and pruneImages re-sorts the list with
	 * DateComparator on each pass.
	 */
	ArrayList<GalleryImage> images = new ArrayList<>();
	private Context context;
	
	private ImageRetriever source;
	private String imageSource = "device";
	private String searchTerm = "";
	/**
	 * Milliseconds between refreshes: 1,200,000 is 20 minutes, the same as the default
	 * pref_updatefrequency of 20 after the multiply by 60000.
	 */
	private long updateInterval = 1200000L;
	/**
	 * Megabytes; pruneImages multiplies by 1024 twice, so 40 gives a budget of 41,943,040 bytes.
	 */
	private int storageLimit = 40;
	private int galleryVersion = 1;
	private Object lock = new Object();
	
	public GalleryImageManager(Context context)
	{
		this.context = context;
		
		SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		imageSource = prefs.getString("pref_imagesource", "device");
		// Read here without the 20 to 100 clamp; for the Reddit and Flickr sources the
		// onSharedPreferenceChanged(prefs, null) call below clamps it and prunes if the clamped
		// value differs.
		storageLimit = Integer.parseInt(prefs.getString("pref_storagelimit", String.valueOf(40)));
		
		// Only the Reddit and Flickr sources load the saved gallery and get a retriever; any other
		// value, such as device, leaves source null and skips the whole start-up block below.
		if (imageSource.contentEquals("reddit"))
		{
			searchTerm = prefs.getString("pref_search" + imageSource, "botanicalporn");
			loadGalleryXml();
			source = new RedditImageRetriever(this);
		}
		else if (imageSource.contentEquals("flickr"))
		{
			searchTerm = prefs.getString("pref_search" + imageSource, "flowers");
			loadGalleryXml();
			source = new FlickrImageRetriever(this);
		}
		
		if (source != null)
		{
			source.setSearchTags(searchTerm);
			// A null key makes the listener read every setting; imageSource and searchTerm already
			// match, so it only applies the clamped interval and storage limit and does not
			// recreate the retriever.
			onSharedPreferenceChanged(prefs, null);
			source.setRefreshInterval(updateInterval);
			source.start();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// A null or empty key means refresh everything; otherwise key is non-null in each later
		// test because refreshAll short-circuits first.
		boolean refreshAll = (key == null || key.contentEquals(""));
		boolean refreshSource = false;
		
		if (refreshAll || (key.contentEquals("pref_imagesource")))
		{
			String newSource = prefs.getString("pref_imagesource", "device");
			
			if (newSource.contentEquals(imageSource) == false)
			{
				imageSource = newSource;
				refreshSource = true;
			}
		}
		
		// Runs after the source check so a just-changed source looks up its own key, e.g.
		// pref_searchflickr; contains() also matches any key that merely includes pref_search.
		if (refreshAll || (key.contains("pref_search")) || refreshSource)
		{
			String newTerm;
			
			if (imageSource.contentEquals("reddit"))
			{
				newTerm = prefs.getString("pref_search" + imageSource, "botanicalporn");
			}
			else
			{
				newTerm = prefs.getString("pref_search" + imageSource, "flowers");
			}
			
			if (newTerm.contentEquals(searchTerm) == false)
			{
				searchTerm = newTerm;
				refreshSource = true;
			}
		}
		
		if (refreshAll || key.contentEquals("pref_updatefrequency"))
		{
			// Minutes are clamped to 10..240 and then converted: a stored 5 becomes 10 and then
			// 600,000 ms, while 300 becomes 240 and then 14,400,000 ms.
			long newFrequency = Long.parseLong(prefs.getString("pref_updatefrequency", String.valueOf(20)));
			newFrequency = Math.max(10L, newFrequency);
			newFrequency = Math.min(240L, newFrequency);
			newFrequency = newFrequency * 60000;
			updateInterval = newFrequency;

			if (source != null)
			{
				source.setRefreshInterval(updateInterval);
			}
		}		
		
		// A changed source or search term releases the old retriever and wipes every cached image
		// before a new retriever is built, so images from the old search are not kept.
		if (refreshSource == true)
		{
			if (source != null)
			{
				source.release();
				source = null;
			}
			clearCache();
			
			if (imageSource.contentEquals("reddit"))
			{
				source = new RedditImageRetriever(this);
			}
			else if (imageSource.contentEquals("flickr"))
			{
				source = new FlickrImageRetriever(this);
			}

			if (source != null)
			{
				source.setSearchTags(searchTerm);
				source.setRefreshInterval(updateInterval);
				source.start();
			}
		}
		
		// Pruning runs only when the clamped limit actually changes, and with removeImmediately
		// true, so entries over the new limit that the user did not remove leave the list at once
		// instead of waiting two days.
		if (refreshAll || key.contentEquals("pref_storagelimit"))
		{
			int newLimit = Integer.parseInt(prefs.getString("pref_storagelimit", String.valueOf(40)));
			newLimit = Math.max(20, newLimit);
			newLimit = Math.min(100, newLimit);

			if (newLimit != storageLimit)
			{
				storageLimit = newLimit;
				pruneImages(true);
			}
		}
	}
	
	/**
	 * Walks the images in DateComparator order, adding up the sizes of displayed ones; the image
	 * that first pushes the total past the limit, and every image after it, counts as over the
	 * limit and loses its file. With a 20 MB limit and displayed files of 8, 8 and 8 MB, the third
	 * makes 24 MB, so it and all later entries are cut. Entries left with no filename are dropped
	 * from the list once removed is over two days old, or at once when removeImmediately is set
	 * and the user did not remove them.
	 */
	private void pruneImages(boolean removeImmediately)
	{
		String imageList = "";

		synchronized(lock)
		{
			boolean beyondLimit = false;
			long storageRemaining = this.storageLimit;
			storageRemaining = storageRemaining * 1024 * 1024;

			Collections.sort(images, new DateComparator());
			
			int currentCount = 0;
			long currentSize = 0;
			long now = System.currentTimeMillis();
			ArrayList<GalleryImage> removeList = new ArrayList<>();
			
			int numImages = images.size();
			for (int i = 0; i < numImages; i++)
			{
				// Make sure the file still exists?  If not, remove.
				GalleryImage image = images.get(i);
				if (image.filename.contentEquals("") == false)
				{
					try
					{
						// Opening and closing the file is only an existence probe; a missing file
						// makes the entry forget it through resetFile.
						context.openFileInput(image.filename).close();
					}
					catch (FileNotFoundException e)
					{
						image.resetFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				if (beyondLimit == false)
				{
					if (image.display)
					{
						currentCount++;
						currentSize += image.fileSize;
						if (currentSize > storageRemaining)
						{
							beyondLimit = true;
						}
					}
				}

				// Don't show images that are expired or beyond the limit.
				if (beyondLimit || (image.display == false))
				{
					// If there's a file and removing it succeeds, forget the file.
					if (image.filename.contentEquals("") == false)
					{
						if (context.deleteFile(image.filename))
						{
							image.resetFile();
						}
					}
					
					// If this image is forgotten and we're either (1) forced to remove currently displaying images
					// or (2) it was removed more than two days ago, mark it for pruning.
					if (image.filename.contentEquals(""))
					{
						// Two days is 172,800,000 ms; an entry with no removed date never
						// qualifies through this branch.
						if ((image.removed != null) && (now - image.removed.getTime() > (2 * 24 * 60 * 60 * 1000L)))
						{
							removeList.add(image);
						}
						else if (removeImmediately && (image.removedByUser == false))
						{
							removeList.add(image);
						}
					}
				}
			}
			
			// Fully remove all of the images that can be removed.
			int numRemove = removeList.size();
			if (numRemove > 0)
			{
				for (int i = 0; i < numRemove; i++)
				{
					// Removal waits until after the scan so the indexes used in the loop above are
					// not shifted mid-walk.
					images.remove(removeList.get(i));
				}
			}

			numImages = images.size();
			for (int i = 0; i < numImages; i++)
			{
				GalleryImage image = images.get(i);

				if (image.display)
				{
					if (imageList.contentEquals("") == false)
					{
						imageList = imageList + ",";
					}
				
					// Builds e.g. a.jpg,b.jpg with no leading comma, from displayed entries only.
					imageList = imageList + image.filename;
				}
			}
		}
		
		// Called after the lock block ends; saveGalleryXml takes the lock again itself.
		saveGalleryXml();
		
		SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor = prefs.edit();
		editor.putString("pref_dynamicimages", imageList);
		editor.commit();	
	}

	/**
	 * Deletes every file in the app's private files directory, not only gallery images, then
	 * prunes the now empty list so the saved XML and pref_dynamicimages are emptied too.
	 */
	private void clearCache()
	{
		synchronized(lock)
		{
			images.clear();
		}
		
		String fileList[] = context.fileList();
		if (fileList != null)
		{
			int length = fileList.length;
			for (int i = 0; i < length; i++)
			{
				context.deleteFile(fileList[i]);
			}
		}
		pruneImages(false);
	}
	
	/**
	 * Writes each entry as one element of attributes and stores the document under gallery_images
	 * with gallery_version 1; removed is written only when set. Any exception is printed, and
	 * because the commit comes last the stored XML then stays as it was.
	 */
	private void saveGalleryXml()
	{
		synchronized(lock)
		{
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			int numImages = images.size();
			
			try 
			{
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				
				serializer.startTag("", "GalleryImages");
				for (int i = 0; i < numImages; i++)
				{
					GalleryImage image = images.get(i);
					serializer.startTag("", "GalleryImage");
					serializer.attribute("", "filename", image.filename);
					serializer.attribute("", "filesize", String.valueOf(image.fileSize));
					serializer.attribute("", "width", String.valueOf(image.width));
					serializer.attribute("", "height", String.valueOf(image.height));
					serializer.attribute("", "original_width", String.valueOf(image.originalWidth));
					serializer.attribute("", "original_height", String.valueOf(image.originalHeight));
					serializer.attribute("", "source_url", image.sourceUrl);
					serializer.attribute("", "origin", image.origin);
					serializer.attribute("", "extra_url", image.extraUrl);
					serializer.attribute("", "source_user", image.sourceUser);
					serializer.attribute("", "display", String.valueOf(image.display));
					serializer.attribute("", "added", String.valueOf(image.added.getTime()));
					if (image.removed != null)
					{
						serializer.attribute("", "removed", String.valueOf(image.removed.getTime()));
					}
					serializer.attribute("", "removed_by_user", String.valueOf(image.removedByUser));
					serializer.endTag("", "GalleryImage");
				}
				serializer.endTag("", "GalleryImages");
				
				serializer.endDocument();

				SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor;
				editor = prefs.edit();
				editor.putString("gallery_images", writer.toString());
				editor.putInt("gallery_version", 1);
				editor.commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}
	
	public void refreshImages()
	{
		if (source != null)
		{
			source.restart();
		}
	}
	
	/**
	 * Pruning right after the add can delete the new file again if it pushes the displayed total
	 * past the storage limit.
	 */
	public void addImage(GalleryImage image)
	{
		synchronized(lock)
		{
			images.add(image);
		}
		pruneImages(false);
	}
	
	public boolean containsImage(String filename)
	{
		boolean found = false;
		
		synchronized(lock)
		{
			int numImages = images.size();

			for (int i = 0; i < numImages; i++)
			{
				GalleryImage image;
				image = images.get(i);
				
				if (image.filename.contentEquals(filename) == true)
				{
					found = true;
					break;
				}
			}
		}
		
		return(found);
	}
	
	/**
	 * Matches by source URL, not filename, and stops at the first hit. Returns true for any match,
	 * but refreshes the added date only for a displayed entry when markAdded is set.
	 */
	public boolean markImageSeen(String url, boolean markAdded)
	{
		boolean found = false;
		
		synchronized(lock)
		{
			int numImages = images.size();

			for (int i = 0; i < numImages; i++)
			{
				GalleryImage image;
				image = images.get(i);
				
				if (image.sourceUrl.contentEquals(url) == true)
				{
					if ((image.display) && markAdded)
					{
						image.added = new Date();
					}
					found = true;
					break;
				}
			}
		}
		
		return(found);
	}

	public String getExtraUrl(String filename)
	{
		String extraUrl = null;
		
		synchronized(lock)
		{
			int numImages = images.size();
			
			for (int i = 0; i < numImages; i++)
			{
				GalleryImage image = images.get(i);
				if (image.filename.contentEquals(filename))
				{
					extraUrl = image.extraUrl;
					break;
				}
			}
		}
		
		return extraUrl;
	}

	public void pauseUpdates()
	{
		if (source != null)
		{
			source.pause();
		}		
	}
	
	/**
	 * The listener is unregistered before the retriever is released so a later preference change
	 * cannot build a new one; source itself is left set.
	 */
	public void shutdown()
	{
		SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		if (source != null)
		{
			source.release();
		}
	}

	/**
	 * Hides the first entry with this filename and flags it as user-removed, then prunes, which
	 * deletes its file; with removeImmediately false, a user-removed entry stays in the list
	 * unless its removed date is over two days old.
	 */
	public void markRemoved(String filename)
	{
		synchronized(lock)
		{
			int numImages = images.size();

			for (int i = 0; i < numImages; i++)
			{
				GalleryImage image;
				image = images.get(i);
				
				if (image.filename.contentEquals(filename) == true)
				{
					image.display = false;
					image.removedByUser = true;
					pruneImages(false);
					break;
				}
			}
		}
	}
	
	public Context getContext()
	{
		return(context);
	}
	
	/**
	 * Parses the stored XML with a GalleryXmlHandler bound to this manager, then sorts and prunes;
	 * a SAXException is printed and skips the sort and prune.
	 */
	public void loadGalleryXml()
	{
		synchronized(lock)
		{
			SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
			String galleryXml = prefs.getString("gallery_images", "");
			galleryVersion = prefs.getInt("gallery_version", 1);
			
			try
			{
				android.util.Xml.parse(galleryXml, new GalleryXmlHandler(this));
				Collections.sort(images, new DateComparator());
				pruneImages(false);
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
