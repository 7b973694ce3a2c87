package valrarix._engine30;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tells how to set the live wallpaper and opens the wallpaper picker at it. A subclass sets
 * appPackage, freeVersion and appNameResId before calling onCreate.
 */
public class BaseHowToActivity extends Activity implements View.OnClickListener {
    protected String appPackage;
    protected boolean freeVersion;
    protected int appNameResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.howto);
        // The layout's text is a format whose one argument is the app's name.
        final TextView description = (TextView) findViewById(ViewIds.howto_description);
        description.setText(String.format(description.getText().toString(), getString(appNameResId)));
        findViewById(ViewIds.button_takeme).setOnClickListener(this);
        findViewById(ViewIds.button_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.button_takeme) {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(appPackage, appPackage + ".WallpaperService"));
            startActivity(intent);
        } else if (view.getId() == ViewIds.button_close) {
            finish();
        }
    }
}
