/*
 * Tests the settings screen of WallpaperSettings, whose values live in WallpaperPrefs.
 * chooseSource switches the image source as a user would: it consults the source list's change
 * listener first and stores the value only when the listener accepts it. The tests check which
 * preferences appear for each source, that the storage slider keeps its value within its bounds,
 * and what the footer buttons open.
 */
package valrarix.gallerywp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valrarix._engine30.PreferenceSlider;
import valrarix._engine30.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets a freshly set-up activity.
	 */
	private final WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
	private final SharedPreferences prefs = settings.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);

	private void chooseSource(String source) {
		final ListPreference pref = (ListPreference) settings.findPreference("pref_imagesource");
		// ListPreference.setValue does not call the change listener, so the listener is called by
		// hand, as a real pick would call it, and the screen rebuilds its category.
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, source)) {
			pref.setValue(source);
		}
	}

	@Test
	public void switchingTheSourceRebuildsTheImagesCategory() {
		// Defaults before any change: image time 4 and fill screen on. The device source offers
		// pref_images, which opens ImageListActivity.
		assertEquals("4", prefs.getString("pref_imagetime", null));
		assertTrue(prefs.getBoolean("pref_fillscreen", false));
		final Preference images = settings.findPreference("pref_images");
		assertEquals(ImageListActivity.class.getName(), images.getIntent().getComponent().getClassName());

		// Reddit replaces pref_images with a search term, update frequency, storage limit and the
		// image-options switch, and writes the defaults 20 and 40.
		chooseSource("reddit");
		assertEquals("reddit", prefs.getString("pref_imagesource", null));
		assertNull(settings.findPreference("pref_images"));
		assertEquals("botanicalporn", ((EditTextPreference) settings.findPreference("pref_searchreddit")).getText());
		assertEquals("20", prefs.getString("pref_updatefrequency", null));
		assertEquals("40", prefs.getString("pref_storagelimit", null));
		assertNotNull((CheckBoxPreference) settings.findPreference("pref_enableimageoptions"));

		chooseSource("flickr");
		assertNull(settings.findPreference("pref_searchreddit"));
		assertEquals("flowers", ((EditTextPreference) settings.findPreference("pref_searchflickr")).getText());

		// Back on device, pref_images returns and the preferences of the downloaded sources are
		// gone.
		chooseSource("device");
		assertNotNull(settings.findPreference("pref_images"));
		assertNull(settings.findPreference("pref_searchflickr"));
		assertNull(settings.findPreference("pref_storagelimit"));
	}

	@Test
	public void sliderSavesTheChosenNumberAsAStringWithinItsBounds() {
		chooseSource("reddit");
		final PreferenceSlider slider = (PreferenceSlider) settings.findPreference("pref_storagelimit");
		final View view = slider.getView(null, settings.getListView());
		final SeekBar bar = (SeekBar) view.findViewById(ViewIds.SliderBar);
		// A max of 80 with labels 20 and 100 means the bar counts up from a minimum of 20. The
		// stored 40 shows as progress 40 - 20 = 20, and progress 80 maps to 20 + 80 = 100.
		assertEquals(80, bar.getMax());
		assertEquals(20, bar.getProgress());
		assertEquals("20", ((TextView) view.findViewById(ViewIds.SliderLabelLeft)).getText().toString());
		assertEquals("100", ((TextView) view.findViewById(ViewIds.SliderLabelRight)).getText().toString());

		// Moving to the top saves the number as the string "100" and shows it in the centre label.
		slider.onProgressChanged(bar, bar.getMax(), true);
		assertEquals("100", prefs.getString("pref_storagelimit", null));
		assertEquals("100", ((TextView) view.findViewById(ViewIds.SliderLabelCenter)).getText().toString());

		// setValue clamps to the bounds: 5 is stored as the minimum 20, and 500 as the maximum
		// 100.
		slider.setValue(5);
		assertEquals("20", prefs.getString("pref_storagelimit", null));
		slider.setValue(500);
		assertEquals("100", prefs.getString("pref_storagelimit", null));
	}

	@Test
	public void footerButtonsOpenTheStorePages() {
		// Both footer buttons start a VIEW intent on a store web address; the second goes to the
		// publisher's page.
		settings.findViewById(R.id.freeversion_upsellbutton).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://market.android.com/details?id=valrarix.gallerywp", intent.getDataString());

		settings.findViewById(R.id.freeversion_otherproductsbutton).performClick();
		intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("http://market.android.com/developer?pub="));
	}
}
