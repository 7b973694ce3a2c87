/*
 * A Runnable that builds an ImageModel for a list of strings and then passes it, along with the
 * layout objects it was given, to a LoadBucketsTask on the UI thread. run resets
 * activity.gridPosition to -1 before creating the model. Because the model is built inside run,
 * the caller may run this step off the UI thread while the view work still happens on it.
 */
package valrarix.gallerywp;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class ImageListStarter implements Runnable {

	final ImageListActivity activity;
	private final ArrayList<String> list;
	private final LayoutInflater inflater;
	private final Drawable checkedDrawable;
	private final Drawable uncheckedDrawable;
	private final Resources resources;
	private final int initialPosition;
	private final RelativeLayout layout;
	private final SharedPreferences preferences;
	
	ImageListStarter(ImageListActivity activity,
			ArrayList<String> list, LayoutInflater inflater,
			Drawable checkedDrawable, Drawable uncheckedDrawable, Resources resources,
			int initialPosition, RelativeLayout layout,
			SharedPreferences preferences) {
		this.activity = activity;
		this.list = list;
		this.inflater = inflater;
		this.checkedDrawable = checkedDrawable;
		this.uncheckedDrawable = uncheckedDrawable;
		this.resources = resources;
		this.initialPosition = initialPosition;
		this.layout = layout;
		this.preferences = preferences;
	}

	@Override
	public void run() {
		this.activity.gridPosition = -1;
		final ImageModel model =
				new ImageModel(
						this.activity,
						this.activity,
						this.activity.executor,
						this.list,
						new GridRefreshListener(this));
		// runOnUiThread runs the task at once if run is already on the UI thread, and otherwise
		// queues it.
		this.activity.runOnUiThread(new LoadBucketsTask(this, model, this.inflater,
				this.checkedDrawable, this.uncheckedDrawable, this.resources, this.initialPosition, this.layout,
				this.preferences));
	}

}
