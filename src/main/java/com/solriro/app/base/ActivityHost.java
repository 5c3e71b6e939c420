package com.solriro.app.base;

import androidx.fragment.app.FragmentActivity;

/**
 * The one base class of every screen. It is a FragmentActivity because BiometricPrompt needs one;
 * the back dispatcher, result registration and lifecycle all come from androidx as they are.
 */
public class ActivityHost extends FragmentActivity {
}
