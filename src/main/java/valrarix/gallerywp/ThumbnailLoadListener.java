/*
 * Runs when a thumbnail load finishes, holding the model's lock, which the model's own
 * synchronized methods also use. The entry that getThumbnail created is filled in place. If that
 * entry was evicted meanwhile, the oldest entries in cacheOrder are dropped until fewer than 120
 * remain, and a new entry is appended.
 */
package valrarix.gallerywp;

import android.graphics.drawable.Drawable;

/**
 * Stores a finished thumbnail in the model's cache under globalItem, the key getThumbnail uses, then
 * reports the item.
 */
class ThumbnailLoadListener implements ThumbnailCallback
{
	final ImageModel model;
	
	ThumbnailLoadListener(ImageModel model)
	{
		this.model = model;
	}
	
	@Override
	public void onThumbnailReady(Drawable drawable, int bucketIndex, int bucketItem, int globalItem)
	{
		synchronized(model)
		{					
			// Add the tumbnail to the cache
			ImageEntry thumbEntry = model.thumbnailCache.get(globalItem);
			
			// Null when getThumbnail evicted the placeholder while this image was still loading.
			if (thumbEntry == null)
			{	
				while (model.thumbnailCache.size() >= 120)
				{
					// Index 0 of cacheOrder is the least recently used entry, because getThumbnail
					// moves each hit to the end.
					thumbEntry = model.cacheOrder.get(0);
					if (thumbEntry.future != null)
						thumbEntry.future.cancel(false);
					
					model.cacheOrder.remove(thumbEntry);
					model.thumbnailCache.delete(thumbEntry.index);
				}
				thumbEntry = new ImageEntry(model.activity);
				thumbEntry.index = globalItem;
				thumbEntry.drawable = drawable;
				thumbEntry.future = null;
				model.thumbnailCache.append(globalItem, thumbEntry);
				model.cacheOrder.add(thumbEntry);
			}
			else
			{
				thumbEntry.drawable = drawable;
				// A null future marks the entry as loaded, so a later eviction has no task to
				// cancel.
				thumbEntry.future = null;
			}
		}
		// The update is reported outside the model lock, so GridRefreshListener takes the activity
		// lock without also holding the model's.
		if (model.thumbnailListener != null)
			model.thumbnailListener.onItemUpdated(bucketIndex, bucketItem, globalItem);
		
	}

}
