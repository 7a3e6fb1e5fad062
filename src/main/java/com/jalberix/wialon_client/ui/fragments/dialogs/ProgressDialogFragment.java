/*
 * Shows a modal progress spinner with a message. newInstance keeps the message in the fragment
 * arguments so it is still there when onCreateDialog builds the ProgressDialog, including after
 * the fragment is recreated.
 */
package com.jalberix.wialon_client.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * {@link DialogFragment} that shows progress dialog with message
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String PROGRESS_DIALOG_KEY = "progress_dialog_key";

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(PROGRESS_DIALOG_KEY, message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getArguments().getString(PROGRESS_DIALOG_KEY));
        // Only outside taps are blocked; the back key can still cancel it.
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }
}
