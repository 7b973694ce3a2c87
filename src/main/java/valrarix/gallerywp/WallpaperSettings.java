/*
 * Settings screen over the WallpaperPrefs file that GalleryImageManager listens to. The images
 * category holds fixed entries from the settings XML plus a source-specific part that
 * updateForSource rebuilds whenever pref_imagesource changes: a link to the device image list, or
 * the search, update frequency, storage limit and image options entries for Reddit and Flickr.
 * sourcePreferences remembers which entries were added so the next rebuild removes exactly those.
 */
package valrarix.gallerywp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.View;

import valrarix._engine30.BasePreferenceActivity;
import valrarix._engine30.PreferenceSlider;

import java.util.ArrayList;

public class WallpaperSettings extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener, View.OnClickListener
{

	private PreferenceCategory categoryImages;
	/**
	 * Holds only entries added by the add helpers; entries from the settings XML are never put
	 * here, so updateForSource leaves them in place.
	 */
	final ArrayList<Preference> sourcePreferences = new ArrayList<>();
	a.a.a.a.a.f tracker;

	/**
	 * Tapping this entry opens ImageListActivity; it holds no value of its own.
	 */
	private void addDeviceImagesPreference()
	{
		Preference pref = new Preference(this);
		pref.setKey("pref_images");
		pref.setTitle(R.string.pref_images);
		pref.setSummary(R.string.pref_images_desc);
		pref.setIntent(new Intent(this, ImageListActivity.class));
		categoryImages.addPreference(pref);
		sourcePreferences.add(pref);
	}
	
	// Replaces the source-specific preferences with those of the given image source.
	private void updateForSource(String imageSource)
	{
		int numPreferences = sourcePreferences.size();
		for (int i = 0; i < numPreferences; i++)
		{
			categoryImages.removePreference(sourcePreferences.get(i));
		}
		sourcePreferences.clear();

		// An unrecognised value leaves the category with no source entries and only logs a
		// warning.
		if (imageSource.contentEquals("device"))
		{
			addDeviceImagesPreference();
		}
		else if ((imageSource.contentEquals("reddit")) || (imageSource.contentEquals("flickr")))
		{
			addSearchPreference(imageSource);
			addUpdateFrequencyPreference();
			addStorageLimitPreference();
			addImageOptionsPreference(imageSource);
		}
		else
		{
			Log.w("Gallery", "Unrecognized image source.");
		}
	}

	private void addUpdateFrequencyPreference()
	{
		PreferenceSlider pref = new PreferenceSlider(this);
		pref.setKey("pref_updatefrequency");
		pref.setTitle(R.string.pref_updatefrequency_title);
		pref.setSummary(R.string.pref_updatefrequency_summary);
		// The default is a string because GalleryImageManager reads this key with getString and
		// parses it; the 10..240 range matches the clamp it applies before multiplying by 60000.
		pref.setDefaultValue(String.valueOf(20));
		pref.setMin(10);
		pref.setMax(240);
		pref.setMinText(String.valueOf(10));
		pref.setMaxText(String.valueOf(240));
		categoryImages.addPreference(pref);
		sourcePreferences.add(pref);
	}
	
	private void addSearchPreference(String imageSource)
	{
		EditTextPreference pref = new EditTextPreference(this);
		// The key embeds the source, e.g. pref_searchreddit, so each source keeps its own term and
		// the manager finds it with the same concatenation.
		pref.setKey("pref_search" + imageSource);
		if (imageSource.contentEquals("reddit"))
		{
			pref.setTitle(R.string.pref_subreddit_title);
			pref.setSummary(R.string.pref_subreddit_summary);
			pref.setDefaultValue("botanicalporn");
		}
		else
		{
			pref.setTitle(R.string.pref_search_title);
			pref.setSummary(R.string.pref_search_summary);
			pref.setDefaultValue("flowers");
		}
		categoryImages.addPreference(pref);
		sourcePreferences.add(pref);
	}
	
	private void addStorageLimitPreference()
	{
		PreferenceSlider pref = new PreferenceSlider(this);
		pref.setKey("pref_storagelimit");
		pref.setTitle(R.string.pref_storagelimit_title);
		pref.setSummary(R.string.pref_storagelimit_summary);
		// Megabytes, with the same 20..100 bounds that GalleryImageManager clamps to.
		pref.setDefaultValue(String.valueOf(40));
		pref.setMin(20);
		pref.setMax(100);
		pref.setMinText(String.valueOf(20));
		pref.setMaxText(String.valueOf(100));
		categoryImages.addPreference(pref);
		sourcePreferences.add(pref);
	}
	
	private void addImageOptionsPreference(String imageSource)
	{
		CheckBoxPreference pref = new CheckBoxPreference(this);
		pref.setKey("pref_enableimageoptions");
		pref.setTitle(R.string.pref_enableimageoptions_title);
		if (imageSource.contentEquals("flickr"))
		{
			pref.setSummary(R.string.pref_enableimageoptions_summary_flickr);
		}
		else if (imageSource.contentEquals("reddit"))
		{
			pref.setSummary(R.string.pref_enableimageoptions_summary_reddit);
		}
		else
		{
			pref.setSummary(R.string.pref_enableimageoptions_summary_generic);
		}
		pref.setDefaultValue(false);
		categoryImages.addPreference(pref);
		sourcePreferences.add(pref);
	}

	@Override
	public void onClick(View view)
	{
		Intent intent;

		switch(view.getId())
		{
			case R.id.freeversion_upsellbutton:
				// Reporting is skipped when tracker is null; the store page opens either way.
				if (tracker != null)
				{
					tracker.a("/Gallery/Settings/Upsell");
				}
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=valrarix.gallerywp"));
				startActivity(intent);
				break;

			case R.id.freeversion_otherproductsbutton:
				if (tracker != null)
				{
					tracker.a("/Gallery/Settings/OtherProducts");
				}
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/developer?pub=Example Publisher"));
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before addPreferencesFromResource so the XML entries read and write
		// WallpaperPrefs rather than the default preferences file.
		getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");
		addPreferencesFromResource(R.xml.settings);
		
		categoryImages = (PreferenceCategory)findPreference("category_images");

		SharedPreferences prefs = getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		// Builds the source-specific entries for the currently saved source; the listener set
		// below keeps them current afterwards.
		updateForSource(prefs.getString("pref_imagesource", "device"));
		
		Preference pref = findPreference("pref_imagesource");
		pref.setOnPreferenceChangeListener(this);
	}

	/**
	 * Called before the new value is saved, so updateForSource takes it from newValue rather than
	 * from prefs; returning true lets the change be stored.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		String key = preference.getKey();
		if (key.contentEquals("pref_imagesource"))
		{
			updateForSource((String)newValue);
		}
		
		return true;
	}
	
}
