package com.solriro.app.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

/**
 * The one base class of every screen. It is a FragmentActivity because BiometricPrompt needs one;
 * the back dispatcher, result registration and lifecycle all come from androidx as they are.
 * Screens whose dp or keyboard rule differs override the two helpers.
 */
public class ActivityHost extends FragmentActivity {

    public void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) return;
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public int dp(int value) {
        // Scaling truncates: at density 1.5, dp(9) is 13.5 and becomes 13 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
