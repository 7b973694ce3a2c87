/*
 * Opens a tapped bucket's page by recording its position as bucketIndex, hiding the list and
 * title, and showing that page. It relies on LoadBucketsTask building one page per list row.
 */
package valrarix.gallerywp;

import android.view.View;

class ShowBucketTask implements Runnable
{
	final BucketSelectListener parent;
	private final int position;

	ShowBucketTask(BucketSelectListener parent, int position)
	{
		this.parent = parent;
		this.position = position;
	}
	
	@Override
	public void run()
	{
		parent.parent.parent.activity.bucketIndex = position;
		parent.parent.parent.activity.listView.setVisibility(View.GONE);
		parent.parent.parent.activity.titleView.setVisibility(View.GONE);
		parent.parent.parent.activity.bucketViews[position].setVisibility(View.VISIBLE);
	}

}
