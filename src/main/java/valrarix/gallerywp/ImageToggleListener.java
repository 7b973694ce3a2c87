/*
 * Toggles one image's selection when its grid cell is tapped, then saves the model's selected-path
 * string under "pref_images". Level 1 with this listener's bucket id makes the tapped position
 * relative to that bucket.
 */
package valrarix.gallerywp;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class ImageToggleListener implements AdapterView.OnItemClickListener
{
	final LoadBucketsTask parent;
	private final ImageModel model;
	private final long bucketId;
	private final SharedPreferences preferences;

	ImageToggleListener(LoadBucketsTask parent, ImageModel model, long bucketId, SharedPreferences preferences)
	{
		this.parent = parent;
		this.model = model;
		this.bucketId = bucketId;
		this.preferences = preferences;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		SharedPreferences.Editor editor;
		
		model.setSelected(1, bucketId, position, !model.isSelected(1, bucketId, position));

		editor = this.preferences.edit();
		editor.putString("pref_images", model.getSelectedPaths());
		// commit writes before returning, so the stored string matches the model once the tap is
		// handled.
		editor.commit();
	}

}
