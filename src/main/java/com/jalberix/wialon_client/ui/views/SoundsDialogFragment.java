/*
 * Shows a dialog listing notification sounds and marks the stored choice with a tinted check icon.
 * A tap stores the new position, reports that row's display name to an optional callback and plays
 * a preview. The adapter reads the current choice from LocalSettings and two parallel string
 * arrays, and the click listener updates that choice through the adapter. A MediaPlayer is created
 * in onStart and released in onStop, and each tap replaces it, so only one preview plays at a
 * time. Position 0 plays nothing.
 */
package com.jalberix.wialon_client.ui.views;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.UIUtils;

public class SoundsDialogFragment extends AppCompatDialogFragment {

    /**
     * Set in onCreateDialog; the click listener uses it to store the choice and to look up the
     * name sent to the callback.
     */
    private SoundsAdapter adapter;

    private Callback callback;

    /**
     * Created fresh in onStart and released in onStop; each tap on a row other than 0 releases it
     * and replaces it with a player built for the chosen raw resource.
     */
    private MediaPlayer player;

    public static SoundsDialogFragment newInstance() {
        return new SoundsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = UIUtils.inflate(getContext(), R.layout.fragment_dialog_sounds);
        ListView listView = (ListView) view.findViewById(R.id.soundsListView);
        listView.setAdapter(adapter = new SoundsAdapter());
        listView.setOnItemClickListener(new ItemClickListener());
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        player = new MediaPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The choice is stored and the list redrawn before any sound handling, so position 0
            // is saved too even though it plays nothing.
            adapter.updateAssigned(position);
            // Position 0 reports its name and returns without touching the player, so no preview
            // is played for it.
            if (position == 0) {
                if (callback != null) {
                    callback.onResult(adapter.fileNames[position]);
                }
                return;
            }
            // A preview that is still playing is stopped, and the player is released before the
            // next one takes the field.
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            if (callback != null) {
                callback.onResult(adapter.fileNames[position]);
            }
            // The list position also picks the raw resource, so the sound played depends on this
            // lookup and the arrays agreeing in order.
            int soundResourceId = UIUtils.getSoundRawResource(getActivity(), position);
            // MediaPlayer.create returns an already prepared player, which is why start can follow
            // at once.
            player = MediaPlayer.create(getContext(), soundResourceId);
            player.start();
        }
    }

    private class SoundsAdapter extends BaseAdapter {

        /**
         * Position of the stored sound in the list; it starts from LocalSettings and is compared
         * with row positions in getView.
         */
        int assignedSound;

        /**
         * Drives getCount and getItem, so its length sets the number of rows.
         */
        String[] files;

        /**
         * Read at the same index as files for the row text and the callback value, so it needs at
         * least as many entries as files.
         */
        String[] fileNames;

        SoundsAdapter() {
            assignedSound = LocalSettings.getNotificationSound(getActivity());
            files = getResources().getStringArray(R.array.sounds_values);
            fileNames = getResources().getStringArray(R.array.sounds_names);
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows may reuse convertView, so both branches below set the right drawable; otherwise
            // a check mark from a reused row would remain.
            TextView v = (TextView) UIUtils.inflateUsingConvertView(getActivity(), convertView, R.layout.item_event_filter);
            v.setAllCaps(false);
            v.setText(fileNames[position]);
            if (isAssignedSound(position)) {
                // The apply icon is tinted with the primary colour to mark the stored sound.
                Drawable drawableRight = UIUtils.tintColorMutate(
                        getResources().getDrawable(R.drawable.apply),
                        getResources().getColor(R.color.primary_color));
                v.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);
            } else {
                v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return v;
        }

        private boolean isAssignedSound(int position) {
            return assignedSound == position;
        }

        /**
         * Moves the check mark, redraws every row through notifyDataSetChanged and persists the
         * position so the next dialog opens on it.
         */
        private void updateAssigned(int newAssignedSound) {
            assignedSound = newAssignedSound;
            notifyDataSetChanged();
            LocalSettings.setNotificationSound(getActivity(), newAssignedSound);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Receives the display name of the tapped sound from fileNames, not the value from files.
     */
    public interface Callback {
        void onResult(String nextValue);
    }
}
