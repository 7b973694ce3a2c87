/*
 * Lets a preference screen pick a whole number with a SeekBar and persists it as a String. The bar
 * works in offsets from min: its range is max - min and its progress is value - min, and a user
 * change is turned back into a value by adding min. setValue clamps, persists and refreshes the
 * center label once a view is bound; onBindView sets both end labels and the bar each time the
 * row's view is made.
 */
package valrarix._engine30;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A whole number between min and max picked with a slider, and stored as a String.
 */
public class PreferenceSlider extends Preference implements SeekBar.OnSeekBarChangeListener {
    private int min = 0;
    private int max = 100;
    private String minText = "";
    private String maxText = "";
    /**
     * Starts at 0 even when min is higher, until onSetInitialValue or setValue clamps it.
     */
    private int value = 0;
    private TextView valueLabel;

    public PreferenceSlider(Context context) {
        super(context);
        setLayoutResource(LayoutIds.value_slider);
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMinText(String minText) {
        this.minText = minText;
    }

    public void setMaxText(String maxText) {
        this.maxText = maxText;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Without a default the fallback is min; a stored or default string that is not a whole
        // number makes parseInt throw.
        final String fallback = defaultValue != null ? defaultValue.toString() : String.valueOf(min);
        setValue(Integer.parseInt(restorePersistedValue ? getPersistedString(fallback) : fallback));
    }

    /**
     * Clamps to min..max and stores the result.
     */
    public void setValue(int newValue) {
        // With min 10 and max 50, 70 becomes 50 and 3 becomes 10, and the clamped value is what
        // gets stored.
        value = Math.max(min, Math.min(max, newValue));
        persistString(String.valueOf(value));
        if (valueLabel != null) {
            valueLabel.setText(String.valueOf(value));
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((TextView) view.findViewById(ViewIds.SliderLabelLeft)).setText(minText);
        ((TextView) view.findViewById(ViewIds.SliderLabelRight)).setText(maxText);
        // Kept so that later setValue calls can update the shown number.
        valueLabel = (TextView) view.findViewById(ViewIds.SliderLabelCenter);
        valueLabel.setText(String.valueOf(value));
        final SeekBar bar = (SeekBar) view.findViewById(ViewIds.SliderBar);
        // The listener is detached while range and progress are set, then reattached.
        bar.setOnSeekBarChangeListener(null);
        // With min 10, max 50 and value 25 the bar gets max 40 and progress 15.
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 15 with min 10 offers "25" to the change listener; if the listener rejects it,
        // the stored value stays as it was.
        if (fromUser && callChangeListener(String.valueOf(min + progress))) {
            setValue(min + progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
