package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose subclasses only react after a change. They must also accept a null Editable,
 * because the profile dialogs call afterTextChanged(null) once to set the initial button state.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public abstract void afterTextChanged(Editable s);
}
