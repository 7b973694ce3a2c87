package valrarix.gallerywp;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Grid adapter for one bucket. It registers itself with the model when built and redraws on every
 * reported change.
 */
public class ImageListAdapter extends BaseAdapter implements DataChangeListener {

	final ImageListActivity activity;
	
	/**
	 * The inflater used to generate views from the XML layout
	 */
	protected final LayoutInflater inflater;

	/**
	 * The drawable used to show a selected image
	 */
	protected final Drawable checkedDrawable;

	/**
	 * The drawable used to show a deselected image
	 */
	protected final Drawable uncheckedDrawable;

	/**
	 * The Long value associated with the bucket that this list adapter
	 * corresponds to
	 */
	protected final long key;

	/**
	 * The ImageModel used to obtain data
	 */
	protected final ImageModel imageSet;

	/**
	 * Constructs an adapter for the given bucket key
	 */
	public ImageListAdapter(ImageListActivity activity, LayoutInflater inflater, Drawable checkedDrawable, Drawable uncheckedDrawable, long key, ImageModel imageSet) {
		super();
		this.activity = activity;
		this.inflater = inflater;
		this.checkedDrawable = checkedDrawable;
		this.uncheckedDrawable = uncheckedDrawable;
		this.key = key;
		this.imageSet = imageSet;
		
		this.imageSet.addListener(this);
	}
	
	@Override
	public void onDataChanged() {
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Every query passes 1 with this adapter's key, so count, path, id and thumbnail all index
		// the same bucket.
		return (this.imageSet.countItems(1, this.key));
	}

	@Override
	public Object getItem(int position) {
		return(this.imageSet.getPath(1, this.key, position));
	}

	@Override
	public long getItemId(int position) {
		return (this.imageSet.getItemId(1, this.key, position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;
		// A recycled row keeps its old thumbnail and overlay, so both are set again below on every
		// call.
		if (convertView == null) {
			view = (LinearLayout) this.inflater.inflate(
					R.layout.image_list_image, null);
		} else {
			view = (LinearLayout) convertView;
		}
		
		ImageView image = (ImageView) view.findViewById(R.id.image_list_image_view);
		Drawable thumb = this.imageSet.getThumbnail(1, this.key, position);
		// A thumbnail that is not loaded yet shows the loading placeholder until a later data
		// change redraws the row.
		if(thumb == null) {
			image.setBackgroundResource(R.drawable.thumb_loading);
		} else {
			image.setBackgroundDrawable(thumb);
		}
		
		// The check state is the foreground image, drawn over the thumbnail background.
		if(this.imageSet.isSelected(1, this.key, position)) {
			image.setImageDrawable(this.checkedDrawable);
		} else {
			image.setImageDrawable(this.uncheckedDrawable);
		}
		
		image.setAdjustViewBounds(true);
		
		return (view);
	}

}
