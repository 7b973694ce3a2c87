/*
 * Redraws the bucket grid whose visible range holds the updated thumbnail; GridRefreshListener
 * posts it to the UI thread.
 */
package valrarix.gallerywp;

import android.widget.GridView;

class VisibleGridRefresh implements Runnable
{
	final GridRefreshListener parent;
	private final GridView grid;
	
	VisibleGridRefresh(GridRefreshListener parent, GridView grid)
	{
		this.parent = parent;
		this.grid = grid;
	}
	
	@Override
	public void run()
	{
		grid.invalidateViews();
	}
}
