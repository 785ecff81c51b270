package de.solvaro.nfcprofiles;

import android.app.Activity;
import android.app.ListFragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.solvaro.nfcprofiles.db.DatabaseHelper;
import de.solvaro.nfcprofiles.model.TagProfile;

/**
 * Lists all stored {@link TagProfile}s, each with its name and an icon in its color. A tap on a row
 * hands the profile to the {@link Listener}, which the host activity must implement.
 */
public class ProfilesFragment extends ListFragment {

    private Listener listener;
    private ArrayAdapter<TagProfile> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<TagProfile>(getActivity(), R.layout.list_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
                TagProfile profile = getItem(position);
                ((TextView) row.findViewById(R.id.list_item_text)).setText(profile.getName());
                ((ImageView) row.findViewById(R.id.list_item_icon))
                        .setColorFilter(profile.getColor(), PorterDuff.Mode.MULTIPLY);
                return row;
            }
        };
        setListAdapter(adapter);
        update();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ProfilesFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        listener.onProfileSelected(adapter.getItem(position));
    }

    /**
     * Reloads all profiles from the database.
     */
    public void update() {
        adapter.clear();
        adapter.addAll(new DatabaseHelper(getActivity().getApplicationContext()).getAll());
    }

    /**
     * Must be implemented by the host activity to learn which profile was selected.
     */
    public interface Listener {
        void onProfileSelected(TagProfile profile);
    }
}
