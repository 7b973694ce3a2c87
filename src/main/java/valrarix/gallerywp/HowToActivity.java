/*
 * Help screen for the paid build; it fills in the base activity's package and app-name fields.
 */
package valrarix.gallerywp;

import android.os.Bundle;

import valrarix._engine30.BaseHowToActivity;

public class HowToActivity extends BaseHowToActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so the base class's onCreate already sees these values.
		appPackage = "valrarix.gallerywp";
		freeVersion = false;
		
		if (freeVersion)
		{
			appNameResId = R.string.app_name_free;
		}
		else
		{
			appNameResId = R.string.app_name_paid;
		}
		
		super.onCreate(savedInstanceState);
	}
	
}
