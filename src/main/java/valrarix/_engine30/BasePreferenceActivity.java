package valrarix._engine30;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

/**
 * A preference screen with the footer of store buttons below its list. An activity that is a
 * View.OnClickListener gets the buttons' clicks.
 */
public class BasePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.preferences_layout);
        if (this instanceof View.OnClickListener) {
            findViewById(ViewIds.freeversion_upsellbutton).setOnClickListener((View.OnClickListener) this);
            findViewById(ViewIds.freeversion_otherproductsbutton).setOnClickListener((View.OnClickListener) this);
        }
    }
}
