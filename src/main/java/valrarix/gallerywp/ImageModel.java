package valrarix.gallerywp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Flat model of the device images plus "extras": selected paths the media store no longer lists.
 * Level 0 is the bucket list. At level 1, global positions 0..imageCount-1 are media store rows
 * and the extras follow. An image is addressed globally (parent 0 or an unknown bucket id) or by
 * its position inside a bucket.
 */
public class ImageModel
{
    final ImageListActivity activity;
	protected final ArrayList<DataChangeListener> listeners;
	protected final int imageCount;
	protected final int[] imageIds;
	protected final String[] imagePaths;
	protected final boolean[] imageSelected;
	protected final int extraCount;
	protected final String[] extraPaths;
	protected final boolean[] extraSelected;
	protected int selectedCount;
	protected final int[] imageOffsets;
	protected final int[] extraOffsets;
	protected final SparseArray<ImageEntry> thumbnailCache;
	protected final ArrayList<ImageEntry> cacheOrder;
	protected final ArrayList<String> bucketNames;
	protected final ArrayList<Long> bucketIds;
	protected final ArrayList<Integer> bucketStartIndexes;
	protected int bucketCount;
	/**
	 * Every item has a fixed slot of path length + 1 characters at its offset. allPaths holds
	 * "path," in every slot. selectedPaths holds "path," in selected slots and spaces elsewhere.
	 * Both strings keep the same length, so a slot can be rewritten without shifting the others.
	 */
	protected String allPaths;
	protected String selectedPaths;
	protected final ArrayList<Integer> bucketSelectedCounts;
	protected final Context context;
	protected final ExecutorService executor;
	protected final ItemUpdateListener thumbnailListener;
	
	/**
	 * Reads the whole media store once and posts a progress update per row to the UI thread.
	 * selectedImages is copied, not changed.
	 */
	public ImageModel(ImageListActivity activity, Context context, ExecutorService executor, ArrayList<String> selectedImages, ItemUpdateListener thumbnailListener)
	{
        this.activity = activity;
		listeners = new ArrayList<>();
		
		thumbnailCache = new SparseArray<>(120);
		cacheOrder = new ArrayList<>(120);
		
		bucketNames = new ArrayList<>();
		bucketIds = new ArrayList<>();
		bucketStartIndexes = new ArrayList<>();
		bucketCount = 0;
		allPaths = "";
		selectedPaths = "";
		bucketSelectedCounts = new ArrayList<>();
		
		this.context = context;
		this.executor = executor;
		this.thumbnailListener = thumbnailListener;
		
		Cursor cursor;
		int offset = 0;
		
		// Track the extra selected images that aren't currently part of the image list
		ArrayList<String> extraSelectedImages = new ArrayList<>(selectedImages.size());
		for (String selectedImage : selectedImages)
		{
			extraSelectedImages.add(selectedImage);
		}
		
		// Gather the info on all of the selectable images that are still available on the device
		String[] selectedColumns = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID };
		// Sorting by bucket id, then image id, keeps each bucket's rows contiguous.
		// bucketStartIndexes and all bucket arithmetic depend on that.
		cursor = this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selectedColumns, null, null, MediaStore.Images.Media.BUCKET_ID + "," + MediaStore.Images.Media._ID);

		if (cursor != null)
		{
			int dataColumnIndex;
			int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int bucketIdColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
			int bucketNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int currentBucket = -1;
			boolean foundBucket;
			String imagePath;
			String bucketName;
			long bucketId;
			
			imageCount = cursor.getCount();
	        // this escapes the constructor here. The task reads only imageCount, which is already
	        // assigned.
	        activity.runOnUiThread(new SetMaxProgressTask(this));
		
			imageIds = new int[imageCount];
			imagePaths = new String[imageCount];
			imageSelected = new boolean[imageCount];
			imageOffsets = new int[imageCount];
			
			for (int i = 0; i < imageIds.length; i++)
			{
				imageSelected[i] = false;
				imageOffsets[i] = offset;
				cursor.moveToPosition(i);

				dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				imageIds[i] = cursor.getInt(idColumnIndex);
				bucketId = cursor.getLong(bucketIdColumnIndex);
				bucketName = cursor.getString(bucketNameColumnIndex);
				
				// See if we already have the bucket in the list
				foundBucket = false;
				// Because rows are sorted, an unseen id always starts a new, last bucket, so
				// currentBucket is the index of the current row's bucket.
				for (long listBucketId : bucketIds)
				{
					if (listBucketId == bucketId)
					{
						foundBucket = true;
						break;
					}
				}
				
				if (!foundBucket)
				{
					currentBucket++;
					bucketCount++;
					bucketIds.add(bucketId);
					bucketNames.add(bucketName);
					bucketStartIndexes.add(i);
					bucketSelectedCounts.add(0);
				}
				
				imagePath = cursor.getString(dataColumnIndex);
				imagePaths[i] = imagePath;

				// allPaths keeps every path, so selecting everything is a copy of it.
				allPaths += imagePath + ",";
				
				for (String selectedImage : extraSelectedImages)
				{
					if (selectedImage.equals(imagePath))
					{
						imageSelected[i] = true;
						if (currentBucket > -1)
							bucketSelectedCounts.set(currentBucket, bucketSelectedCounts.get(currentBucket) + 1);
							
						break;
					}
				}
				
				if (imageSelected[i])
				{
					// Remove the found image from our list so we don't repeat our work on the next image
					extraSelectedImages.remove(imagePath);
					selectedPaths += imagePath + ",";
				}
				else
				{
					// Not selected, but make sure all of our paths are the same length for string difference computation later
					selectedPaths += String.format("%" + (imagePath.length() + 1) + "s", "");
				}

				// Example: "a.jpg" then "bb.png" give offsets 0 and 6 and allPaths "a.jpg,bb.png,"
				// (13 chars). With only the second selected, selectedPaths is six spaces then
				// "bb.png,".
				offset += imagePath.length() + 1;
				activity.runOnUiThread(new SetProgressTask(this, i));
			}
			cursor.close();
		}
		else
		{
			// With no cursor there are no images, and every selected path becomes an extra.
			imageIds = new int[0];
			imagePaths = new String[0];
			imageSelected = new boolean[0];
			imageOffsets = new int[0];
			imageCount = 0;
		}
		
		// Fill in the extra image element array
		extraCount = extraSelectedImages.size();
		// Extras start selected and their slots follow the last image slot.
		extraPaths = new String[extraCount];
		extraSelected = new boolean[extraCount];
		extraOffsets = new int[extraCount];
		
		for (int i = 0; i < extraCount; i++)
		{
			extraPaths[i] = extraSelectedImages.get(i);
			extraSelected[i] = true;
			extraOffsets[i] = offset;
			
			allPaths += extraPaths[i] + ",";
			selectedCount++;
			selectedPaths += extraPaths[i] + ",";
			offset += extraPaths[i].length() + 1;
		}
	}
	
	/**
	 * Returns the bucket count at level 0. At level 1, a parent of 0 or an unknown bucket id means
	 * the flat list of images plus extras. A known bucket spans from its start to the next
	 * bucket's start, or to imageCount for the last one. Example: starts [0, 4, 9] with 12 images
	 * give 4, 5 and 3.
	 */
	public int countItems(int level, long parent)
	{
		int count = 0;
		
		switch(level)
		{
		case 0:
			count = bucketIds.size();
			break;
		default:
			// If parent is 0, then everything goes in the top level bucket
			if (parent == 0)
				count = imageCount + extraCount;
			else
			{
				// Count wasn't in a bucket, so show the flat list
				int foundIndex = indexOfBucket(parent);
				
				if (foundIndex == -1)
					count = imageCount + extraCount;
				else
				{
					// Get the count of images within the specified bucket
					if (foundIndex == bucketIds.size() - 1)
						count = imageCount - bucketStartIndexes.get(foundIndex);
					else
						count = bucketStartIndexes.get(foundIndex + 1) - bucketStartIndexes.get(foundIndex);
				}
			}
			break;
		}
		
		return count;
	}

	/**
	 * Returns -1 for an id that is not a bucket. Callers treat that as the flat list.
	 */
	protected int indexOfBucket(long bucketId)
	{
		int foundIndex = -1;
		
		for (int i = 0; i < bucketIds.size(); i++)
		{
			if (bucketIds.get(i) == bucketId)
			{
				foundIndex = i;
				break;
			}
		}
		
		return foundIndex;
	}
	
	public String getSelectedPaths()
	{
		return selectedPaths;
	}

	/**
	 * Level 0 returns the bucket display name rather than a path.
	 */
	public String getPath(int level, long parent, int position)
	{
		String path;
		
		switch(level)
		{
		case 0:
			path = bucketNames.get(position);
			break;
		default:
			if (parent == 0)
			{
				if (position >= imageCount)
					path = extraPaths[position - imageCount];
				else
					path = imagePaths[position];
			}
			else
			{
				// Count wasn't in a bucket, so show the flat list
				int foundIndex = indexOfBucket(parent);
				
				if (foundIndex == -1)
				{
					if (position >= imageCount)
						path = extraPaths[position - imageCount];
					else
						path = imagePaths[position];
				}
				else
					path = imagePaths[bucketStartIndexes.get(foundIndex) + position];
			}
			break;
		}
		
		return path;
	}
	
	/**
	 * The position is bucket-relative for a known bucket and global otherwise. Level 0 and
	 * out-of-range positions are ignored. Only the target slot is rewritten. A slot ends at the
	 * next offset: at extraOffsets[0] for the last image when extras exist, or at the string's end
	 * for the last item.
	 */
	public synchronized void setSelected(int level, long parent, int position, boolean selected)
	{
		if (position < countItems(level, parent) && level != 0)
		{
			int actualIndex = -1;
			
			if (parent != 0)
			{
				actualIndex = indexOfBucket(parent);
				
				if (actualIndex != -1)
					position += bucketStartIndexes.get(actualIndex);
			}
			
			// Extras belong to no bucket, so no bucket count changes for them.
			if (position >= imageCount)
			{
				// Just need to update the extra image list
				extraSelected[position - imageCount] = selected;

				// Update the selected path list
				if (position == (imageCount + extraCount - 1))
				{
					// Last one in the list
					if (selected)
					{
						// Add the string to the end of the current selected list
						selectedPaths = selectedPaths.substring(0, extraOffsets[position - imageCount]) + extraPaths[position - imageCount] + ",";
					}
					else
					{
						// Replace the path with empty space
						selectedPaths = selectedPaths.substring(0, extraOffsets[position - imageCount]) + String.format("%" + (selectedPaths.length() - extraOffsets[position - imageCount]) + "s", "");
					}
				}
				else
				{
					if (selected)
					{
						// Replace the empty space in the image path with the image path name
						selectedPaths = selectedPaths.substring(0, extraOffsets[position - imageCount]) + extraPaths[position - imageCount] + "," + selectedPaths.substring(extraOffsets[position - imageCount + 1]);
					}
					else
					{
						// Replace the image path with empty space
						selectedPaths = selectedPaths.substring(0, extraOffsets[position - imageCount]) + String.format("%" + (extraOffsets[position - imageCount + 1] - extraOffsets[position - imageCount]) + "s", "") + selectedPaths.substring(extraOffsets[position - imageCount + 1]);
					}
				}
				
				// Update the selected item count
				if (selected)
					selectedCount++;
				else
					selectedCount--;
			}
			else
			{
				// Need to update the main image list
				imageSelected[position] = selected;

				// Update the selected path list
				if (position == (imageCount - 1))
				{
					// This is the last image, so extra images are following or list ends
					if (extraCount > 0)
					{
						if (selected)
						{
							// Replace the empty space in the image path with the image path name
							selectedPaths = selectedPaths.substring(0, imageOffsets[position]) + imagePaths[position] + "," + selectedPaths.substring(extraOffsets[0]);
						}
						else
						{
							// Replace the path with empty space
							selectedPaths = selectedPaths.substring(0, imageOffsets[position]) + String.format("%" + (extraOffsets[0] - imageOffsets[position]) + "s", "") + selectedPaths.substring(extraOffsets[0]);
						}
					}
					else
					{
						if (selected)
						{
							// Add the string to the end of the current selected list
							selectedPaths = selectedPaths.substring(0, imageOffsets[position]) + imagePaths[position] + ",";
						}
						else
						{
							// Replace the path with empty space
							selectedPaths = selectedPaths.substring(0, imageOffsets[position]) + String.format("%" + (selectedPaths.length() - imageOffsets[position]) + "s", "");
						}
					}
				}
				else
				{
					// Images are following this one
					if (selected)
					{
						// Replace the empty space in the image path with the image path name
						selectedPaths = selectedPaths.substring(0, imageOffsets[position]) + imagePaths[position] + "," + selectedPaths.substring(imageOffsets[position + 1]);
					}
					else
					{
						// Replace the image path with empty space
						selectedPaths = selectedPaths.substring(0, imageOffsets[position]) + String.format("%" + (imageOffsets[position + 1] - imageOffsets[position]) + "s", "") + selectedPaths.substring(imageOffsets[position + 1]);
					}
				}

				// Update the selected item count of the bucket
				if (actualIndex == -1)
				{
					// Find the bucket that contains this image
					for (int i = -1; i < bucketCount - 1; i++)
					{
						// Ends on the last bucket whose start is not past position. Example:
						// starts [0, 4, 9] and position 6 give bucket 1.
						if (position >= bucketStartIndexes.get(i + 1))
							actualIndex = i + 1;
						else
							break;
					}
				}
				
				if (actualIndex != -1)
				{
					if (selected)
						bucketSelectedCounts.set(actualIndex, bucketSelectedCounts.get(actualIndex) + 1);
					else
						bucketSelectedCounts.set(actualIndex, bucketSelectedCounts.get(actualIndex) - 1);
				}
			}

			// Notify the listeners so they can refresh themselves
			notifyListeners();
		}		
	}
	
	/**
	 * Level 0 does nothing. A parent of 0 or an unknown bucket id covers all images and extras,
	 * copying allPaths or blanking the whole string. A known bucket rewrites only its own slot
	 * range and leaves extras alone.
	 */
	public synchronized void setAllSelected(int level, long parent, boolean selected)
	{
		int actualIndex;
		int endIndex;
		int endPosition;
		
		if (level == 0)
			return;
		
		if (parent == 0)
		{
			for (int i = 0; i < imageCount; i++)
			{
				imageSelected[i] = selected;
			}

			for (int i = 0; i < extraCount; i++)
			{
				extraSelected[i] = selected;
			}

			if (selected)
			{
				selectedCount = extraCount;
				for (int i = 0; i < bucketCount; i++)
				{
					if (i == bucketCount - 1)
						bucketSelectedCounts.set(i, imageCount - bucketStartIndexes.get(i));
					else
						bucketSelectedCounts.set(i, bucketStartIndexes.get(i + 1) - bucketStartIndexes.get(i));
				}
				selectedPaths = allPaths;
			}
			else
			{
				selectedCount = 0;
				for (int i = 0; i < bucketCount; i++)
				{
					bucketSelectedCounts.set(i, 0);
				}
				selectedPaths = selectedPaths.replaceAll(".", " ");
			}
		}
		else
		{
			// Find the bucket
			actualIndex = indexOfBucket(parent);
			if (actualIndex == -1)
			{
				// Setting all selected, because that is what the flat view shows
				for (int i = 0; i < imageCount; i++)
				{
					imageSelected[i] = selected;
				}

				for (int i = 0; i < extraCount; i++)
				{
					extraSelected[i] = selected;
				}

				if (selected)
				{
					selectedCount = extraCount;
					for (int i = 0; i < bucketCount; i++)
					{
						if (i == bucketCount - 1)
							bucketSelectedCounts.set(i, imageCount - bucketStartIndexes.get(i));
						else
							bucketSelectedCounts.set(i, bucketStartIndexes.get(i + 1) - bucketStartIndexes.get(i));
					}
					selectedPaths = allPaths;
				}
				else
				{
					selectedCount = 0;
					for (int i = 0; i < bucketCount; i++)
					{
						bucketSelectedCounts.set(i, 0);
					}
					selectedPaths = selectedPaths.replaceAll(".", " ");
				}
			}
			else
			{
				// The last bucket's slots end where the extras begin, or at the end of the string.
				if (actualIndex == bucketCount - 1)
				{
					if (extraCount > 0)
						endPosition = extraOffsets[0];
					else
						endPosition = allPaths.length();
					
					endIndex = imageCount;
				}
				else
				{
					endPosition = imageOffsets[bucketStartIndexes.get(actualIndex + 1)];
					endIndex = bucketStartIndexes.get(actualIndex + 1);
				}

				for (int i = bucketStartIndexes.get(actualIndex); i < endIndex; i++)
				{
					imageSelected[i] = selected;
				}

				if (selected)
				{
					bucketSelectedCounts.set(actualIndex, endIndex - bucketStartIndexes.get(actualIndex));
					
					// Put all of the paths in the selected list
					selectedPaths = selectedPaths.substring(0, imageOffsets[bucketStartIndexes.get(actualIndex)]) + allPaths.substring(imageOffsets[bucketStartIndexes.get(actualIndex)], endPosition) + selectedPaths.substring(endPosition);
				}
				else
				{
					bucketSelectedCounts.set(actualIndex, 0);
					
					// Replace all of the paths in the selected list with empty space
					selectedPaths = selectedPaths.substring(0, imageOffsets[bucketStartIndexes.get(actualIndex)]) + String.format("%" + (endPosition - imageOffsets[bucketStartIndexes.get(actualIndex)]) + "s", "") + selectedPaths.substring(endPosition);
				}
			}
		}

		// Notify the listeners so they can refresh themselves
		notifyListeners();
	}
	
	/**
	 * Null and duplicate listeners are ignored.
	 */
	public synchronized void addListener(DataChangeListener listener)
	{
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Level 1 items return 0, which as a parent means the flat list.
	 */
	public long getItemId(int level, long parent, int position)
	{
		switch(level)
		{
		case 0:
			return bucketIds.get(position);
		default:
			return 0;
		}
	}
	
	/**
	 * Listeners are called while the model lock is held.
	 */
	protected synchronized void notifyListeners()
	{
		for (DataChangeListener listener : listeners)
		{
			listener.onDataChanged();
		}		
	}

	public synchronized boolean isSelected(int level, long parent, int position)
	{
		boolean selected = false;
		
		switch(level)
		{
		case 0:
			break;
		default:
			if (parent == 0)
			{
				if (position >= imageCount)
					selected = extraSelected[position - imageCount];
				else
					selected = imageSelected[position];
			}
			else
			{
				// Count wasn't in a bucket, so show the flat list
				int foundIndex = indexOfBucket(parent);
				
				if (foundIndex == -1)
				{
					if (position >= imageCount)
						selected = extraSelected[position - imageCount];
					else
						selected = imageSelected[position];
				}
				else
					selected = imageSelected[bucketStartIndexes.get(foundIndex) + position];
			}
			break;
		}
		
		return selected;
	}

	/**
	 * Returns null until the thumbnail is loaded. The load is queued once, and
	 * ThumbnailLoadListener fills the entry later. Extras have no media store row and get the
	 * missing-image drawable. The cache is keyed by global index and holds at most 120 entries, in
	 * least-recently-used order.
	 */
	public synchronized Drawable getThumbnail(int level, long parent, int position)
	{
		Drawable thumbnail = null;
		ImageEntry thumbEntry;
		
		switch(level)
		{
		case 0:
			break;
		default:
			// Map the position to the full list of images if needed
			int index = -1;
			int startIndex = 0;
			int bucketIndex = -1;
			if (parent == 0)
			{
				if (position >= imageCount)
				{
					// The image is missing
					return context.getResources().getDrawable(R.drawable.thumb_image_missing);
				}
				else
					index = position;
			}
			else
			{
				bucketIndex = indexOfBucket(parent);
			
				// Count wasn't in a bucket, so show the flat list
				if (bucketIndex == -1)
				{
					if (position >= imageCount)
					{
						return context.getResources().getDrawable(R.drawable.thumb_image_missing);
						
					}
					else
						index = position;
				}
				else
				{
					startIndex = bucketStartIndexes.get(bucketIndex);
					index = startIndex + position;
				}
			}
			
			// Check if we already have the thumbnail loaded
			thumbEntry = thumbnailCache.get(index);
			if (thumbEntry != null)
			{
				// Move to the end of the cache order list
				cacheOrder.remove(thumbEntry);
				cacheOrder.add(thumbEntry);
				
				thumbnail = thumbEntry.drawable;
			}
			else
			{
				// Queue the thumbnail to be generated
				Future<?> pending;
				
				// After shutdown nothing is queued and null is returned.
				if (!executor.isShutdown())
				{
					while (thumbnailCache.size() >= 120)
					{
						thumbEntry = cacheOrder.get(0);
						// cancel(false) lets a running load finish but stops one that has not
						// started.
						if (thumbEntry.future != null)
							thumbEntry.future.cancel(false);
						
						cacheOrder.remove(thumbEntry);
						thumbnailCache.delete(thumbEntry.index);
					}

					pending = executor.submit(new ThumbnailLoader(activity, this.context, imageIds[index], imagePaths[index], bucketIndex, index - startIndex, index, new ThumbnailLoadListener(this)));
					
					thumbEntry = new ImageEntry(activity);
					thumbEntry.index = index;
					thumbEntry.drawable = null;
					thumbEntry.future = pending;
					thumbnailCache.append(index, thumbEntry);
					cacheOrder.add(thumbEntry);
				}
			}
			break;
		}
		return thumbnail;
	}
}
