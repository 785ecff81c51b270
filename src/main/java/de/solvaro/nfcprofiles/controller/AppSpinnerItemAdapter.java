/*
 * Adapts a list of App entries for a Spinner, drawing each as a list_item row with the app's icon
 * and label. The drop-down builds its rows with the same getView, so the closed spinner and its
 * open list always look alike.
 */
package de.solvaro.nfcprofiles.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.solvaro.nfcprofiles.R;
import de.solvaro.nfcprofiles.model.App;

import java.util.List;

/**
 * Shows each {@link App} with its icon and label, in the spinner and in its drop-down.
 */
public class AppSpinnerItemAdapter extends ArrayAdapter<App> {

    public AppSpinnerItemAdapter(Context context, List<App> apps) {
        super(context, R.layout.list_item, apps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is offered; otherwise it inflates list_item without
        // attaching it, because the parent attaches the returned view itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
        App app = getItem(position);
        ((ImageView) row.findViewById(R.id.list_item_icon)).setImageDrawable(app.icon);
        ((TextView) row.findViewById(R.id.list_item_text)).setText(app.label);
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
