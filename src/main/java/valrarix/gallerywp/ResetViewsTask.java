/*
 * Returns the picker to its bucket list: shows the list and title, hides every bucket page and
 * sets bucketIndex to -1. The null checks let it run before the title or pages exist.
 */
package valrarix.gallerywp;

import android.view.View;

class ResetViewsTask implements Runnable
{
	final ImageListActivity activity;

	ResetViewsTask(ImageListActivity activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		activity.listView.setVisibility(View.VISIBLE);
		if (activity.titleView != null)
			activity.titleView.setVisibility(View.VISIBLE);

		if (activity.bucketViews != null)
		{
			for (int i = 0; i < activity.bucketViews.length; i++)
				activity.bucketViews[i].setVisibility(View.GONE);
		}
		activity.bucketIndex = -1;
	}		
}
