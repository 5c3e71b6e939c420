/*
 * Gives the post editor's spinners the framework's stock spinner rows, then recolours each row
 * after the superclass inflates or reuses it: the closed view gets white 15sp text, and each
 * open-list row gets white text on ViewFactory's page colour.
 */
package ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solriro.app.znews.ZNewsCreatePostActivity;

/**
 * The spinners of the post editor: the framework's spinner rows, recoloured for the dark screen
 * (the closed spinner in white, the open list on the page colour).
 */
public final class OptionAdapter extends ArrayAdapter<String> {
    public final ZNewsCreatePostActivity activity;

    public OptionAdapter(Context context, ZNewsCreatePostActivity activity, String[] options) {
        super(context, android.R.layout.simple_spinner_item, options);
        this.activity = activity;
        // The open list inflates this layout in getDropDownView, while the closed spinner keeps
        // simple_spinner_item.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // A row whose root is not a TextView is returned unstyled.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(android.graphics.Color.WHITE);
            ((TextView) view).setTextSize(15);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Set before the TextView check, so every drop-down row gets the page colour.
        view.setBackgroundColor(ViewFactory.backgroundColor);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(android.graphics.Color.WHITE);
        }
        return view;
    }
}
