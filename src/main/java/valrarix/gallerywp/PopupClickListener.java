package valrarix.gallerywp;

import android.content.DialogInterface;

/**
 * Forwards click events from the dialog to the owning Activity
 */
class PopupClickListener implements DialogInterface.OnClickListener {

	final PopupDialogActivity activity;
	
	PopupClickListener(PopupDialogActivity activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the clicked item index or button constant, passed to the activity unchanged.
		this.activity.onOptionSelected(which);
	}

}
