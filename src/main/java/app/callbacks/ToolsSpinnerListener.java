/*
 * When the spinner selects a month, this loads that statement in the background. The month string
 * at the selected position in statementMonths is read, "Loading..." is shown in the layout, and a
 * BackgroundJob with action 7 is handed to backgroundExecutor. The spinner, button and layout are
 * passed to that job. The first callback is skipped, so the selection made at setup does not
 * trigger a load.
 */
package app.callbacks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.solriro.app.ToolsActivity;

import java.util.ArrayList;

import jobs2.BackgroundJob;

public final class ToolsSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final ToolsActivity activity;
    public final Spinner spinner;
    public final LinearLayout layout;
    public final Button button;
    // The spinner fires once on setup; that first selection is ignored
    public boolean skipNextSelection = true;

    public ToolsSpinnerListener(ToolsActivity activity, Spinner spinner, LinearLayout layout, Button button) {
        this.activity = activity;
        this.spinner = spinner;
        this.layout = layout;
        this.button = button;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        ToolsActivity toolsActivity = this.activity;
        ArrayList arrayList = toolsActivity.statementMonths;
        // The first call only clears the flag, whatever position it reports.
        if (this.skipNextSelection) {
            this.skipNextSelection = false;
        } else if (position >= 0 && position < arrayList.size()) {
            String str = (String) arrayList.get(position);
            LinearLayout linearLayout = this.layout;
            toolsActivity.showStatus(linearLayout, "Loading...");
            // The job gets the same layout that just received the loading status.
            toolsActivity.backgroundExecutor.execute(new BackgroundJob(toolsActivity, str, this.spinner, this.button, linearLayout, 7));
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView parent) {
    }
}
