/*
 * Decides which image grids to redraw after a thumbnail is cached; ThumbnailLoadListener calls it
 * with the bucket index, the position inside that bucket and the position in the whole list. Under
 * the activity lock it checks whether the bucket-relative position lies in the visible range of
 * that bucket's grid. It also checks whether the global position lies in the visible range of the
 * grid at gridPosition - 1. Each match is then invalidated on the UI thread.
 */
package valrarix.gallerywp;

import android.widget.GridView;

class GridRefreshListener implements ItemUpdateListener
{
    final ImageListStarter parent;

	GridRefreshListener(ImageListStarter parent)
	{
		this.parent = parent;
	}

	@Override
	public void onItemUpdated(int bucketIndex, int bucketItem, int globalItem)
	{
		boolean refreshVisibleGrid = false;
		boolean refreshSelectedGrid = false;
		GridView refreshGrid = null;
		GridView selectedGrid;
		
		// LoadBucketsTask adds grids and sets gridPosition under this same lock, so the list
		// cannot grow while it is read here.
		synchronized(parent.activity)
		{
			// Do we need to refresh the visible grid?
			if (bucketIndex > -1 && bucketIndex < parent.activity.gridViews.size())
			{
				refreshGrid = parent.activity.gridViews.get(bucketIndex);
				if (bucketItem >= refreshGrid.getFirstVisiblePosition() && bucketItem <= refreshGrid.getLastVisiblePosition())
					refreshVisibleGrid = true;
			}
			// Do we need to refresh the selected grid?
			if (parent.activity.gridPosition > -1)
			{
				// LoadBucketsTask sets gridPosition to the number of bucket pages, so this picks
				// the last grid it added.
				selectedGrid = parent.activity.gridViews.get(parent.activity.gridPosition - 1);
				
				if (globalItem >= selectedGrid.getFirstVisiblePosition() && globalItem <= selectedGrid.getLastVisiblePosition())
					refreshSelectedGrid = true;
			}
			else
				selectedGrid = null;
		}
		
		// Refreshes are posted after the lock is released, so the UI thread never waits on it
		// here.
		if (refreshVisibleGrid && refreshGrid != null)
			parent.activity.runOnUiThread(new VisibleGridRefresh(this, refreshGrid));
		
		if (refreshSelectedGrid && selectedGrid != null)
			parent.activity.runOnUiThread(new SelectedGridRefresh(this, selectedGrid));
	}

}
