/*
 * Launches the how-to screen the way the launcher would, then checks three things in turn. Its
 * description must name the paid app. The take-me button must start the live-wallpaper picker
 * preset to this app's WallpaperService component. The close button must finish the activity.
 */
package valrarix.gallerywp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valrarix._engine30.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class HowToTest {

	@Test
	public void howToNamesTheAppOpensThePickerAtTheWallpaperAndCloses() {
		final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final HowToActivity activity = Robolectric.buildActivity(HowToActivity.class, launch).setup().get();
		final String text = ((TextView) activity.findViewById(ViewIds.howto_description)).getText().toString();
		assertTrue(text, text.contains(activity.getString(R.string.app_name_paid)));

		// getNextStartedActivity returns the intent the click started, or null if it started none.
		// A click that starts nothing therefore fails at getAction with a NullPointerException,
		// not with an assertion message.
		activity.findViewById(ViewIds.button_takeme).performClick();
		final Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
		assertEquals(new ComponentName("valrarix.gallerywp", "valrarix.gallerywp.WallpaperService"),
				picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

		activity.findViewById(ViewIds.button_close).performClick();
		assertTrue(activity.isFinishing());
	}
}
