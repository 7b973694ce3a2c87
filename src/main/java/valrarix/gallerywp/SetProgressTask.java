package valrarix.gallerywp;

/**
 * Runs on the UI thread. The dialog may already have been dismissed and nulled by LoadBucketsTask.
 */
class SetProgressTask implements Runnable
{
	final ImageModel model;
	private final int i;
	
	SetProgressTask(ImageModel model, int i)
	{
		this.model = model;
		this.i = i;
	}
	
	public void run()
	{
		if(model.activity.progressDialog!=null)
			model.activity.progressDialog.setProgress(i);
	}
}
