/*
 * Handles taps on the tools screen: index 0 closes ToolsActivity, and every other index opens
 * ContactUsActivity on top of it.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import com.solriro.app.ContactUsActivity;
import com.solriro.app.ToolsActivity;

import java.util.regex.Pattern;

public final class ToolsClickListener2 implements View.OnClickListener {
    public final int index;
    public final ToolsActivity toolsActivity;

    /**
     * The index is fixed at construction, so each instance always takes the same branch of
     * onClick.
     */
    public ToolsClickListener2(ToolsActivity toolsActivity, int i) {
        this.index = i;
        this.toolsActivity = toolsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.index;
        ToolsActivity toolsActivity = this.toolsActivity;
        switch (i) {
            case 0:
                Pattern pattern = ToolsActivity.validCodePattern;
                toolsActivity.finish();
                return;
            default:
                Pattern codePattern = ToolsActivity.validCodePattern;
                toolsActivity.getClass();
                // The intent carries no extras.
                toolsActivity.startActivity(new Intent(toolsActivity, ContactUsActivity.class));
                return;
        }
    }
}
