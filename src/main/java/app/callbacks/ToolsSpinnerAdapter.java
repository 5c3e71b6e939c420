/*
 * Spinner adapter for string items that restyles the framework's default text rows. The closed
 * spinner shows white text with a down triangle, and the open list highlights the row matching the
 * spinner's current selection.
 */
package app.callbacks;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.solriro.app.R;
import com.solriro.app.ToolsActivity;

import java.util.List;
import java.util.regex.Pattern;

public final class ToolsSpinnerAdapter extends ArrayAdapter<String> {

    public final ToolsActivity activity;
    public final Spinner spinner;

    /**
     * The superclass gets the context and the simple spinner item layout, while activity supplies
     * dp() and colours. The spinner is kept so drop-down rows can compare against its selection.
     */
    public ToolsSpinnerAdapter(ToolsActivity activity, ToolsActivity context, List<String> items, Spinner spinner) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        Pattern pattern = ToolsActivity.INPUT_PATTERN;
        ToolsActivity activity = this.activity;
        view.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));
        // The row at the spinner's selected position gets a fixed opaque background and the green
        // accent text, and every other row uses the modal colour with white text.
        boolean selected = position == spinner.getSelectedItemPosition();
        view.setBackgroundColor(selected ? 0xFF14504A : activity.getColor(R.color.zpay_modal_solid));
        view.setTextColor(selected ? activity.getColor(R.color.zpay_green) : Color.WHITE);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        Pattern pattern = ToolsActivity.INPUT_PATTERN;
        ToolsActivity activity = this.activity;
        view.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        String value = (String) getItem(position);
        // The text is replaced after the superclass binds it, adding a down triangle as a dropdown
        // cue.
        view.setText(value + "   \u25BE");
        return view;
    }
}
