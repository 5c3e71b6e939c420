/*
 * Fills the registration form's date-of-birth field when the user picks a date, then puts the
 * cursor at the end of the text and scrolls the form to that field.
 */
package app.callbacks;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import com.solriro.app.RegisterActivity;

import java.util.Locale;

public final class BirthDateListener implements DatePickerDialog.OnDateSetListener {
    public final RegisterActivity activity;

    public BirthDateListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        RegisterActivity registerActivity = this.activity;
        // DatePicker months are zero-based, hence month + 1. Day 5, month 0, year 1990 gives
        // "05/01/1990".
        String dobText = String.format(Locale.US, "%02d/%02d/%04d", dayOfMonth, month + 1, year);
        registerActivity.dobInput.setText(dobText);
        EditText dobInput = registerActivity.dobInput;
        dobInput.setSelection(dobInput.getText().length());
        registerActivity.scrollToView(registerActivity.dobInput);
    }
}
