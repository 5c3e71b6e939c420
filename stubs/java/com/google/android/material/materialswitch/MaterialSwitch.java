/*
 * Stand-in for Material Components' MaterialSwitch (com.google.android.material 1.12.0), used by
 * the monthly-report dialog (dialog_monthly_reports.xml, MonthlyReportController). The real class
 * does not load here with the app's theme: its constructor reads com.google.android.material.R,
 * which the build can't generate because Debian's aapt rejects Material's resources, so inflating
 * it fails with NoClassDefFoundError for R$style. This is the platform Switch under that name; it
 * is built with the tests only, and test classes come first on the test class path, so it
 * replaces the real class under Robolectric while the app itself compiles against the real one.
 */
package com.google.android.material.materialswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class MaterialSwitch extends Switch {
    public MaterialSwitch(Context context) {
        super(context);
    }

    public MaterialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
