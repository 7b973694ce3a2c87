/*
 * Fills a list with one row per bucket from the image model, read with the arguments 0 and 0L,
 * plus a final row labelled with the all-images string. The adapter registers with the model when
 * it is built and redraws the list whenever the model reports a change.
 */
package valrarix.gallerywp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BucketListAdapter
    extends BaseAdapter
    implements DataChangeListener
{
    final ImageListActivity activity;
    protected final Context context;
    protected final LayoutInflater inflater;
    protected final ImageModel model;
    protected final int bucketCount;

    public BucketListAdapter(
        final ImageListActivity activity,
        final Context context,
        final LayoutInflater inflater,
        final ImageModel model)
    {
        super();

        this.activity = activity;
        this.context = context;
        this.inflater = inflater;
        this.model = model;

        model.addListener(this);
        // This count is read once, so the number of rows stays fixed, and later changes only
        // redraw the existing rows.
        bucketCount = model.countItems(0, 0L);
    }

    @Override
    public void onDataChanged()
    {
        notifyDataSetChanged();
    }

    // One extra row at the end stands for all images.
    @Override
    public int getCount()
    {
        return bucketCount + 1;
    }

    @Override
    public Object getItem(final int position)
    {
        // With 3 buckets, positions 0 to 2 give model paths and position 3 gives the all-images
        // label.
        if (position == bucketCount)
            return context.getResources().getString(R.string.all_images);
        else
            return model.getPath(0, 0L, position);
    }

    @Override
    public long getItemId(final int position)
    {
        // The all-images row always gets the id 0.
        if (position == bucketCount)
            return 0L;
        else
            return model.getItemId(0, 0L, position);
    }

    @Override
    public View getView(final int position,
        final View convertView,
        final ViewGroup parent)
    {
        LinearLayout view;

        // Inflates a new row only when the list offers no recycled view to reuse.
        if (convertView == null)
            view = (LinearLayout)inflater.inflate(R.layout.bucket_list_item, null);
        else
            view = (LinearLayout)convertView;

        final TextView textView = (TextView)view.findViewById(R.id.bucket_list_text);
        textView.setText((String)getItem(position));

        return view;
    }
}
