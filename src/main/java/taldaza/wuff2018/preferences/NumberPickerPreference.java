/*
 * Keeps an int in the range 1 to 60, edited in a NumberPicker dialog. The framework calls
 * onGetDefaultValue and onSetInitialValue to load value before any dialog exists.
 * onCreateDialogView shows that value, and onDialogClosed writes back a pick only when the user
 * confirms and the change listener accepts it.
 */
package taldaza.wuff2018.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Picks a number of minutes in a dialog and stores it as an int under the preference's key. The
 * change listener gets the new value as an Integer.
 */
public class NumberPickerPreference extends DialogPreference {

    private static final int MIN_VALUE = 1;
    private static final int MAX_VALUE = 60;

    private NumberPicker picker;
    private int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new NumberPicker(getContext());
        picker.setMinValue(MIN_VALUE);
        picker.setMaxValue(MAX_VALUE);
        // The range is set before the value because NumberPicker adjusts any value that falls
        // outside its range.
        picker.setValue(value);
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int newValue = picker.getValue();
            // If the listener returns false, the pick is dropped and nothing is stored.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, MIN_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When a value is restored, the field's current value is only the fallback. Otherwise the
        // XML default is used, which onGetDefaultValue reads as 1 when the attribute holds no int.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    public int getValue() {
        return value;
    }

    private void setValue(int value) {
        this.value = value;
        persistInt(value);
    }
}
