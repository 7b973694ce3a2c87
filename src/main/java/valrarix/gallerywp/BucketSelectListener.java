/*
 * Handles a tap on the bucket list by posting a ShowBucketTask for the tapped position to the
 * activity's UI thread.
 */
package valrarix.gallerywp;

import android.view.View;
import android.widget.AdapterView;

class BucketSelectListener implements AdapterView.OnItemClickListener
{
	final LoadBucketsTask parent;

	BucketSelectListener(LoadBucketsTask parent)
	{
		this.parent = parent;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id)
	{
		parent.parent.activity.runOnUiThread(new ShowBucketTask(this, position));
	}

}
