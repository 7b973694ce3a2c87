/*
 * Moves the progress dialog to the index of the image just read; indexes start at 0, so the last
 * is imageCount - 1.
 */
package valrarix.gallerywp;

class SetProgressTask implements Runnable
{
	final ImageModel model;
	private final int progress;
	
	SetProgressTask(ImageModel model, int progress)
	{
		this.model = model;
		this.progress = progress;
	}
	
	public void run()
	{
		if(model.activity.progressDialog!=null)
			model.activity.progressDialog.setProgress(progress);
	}
}
