/*
 * Lists the device images chosen in pref_images. onCreate parses the comma-separated list, shows a
 * non-cancelable progress dialog and hands the building work to ImageListStarter on a two-thread
 * executor; onDestroy dismisses the dialog and stops that executor. bucketIndex and the first
 * visible grid position survive activity recreation through the saved instance state.
 */
package valrarix.gallerywp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageListActivity extends Activity
{

	protected ListView listView = null;
	protected TextView titleView = null;
	protected View[] bucketViews = null;
	protected final ArrayList<GridView> gridViews = new ArrayList<>();
	protected ProgressDialog progressDialog = null;
	protected int gridPosition = -1;
	/**
	 * Index into gridViews of the open bucket; -1 means none, and onSaveInstanceState reads a grid
	 * only when the index is in range.
	 */
	protected int bucketIndex = -1;
	protected boolean pendingRestore = false;
	protected ExecutorService executor;
	
	@Override
	public void onBackPressed()
	{
		// Back returns to the list only when a restore is pending and the list is hidden;
		// otherwise the activity closes normally.
		if ((listView != null) && (pendingRestore) && (listView.getVisibility() != View.VISIBLE))
		{
			runOnUiThread(new ResetViewsTask(this));
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        Context appContext = getApplicationContext();
        Resources resources = appContext.getResources();

        executor = Executors.newFixedThreadPool(2);

        SharedPreferences prefs = getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		setContentView(R.layout.bucket_list);
		
		LayoutInflater inflater = getLayoutInflater();
		Drawable highlightBG = resources.getDrawable(R.drawable.thumb_highlight);
		Drawable normalBG = resources.getDrawable(R.drawable.thumb_no_highlight);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(resources.getString(R.string.images_loading));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.show();

		// Fill the list with all images selected by the user.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.bucket_list_layout);
		String imagesList = prefs.getString("pref_images", "");
		ArrayList<String> items = new ArrayList<>();
		// Entries are trimmed and blanks dropped: "a.jpg, ,b.jpg" yields a.jpg and b.jpg, and an
		// empty preference gives an empty list.
		if (imagesList.contentEquals("") == false)
		{
			String[] images = imagesList.split(",");
			int length = images.length;
			
			for (int i = 0; i < length; i++)
			{
				String filename = images[i].trim();
				if (filename.contentEquals("") == false)
				{
					items.add(filename);
				}
			}
		}
		
        listView = (ListView)findViewById(R.id.bucket_list_view);
        titleView = (TextView)findViewById(R.id.bucket_list_title);

        int initialGridPosition = -1;
        if (savedInstanceState != null)
        {
        	bucketIndex = savedInstanceState.getInt("bucketIndex", -1);
        	initialGridPosition = savedInstanceState.getInt("gridPosition", -1);
        }
		// The building work runs off the UI thread; a grid position of -1 means no saved position
		// was restored.
		executor.execute(new ImageListStarter(this, items, inflater, highlightBG, normalBG, resources, initialGridPosition, layout, prefs));
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// shutdownNow also asks a still-running starter to stop by interrupting it, so it does not
		// outlive the activity.
		executor.shutdownNow();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
		
		outState.putInt("bucketIndex", bucketIndex);
		if ((bucketIndex > -1) && (bucketIndex < gridViews.size()))
		{
			GridView grid = gridViews.get(bucketIndex);
			outState.putInt("gridPosition", grid.getFirstVisiblePosition());
		}
	}

}
