/*
 * Shows a message dialog whose setup travels in the fragment arguments. A factory fills the
 * bundle, and onCreateView reads it back to choose the title and message text, the OK label and
 * whether Cancel is shown. Button callbacks live in static fields, so each factory call replaces
 * the listeners seen by every instance. OK runs its listener and then dismisses. Cancel and a
 * system cancel both go through onCancel, which runs the cancel listener.
 */
package com.jalberix.wialon_client.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalberix.wialon_client.R;

/**
 * DialogFragment showing message with OK and Cancel buttons (optional)
 */
public class OkCancelDialogFragment extends DialogFragment {

    /**
     * Button pressed callback
     */
    public interface BtnListener {
        void onPressed();
    }

    private static final String ALERT_TYPE = "alert_type";
    private static final String ALERT_OK_TEXT = "alert_ok_text";
    /**
     * Public so callers can put the title and message, as text or as string resource ids, into the
     * bundle they hand to the five-argument newInstance.
     */
    public static final String ALERT_TEXT = "alert_text";
    public static final String ALERT_TITLE_TEXT = "alert_title_text";
    public static final String ALERT_TITLE_TEXT_RES = "alert_title_text_res";
    public static final String ALERT_TEXT_RES = "alert_text_res";
    public static final String ALERT_LINKIFY = "alert_linkify";

    /**
     * Static, so every instance shares them. Only the five-argument newInstance sets them; the
     * title/text overload clears them.
     */
    private static BtnListener okBtnListener;
    private static BtnListener cancelBtnListener;

    /**
     * Types of underlying information
     */
    public enum TYPE {
        OK_CANCEL,
        OK
    }

    /**
     * Creates instance of {@link OkCancelDialogFragment} with
     * specified:
     * bundle with deferent info
     * TYPE of fragment with Cancel button visibility or Cancel button absence
     * resources for OK button's text
     * onOkClick and onCancelClick listeners(optional)
     */
    public static OkCancelDialogFragment newInstance(Bundle bundle, TYPE type, int okTextRes,
                                                     BtnListener onOkClick, BtnListener onCancelClick) {
        OkCancelDialogFragment fragment = new OkCancelDialogFragment();
        // The caller's bundle is changed in place. The type is stored as its ordinal and compared
        // with TYPE.OK.ordinal() in onCreateView.
        bundle.putInt(ALERT_TYPE, type.ordinal());
        bundle.putInt(ALERT_OK_TEXT, okTextRes);
        fragment.setArguments(bundle);
        okBtnListener = onOkClick;
        cancelBtnListener = onCancelClick;

        return fragment;
    }


    public static OkCancelDialogFragment newInstance(TYPE type, String title, String text, boolean linkify) {
        Bundle args = new Bundle();
        args.putInt(ALERT_TYPE, type.ordinal());
        args.putInt(ALERT_OK_TEXT, R.string.ok);
        args.putString(ALERT_TEXT, text);
        args.putString(ALERT_TITLE_TEXT, title);
        args.putBoolean(ALERT_LINKIFY, linkify);
        OkCancelDialogFragment fragment = new OkCancelDialogFragment();
        fragment.setArguments(args);
        okBtnListener = null;
        cancelBtnListener = null;
        return fragment;
    }

    public OkCancelDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the dialog gets its content view, which DialogFragment sets after
        // onCreateView returns; the visible title comes from the layout instead.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside taps are ignored, but the back key can still cancel the dialog, and that reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_dialog, container, false);
        // Only TYPE.OK hides Cancel; any other stored ordinal shows it.
        if (getArguments().getInt(ALERT_TYPE) == TYPE.OK.ordinal()) {
            view.findViewById(R.id.cancel).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        }

        // A non-empty string wins over a resource id. A missing or empty string together with id 0
        // leaves the layout's own text. The title below follows the same rule.
        if (!getArguments().getString(ALERT_TEXT, "").isEmpty()) {
            ((TextView) view.findViewById(R.id.message)).setText(getArguments().getString(ALERT_TEXT));
        } else if (getArguments().getInt(ALERT_TEXT_RES, 0) != 0) {
            ((TextView)view.findViewById(R.id.message)).setText(getString(getArguments().getInt(ALERT_TEXT_RES)));
        }
        if (!getArguments().getString(ALERT_TITLE_TEXT, "").isEmpty()) {
            ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString(ALERT_TITLE_TEXT));
        } else if (getArguments().getInt(ALERT_TITLE_TEXT_RES, 0) != 0) {
            ((TextView)view.findViewById(R.id.title)).setText(getString(getArguments().getInt(ALERT_TITLE_TEXT_RES)));
        }

        TextView b = (TextView) view.findViewById(R.id.cancel);
        b.setText(getResources().getString(R.string.cancel).toUpperCase());

        Button ok = (Button) view.findViewById(R.id.ok);
        // ALERT_OK_TEXT must name a string resource: if it is absent, getInt returns 0, and 0 or
        // an unknown id makes getString throw.
        ok.setText(getString(getArguments().getInt(ALERT_OK_TEXT)).toUpperCase());
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okBtnListener != null) {
                    okBtnListener.onPressed();
                }
                // Allowing state loss lets the click dismiss the dialog even after the activity
                // has saved its state.
                OkCancelDialogFragment.this.dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onCancel directly makes the Cancel button fire the same listener as a
                // back-key cancel.
                OkCancelDialogFragment.this.onCancel(getDialog());
                OkCancelDialogFragment.this.dismissAllowingStateLoss();
            }
        });

        if (getArguments().getBoolean(ALERT_LINKIFY, false)) {
            TextView messageTextView = (TextView) view.findViewById(R.id.message);
            // Hides the press highlight that link spans would otherwise draw.
            messageTextView.setHighlightColor(Color.TRANSPARENT);
            messageTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dismisses when the finger lifts; returning false leaves the event to the
                    // TextView, so a tapped link is still handled.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        OkCancelDialogFragment.this.dismissAllowingStateLoss();
                    }
                    return false;
                }
            });

            Linkify.addLinks(messageTextView, Linkify.ALL);
        }

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelBtnListener != null) {
            // The listener is null after the title/text factory, so a cancel then does nothing
            // extra.
            cancelBtnListener.onPressed();
        }
        super.onCancel(dialog);
    }
}
