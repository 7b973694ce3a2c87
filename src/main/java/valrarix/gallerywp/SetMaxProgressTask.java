/*
 * Sets the progress dialog's maximum to the model's image count, once the count is known.
 */
package valrarix.gallerywp;

class SetMaxProgressTask implements Runnable
{
	final ImageModel model;
	
	SetMaxProgressTask(ImageModel model)
	{
		this.model = model;
	}
	
	@Override
	public void run()
	{
		if(model.activity.progressDialog!=null)
			model.activity.progressDialog.setMax(model.imageCount);
	}
}
