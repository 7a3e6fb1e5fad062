package com.jalberix.wialon_client.ui.fragments.dialogs;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;

/**
 * Dialog Fragment that has list in it with callback when item from list is selected
 */
public class ListDialogFragment extends DialogFragment {
    /**
     * Static and shared by every instance. Each show() replaces it, so selections reach the
     * listener of the most recent call, and a recreated dialog uses whatever it holds then.
     */
    private static ListDialogListener mListDialogListener;

    /**
     * Shows dialog for {@link FragmentManager} with list of values and header text
     *
     * @param fragmentManager {@link FragmentManager}
     * @param header          header text
     * @param values          string array of values to display
     * @param listener        callback that will fire when item will be selected
     */
    public static void show(FragmentManager fragmentManager, String header, String values[],
                            ListDialogListener listener) {
        mListDialogListener = listener;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Any dialog already shown under the same tag is removed in this transaction, so only one
        // is visible.
        Fragment prev = fragmentManager.findFragmentByTag(ListDialogFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }
        // The back stack entry is popped when the dialog is dismissed.
        ft.addToBackStack(null);

        DialogFragment newFragment = new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("header", header);
        bundle.putStringArray("values", values);
        newFragment.setArguments(bundle);
        newFragment.show(ft, ListDialogFragment.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    public ListDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list_fragment, container, false);
        TextView header = (TextView) view.findViewById(R.id.header);
        ListView list = (ListView) view.findViewById(R.id.dialog_list);

        Bundle bundle = getArguments();
        String textHeader = bundle.getString("header");
        String values[] = bundle.getStringArray("values");
        header.setText(textHeader);
        list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_dialog_list, values));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is the index into the values array passed to show(). The listener runs
                // before the dialog is dismissed.
                if (mListDialogListener != null) {
                    mListDialogListener.onListItemSelected(position);
                }
                ListDialogFragment.this.dismiss();
            }
        });

        return view;
    }

    /**
     * Listener of list item selected event
     */
    public interface ListDialogListener {
        void onListItemSelected(int selectedItemNum);
    }
}
