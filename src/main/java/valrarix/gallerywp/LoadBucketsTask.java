/*
 * Builds the image picker once the model has loaded. It closes the progress dialog, then either
 * shows the no-images text or fills listView with a BucketListAdapter and inflates one grid page
 * per bucket. Each page gets its own grid adapter, toggle listener and select-all and select-none
 * listeners, all sharing the model and preferences. Grids are appended to the activity's gridViews
 * under the activity lock, in bucket order. If the activity's bucketIndex matches a bucket, that
 * page opens directly and scrolls to initialPosition; otherwise the bucket list is shown.
 */
package valrarix.gallerywp;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class LoadBucketsTask implements Runnable
{
	final ImageListStarter parent;
	private final ImageModel model;
	private final LayoutInflater inflater;
	private final Drawable selectedDrawable;
	private final Drawable unselectedDrawable;
	private final Resources resources;
	private final int initialPosition;
	private final RelativeLayout layout;
	private final SharedPreferences preferences;

	LoadBucketsTask(ImageListStarter parent, ImageModel model, LayoutInflater inflater,
			Drawable selectedDrawable, Drawable unselectedDrawable, Resources resources,
			int initialPosition, RelativeLayout layout, SharedPreferences preferences)
	{
		this.parent = parent;
		this.model = model;
		this.inflater = inflater;
		this.selectedDrawable = selectedDrawable;
		this.unselectedDrawable = unselectedDrawable;
		this.resources = resources;
		this.initialPosition = initialPosition;
		this.layout = layout;
		this.preferences = preferences;
	}
	
	@Override
	public void run()
	{
		// Nulling the dialog makes SetProgressTask and SetMaxProgressTask skip it from now on.
		if (parent.activity.progressDialog != null)
		{
			parent.activity.progressDialog.dismiss();
			parent.activity.progressDialog = null;
		}
		
		// Check to see if we have any items to show
		if (model.countItems(1, 0) > 0)
		{
			// countItems(1, 0) returns imageCount + extraCount, so selected paths missing from the
			// device are enough to reach this branch.
			parent.activity.pendingRestore = true;
			BucketListAdapter adapter;
			ImageToggleListener toggleListener;
			ImageListAdapter imageAdapter;
			long bucketId;
			Button selectAllButton;
			Button selectNoneButton;
			int i;
			boolean foundSelected = false;
			
			// Both are hidden first and shown again only if no bucket page is opened directly.
			parent.activity.titleView.setVisibility(View.GONE);
			parent.activity.listView.setVisibility(View.GONE);
			
			// Set the adapter to the list view
			adapter = new BucketListAdapter(parent.activity, parent.activity, inflater, model);
			parent.activity.listView.setAdapter(adapter);
			// Create the individual grid views
			parent.activity.bucketViews = new View[adapter.getCount()];
			for (i = 0; i < parent.activity.bucketViews.length; i++)
			{
				// This id is passed to the grid adapter and all three listeners, so each page
				// reads and changes only its own bucket in the model.
				bucketId = adapter.getItemId(i);

				// Inflate the grid layout
				parent.activity.bucketViews[i] = inflater.inflate(R.layout.image_list, null);
				GridView imageGrid = (GridView)parent.activity.bucketViews[i].findViewById(R.id.image_list_grid);
				// Create the adapter for the grid
				imageAdapter = new ImageListAdapter(parent.activity, inflater, selectedDrawable, unselectedDrawable, bucketId, model);
				imageGrid.setAdapter(imageAdapter);
				toggleListener = new ImageToggleListener(this, model, bucketId, preferences);
				imageGrid.setOnItemClickListener(toggleListener);
				// GridRefreshListener reads gridViews under the same lock from the thread that
				// reports thumbnails.
				synchronized(parent.activity)
				{
					parent.activity.gridViews.add(imageGrid);
				}

				((TextView)parent.activity.bucketViews[i].findViewById(R.id.image_bucket_name)).setText(resources.getString(R.string.image_category) + " " + adapter.getItem(i));

				// Set up the actions for the buttons
				selectAllButton = (Button)parent.activity.bucketViews[i].findViewById(R.id.image_select_all_button);
				selectNoneButton = (Button)parent.activity.bucketViews[i].findViewById(R.id.image_select_none_button);

				selectAllButton.setOnClickListener(new SelectAllClickListener(this, model, bucketId, preferences));
				selectNoneButton.setOnClickListener(new SelectNoneClickListener(this, model, bucketId, preferences));
												
				// Do we need to jump directly into a grid?
				if (i == parent.activity.bucketIndex)
				{
					// This bucket matches the activity's bucketIndex, so its page is shown instead
					// of the list.
					foundSelected = true;
					parent.activity.bucketViews[i].setVisibility(View.VISIBLE);
					
					// The range check ignores -1 and out-of-range values, such as 50 for a 30-item
					// grid, rather than passing them to setSelection.
					if (initialPosition > -1 && initialPosition < imageGrid.getCount())
						imageGrid.setSelection(initialPosition);
				}
				else
					parent.activity.bucketViews[i].setVisibility(View.GONE);
				
				// Every page is added to the layout, hidden or not, so opening one later only
				// flips its visibility.
				layout.addView(parent.activity.bucketViews[i]);
			}
			
			synchronized(parent.activity)
			{
				// gridPosition ends as the page count; GridRefreshListener reads grid gridPosition
				// - 1.
				parent.activity.gridPosition = parent.activity.bucketViews.length;
			}
			
			// No page matched, so bucketIndex is reset to -1 and the bucket list is shown.
			if (!foundSelected)
			{
				parent.activity.bucketIndex = -1;
				
				parent.activity.titleView.setVisibility(View.VISIBLE);
				parent.activity.listView.setVisibility(View.VISIBLE);
			}
			
			// The tap listener is attached only after bucketViews is fully built, since
			// ShowBucketTask indexes it by the tapped row.
			parent.activity.listView.setOnItemClickListener(new BucketSelectListener(this));	
		}
		else
		{
			// Alert the user that there are no images
			parent.activity.findViewById(R.id.image_no_images_text).setVisibility(View.VISIBLE);

			parent.activity.listView.setVisibility(View.GONE);
			parent.activity.titleView.setVisibility(View.GONE);
		}
	}

}
