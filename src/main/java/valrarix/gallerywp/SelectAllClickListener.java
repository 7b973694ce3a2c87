/*
 * Selects every image in one bucket when its Select All button is clicked, then saves the model's
 * selected-path string under "pref_images". If the model does not know this bucket id,
 * setAllSelected selects the whole list instead.
 */
package valrarix.gallerywp;

import android.content.SharedPreferences;
import android.view.View;

class SelectAllClickListener implements View.OnClickListener
{
	final LoadBucketsTask parent;
	private final ImageModel model;
	private final long bucketId;
	private final SharedPreferences preferences;

	SelectAllClickListener(LoadBucketsTask parent, ImageModel model, long bucketId, SharedPreferences preferences)
	{
		this.parent = parent;
		this.model = model;
		this.bucketId = bucketId;
		this.preferences = preferences;
	}

	@Override
	public void onClick(View v)
	{
		SharedPreferences.Editor editor;
		
		model.setAllSelected(1, bucketId, true);
		editor = preferences.edit();
		editor.putString("pref_images", model.getSelectedPaths());
		editor.commit();
	}

}
