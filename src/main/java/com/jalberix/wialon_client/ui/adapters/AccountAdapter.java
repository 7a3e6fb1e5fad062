/*
 * Shows Android accounts whose names may hold a backslash separating a display name from a server
 * part, and shows that server part only when the list spans more than one server.
 * notifyDataSetChanged recomputes the isAccountServerShowing flag after each data change, and
 * getView reads it for every row. One row at a time can also show a progress indicator:
 * showItemProgress and hideItemProgress change the marked position and then redraw.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.accounts.Account;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalberix.wialon_client.R;

/**
 * Adapter class for accounts list
 *
 */
public class AccountAdapter extends ArrayAdapter<Account> {
    /**
     * -1 means no row shows the progress indicator; any other value is the row position that shows
     * it.
     */
    private int mProgressPosition = -1;
    /**
     * Recomputed by notifyDataSetChanged; it is true only when at least two accounts carry
     * differing server parts after the backslash.
     */
    private boolean isAccountServerShowing = false;

    public AccountAdapter(Context context, int progressPosition) {
        // The row layout and its R.id.name TextView are handed to ArrayAdapter, which fills that
        // text before getView rewrites it.
        super(context, R.layout.item_sliding_account, R.id.name);
        mProgressPosition = progressPosition;
    }

    /**
     * Check if current list of accounts requires to show server url.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // With fewer than two accounts the server is never shown. Example: "a\srv1" then "b\srv2"
        // differ, so the flag becomes true and the loop returns early; "a\srv1" with "b" gives
        // false, because names without a server part are skipped.
        if (getCount() > 1) {
            String serverToCheck = null;
            for (int i = 0; i < getCount(); i++) {
                Account acc = getItem(i);

                String name = acc.name;
                if (name.contains("\\")) {
                    // The regex "\\\\" matches one literal backslash; String.split drops trailing
                    // empty strings, so "name\" yields a single element and is ignored.
                    String nameArray[] = name.split("\\\\");
                    if (nameArray.length > 1) {
                        if (serverToCheck == null) {
                            serverToCheck = nameArray[1];
                        } else if (!(serverToCheck.equals(nameArray[1]))) {
                            isAccountServerShowing = true;

                            return;
                        }
                    }
                }

            }
            isAccountServerShowing = false;

        } else {
            isAccountServerShowing = false;
        }
    }

    public void showItemProgress(int progressPosition) {
        mProgressPosition = progressPosition;
        // Redrawing also reruns the server check, because notifyDataSetChanged is overridden.
        notifyDataSetChanged();
    }

    public void hideItemProgress() {
        if ( mProgressPosition != -1 ) {
            mProgressPosition =  -1;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        String name = getItem(position).name;

        View progress = view.findViewById(R.id.progress);
        // INVISIBLE rather than GONE keeps the indicator's space, so row layout does not shift
        // when progress moves.
        progress.setVisibility(mProgressPosition == position ? View.VISIBLE : View.INVISIBLE);

        if (name.contains("\\")) {
            String nameArray[] = name.split("\\\\");
            TextView accountNameTextView = (TextView) view.findViewById(R.id.name);
            // Only the text before the first backslash is shown as the account name.
            accountNameTextView.setText(nameArray[0]);

            TextView accountServerTextView = (TextView) view.findViewById(R.id.server_url);

            if (isAccountServerShowing && nameArray.length > 1) {
                accountServerTextView.setText(nameArray[1]);
                accountServerTextView.setVisibility(View.VISIBLE);
            } else {
                // GONE is set explicitly because a recycled row may still show a server from an
                // earlier bind.
                accountServerTextView.setVisibility(View.GONE);
            }

        } else {
            TextView accountNameTextView = (TextView) view.findViewById(R.id.name);
            accountNameTextView.setText(name);
            view.findViewById(R.id.server_url).setVisibility(View.GONE);
        }

        return view;
    }

}
