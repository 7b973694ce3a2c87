package valrarix.gallerywp;

import android.content.DialogInterface;

/**
 * Dismisses the dialog activity if it was cancelled without an option chosen
 */
class PopupCancelListener implements DialogInterface.OnCancelListener {

	final PopupDialogActivity activity;
	
	PopupCancelListener(PopupDialogActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel with no option chosen closes the whole activity, not only the dialog.
		this.activity.finish();
	}

}
