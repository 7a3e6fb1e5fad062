/*
 * Static helpers for Android screens: showing and replacing dialog fragments, toasts, layout
 * inflation, size and unit conversions, keyboard hiding and view lookups. Each dialog method opens
 * one fragment transaction, removes any fragment already registered under that dialog's tag and
 * shows the new one in the same transaction. The locator-link dialog is the most involved path: a
 * tap on a duration option builds a token request, sends it through the Wialon session, and on
 * success builds a link that is copied to the clipboard and offered to a share chooser. Apart from
 * the tag constants, no state is shared between methods.
 */
package com.jalberix.wialon_client.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.ProgressDialogFragment;
import com.jalberix.wialon_client.ui.views.utils.OkButtonClickListener;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIUtils {

    /**
     * Fragment-manager tags for the dialogs; showOkDialog reuses the OK/cancel tag, so an OK-only
     * dialog and an OK/cancel dialog replace each other.
     */
    private static final String DIALOG_TAG_PROGRESS = "dialog_tag_progress";
    private static final String DIALOG_TAG_OK_CANCEL = "dialog_tag_ok_cancel";
    private static final String DIALOG_TAG_ERROR = "dialog_tag_error";
    private static final String DIALOG_TAG_SHARE = "dialog_tag_share";

    /**
     * Arguments are drawable resource ids, with 0 meaning no drawable on that side; from API 17
     * start and end follow layout direction, while older versions place them on the left and
     * right.
     */
    public static void setTextViewDrawable(TextView textView,
                                           int start, int top, int end, int bottom) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
        }
    }

    /**
     * The dialog appears only when PushUtils reports same users; its OK action wraps the runnable
     * in OkButtonClickListener, and when isRunIfNoSameUsers is true the runnable also runs on
     * cancel or, with no dialog at all, runs at once.
     */
    public static void showSameRemoteAppsDialog(Activity activity, final Runnable runnable,
                                                boolean isRunIfNoSameUsers) {
        boolean hasSameUsers = PushUtils.hasSameUsers(activity);
        if (hasSameUsers) {
            // Stays null when isRunIfNoSameUsers is false, so cancel then runs nothing from here.
            OkCancelDialogFragment.BtnListener cancelBtnListener = null;
            if (isRunIfNoSameUsers) {
                cancelBtnListener = new OkCancelDialogFragment.BtnListener() {

                    @Override
                    public void onPressed() {
                        runnable.run();
                    }
                };
            }
            showOkCancelDialog(activity, R.string.remove_remote_apps_title,
                    R.string.remove_remote_apps_body, R.string.ok,
                    new OkButtonClickListener(activity, runnable), cancelBtnListener);
        } else {
            if (isRunIfNoSameUsers) {
                runnable.run();
            }
        }
    }

    /**
     * Does nothing below API 23 or when the app is already exempt; otherwise opens the system
     * prompt, and a missing handler activity is only logged.
     */
    public static void disableBatteryOptimizations(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            final String packageName = activity.getApplicationContext().getPackageName();
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The package: URI names this app as the one the settings screen should ask
                    // about.
                    intent.setData(Uri.parse("package:" + packageName));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps an index into the sounds_values array to a raw resource id found by name; an
     * out-of-range index returns 0, and getIdentifier also returns 0 when no raw resource has that
     * name, so 0 means no sound.
     */
    public static int getSoundRawResource(Context context, int soundTypeIndex) {
        final String[] soundTypeValues =
                context.getResources().getStringArray(R.array.sounds_values);
        if (soundTypeIndex < 0 || soundTypeIndex >= soundTypeValues.length) {
            return 0;
        }

        return context.getResources().getIdentifier(soundTypeValues[soundTypeIndex],
                "raw", context.getPackageName());
    }

    /**
     * Long toast whose default view is recolored to the primary color before showing.
     */
    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        View v = toast.getView();
        v.setBackgroundColor(
                context.getResources().getColor(R.color.primary_color));
        toast.show();
    }

    /**
     * Removing the old progress dialog and adding the new one share one transaction, which show
     * commits; an IllegalStateException from that commit is caught, so the dialog is simply not
     * shown.
     */
    @TargetApi(11)
    public static void showProgressDialog(Activity activity, String text) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
            if (prev != null) {
                ft.remove(prev);
            }
            DialogFragment newFragment = ProgressDialogFragment.newInstance(text);
            try {
                newFragment.show(ft, DIALOG_TAG_PROGRESS);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Commits only when a progress fragment is found; otherwise the transaction is dropped
     * uncommitted.
     */
    @TargetApi(11)
    public static void hideProgressDialog(Activity activity) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
        }
    }

    /**
     * A null root means the layout's root params are not resolved against any parent; the cast is
     * unchecked, so a wrong T fails with ClassCastException where the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T inflate(Context context, int layoutId) {
        return (T) LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * With attachToRoot true, inflate returns the parent rather than the inflated view, so T must
     * match the parent's type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T inflateToParent(Context context, int layoutId,
                                                     ViewGroup parent) {
        return (T) LayoutInflater.from(context).inflate(layoutId, parent, true);
    }

    /**
     * Tints a wrapped, mutated copy of the drawable.
     */
    public static Drawable tintColorMutate(Drawable drawable, int tintColor) {
        // We need our own instance of the drawable since its constant state is shared
        // between multiple instances and mutable so we can change the color.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable.mutate(), tintColor);
        // Callers must use this returned wrapper, which can differ from the drawable they passed
        // in.
        return drawable;
    }

    /**
     * The visible frame's top is the lower edge of the status bar; the result is its distance from
     * the content view's top, e.g. frame top 63 and content top 0 give 63. Both values are only
     * set after layout.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop =
                window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        return Math.abs(contentViewTop - statusBarHeight);
    }

    /**
     * Height in pixels for the current rotation, as reported by Display.getSize.
     */
    @TargetApi(13)
    public static int getScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Shows a dialog of duration options; the first accepted tap requests a locator token for the
     * unit, and the dialog closes itself only after a successful response.
     */
    @SuppressLint("InflateParams")
    public static void showLinkDurationDialog(final Context context, final long unitId) {
        View durationView = LayoutInflater.from(context).inflate(R.layout.dialog_link_duration, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(durationView)
                .create();

        // One-element array so the anonymous listener and handler can share a mutable flag, since
        // captured locals must be effectively final.
        final boolean[] isPressed = {false};

        final ResponseHandler responseHandler = new ResponseHandler() {
            // UI work is posted to the UI thread because dismissing, toasting and starting
            // activities must run there; context must be an Activity or the cast throws.
            @Override
            public void onSuccess(final String response) {
                super.onSuccess(response);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject tokenJsonObj = new JSONObject(response);
                            // Only a JSON object holding "h" counts as success; any other JSON or
                            // a parse error resets the flag so the user can pick again.
                            if (tokenJsonObj.has("h")) {
                                if(dialog != null) {
                                    dialog.dismiss();
                                }
                                String tokenId = tokenJsonObj.getString("h");
                                // The base URL comes from the active account's user data, with a
                                // fixed default when no account is active.
                                Account account = WialonAccountGeneral.getAppActiveAccount(context, context.getString(R.string.wialon_account_type));
                                String baseUrlExtra = "http://tracker.example";
                                if (account != null) {
                                    baseUrlExtra = AccountManager.get(context).getUserData(account, "key_base_url_extra");
                                }
                                String link = baseUrlExtra + "/locator/index.html?t=" + tokenId;
                                copyToClipboard(context, link);
                                showToast(context, context.getString(R.string.link_copied));
                                // After copying, the link is also offered as plain text through
                                // the system chooser, which has an empty title.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, link);
                                context.startActivity(Intent.createChooser(intent, ""));
                            } else {
                                // Clearing the flag re-enables the duration options while the
                                // dialog stays open.
                                isPressed[0] = false;
                                showToast(context, context.getString(R.string.error_create_link));
                            }
                        } catch (JSONException e) {
                            isPressed[0] = false;
                            showToast(context, context.getString(R.string.error_create_link));
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
                super.onFailure(statusCode, e);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any request failure re-enables the options and reports the same error as
                        // a bad response.
                        isPressed[0] = false;
                        showToast(context, context.getString(R.string.error_create_link));
                    }
                });
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets one tap through. The flag is shared by all duration options and stays set
                // until a request fails, so repeated taps send only one token request.
                if(isPressed[0]) return;
                isPressed[0] = true;

                try {
                    // Each option's tag holds its duration in seconds as a string; a tag of "3600"
                    // would request a 3600-second token.
                    int durationSeconds = Integer.parseInt((String) v.getTag());
                    // The "p" value is sent as a serialized JSON string, not a nested object, and
                    // "items" holds the single unit id.
                    JSONObject params = new JSONObject()
                            .put("callMode", "create")
                            .put("app", "locator")
                            .put("at", 0)
                            .put("dur", durationSeconds)
                            .put("fl", 256)
                            .put("p", new JSONObject().put("note", "").put("zones", 0).put("tracks", 0).toString())
                            .put("items", new JSONArray().put(unitId));

                    // The request is asynchronous; its result arrives in responseHandler.
                    Session.getInstance().createLocatorToken(params.toString(), responseHandler);
                } catch (JSONException e) {
                    // A failure while building the request goes through the handler's failure
                    // path, so the flag resets and the error toast appears.
                    responseHandler.onFailure(-1, e);
                }
            }
        };

        // Only the hour options get their text here; day and week keep their layout text but share
        // the same listener and flag.
        String h = context.getString(R.string.h);
        TextView hour1 = (TextView) durationView.findViewById(R.id.hour1);
        hour1.setOnClickListener(clickListener);
        hour1.setText("1 " + h);
        TextView hour3 = (TextView) durationView.findViewById(R.id.hour3);
        hour3.setOnClickListener(clickListener);
        hour3.setText("3 " + h);
        TextView hour6 = (TextView) durationView.findViewById(R.id.hour6);
        hour6.setOnClickListener(clickListener);
        hour6.setText("6 " + h);
        durationView.findViewById(R.id.day).setOnClickListener(clickListener);
        durationView.findViewById(R.id.week).setOnClickListener(clickListener);
        dialog.show();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "link" is the clip's label; the clip replaces the current primary clip.
        ClipData clip = ClipData.newPlainText("link", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Same as the full resource-id variant with no cancel listener.
     */
    public static void showOkCancelDialog(Activity activity, int titleId, int textId,
                                          int okId, OkCancelDialogFragment.BtnListener okBtnListener) {
        showOkCancelDialog(activity, titleId, textId, okId, okBtnListener, null);
    }

    /**
     * Passes the title and message as strings under the alert_title_text and alert_text keys; the
     * resource variant below uses the _res keys.
     */
    @TargetApi(11)
    public static void showOkCancelDialog(Activity activity, String titleTxt, String msg, int okId,
                                          OkCancelDialogFragment.BtnListener okClickListener, OkCancelDialogFragment.BtnListener cancelClickListener) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_OK_CANCEL);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle args = new Bundle();
            args.putString("alert_title_text", titleTxt);
            args.putString("alert_text", msg);
            DialogFragment newFragment = OkCancelDialogFragment.newInstance(args,
                    OkCancelDialogFragment.TYPE.OK_CANCEL, okId, okClickListener, cancelClickListener);
            try {
                newFragment.show(ft, DIALOG_TAG_OK_CANCEL);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as the string variant, but passes resource ids for the fragment to resolve.
     */
    @TargetApi(11)
    public static void showOkCancelDialog(Activity activity, int titleId, int textId, int okId,
                                          OkCancelDialogFragment.BtnListener okClickListener, OkCancelDialogFragment.BtnListener cancelClickListener) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_OK_CANCEL);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle args = new Bundle();
            args.putInt("alert_title_text_res", titleId);
            args.putInt("alert_text_res", textId);
            DialogFragment newFragment = OkCancelDialogFragment.newInstance(args,
                    OkCancelDialogFragment.TYPE.OK_CANCEL, okId, okClickListener, cancelClickListener);
            try {
                newFragment.show(ft, DIALOG_TAG_OK_CANCEL);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * OK-only dialog built from plain strings; it shares the OK/cancel tag and so replaces
     * whatever dialog is under it.
     */
    @TargetApi(11)
    public static void showOkDialog(Activity activity, String title, String text,
                                    boolean showAsMessage) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_OK_CANCEL);
            if (prev != null) {
                ft.remove(prev);
            }
            DialogFragment newFragment = OkCancelDialogFragment.newInstance(
                    OkCancelDialogFragment.TYPE.OK, title, text, showAsMessage);
            try {
                newFragment.show(ft, DIALOG_TAG_OK_CANCEL);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses login_error_title as the default title.
     */
    @TargetApi(11)
    public static void showErrorDialog(Activity activity, int textId) {
        showErrorDialog(activity, textId, R.string.login_error_title);
    }

    /**
     * Uses its own tag, so an error dialog does not replace an OK/cancel dialog; both button
     * listeners are null and the button text is R.string.ok.
     */
    @TargetApi(11)
    public static void showErrorDialog(Activity activity, int textId, int titleId) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_ERROR);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle args = new Bundle();
            args.putInt("alert_text_res", textId);
            args.putInt("alert_title_text_res", titleId);
            DialogFragment newFragment = OkCancelDialogFragment.newInstance(args,
                    OkCancelDialogFragment.TYPE.OK, R.string.ok, null, null);
            try {
                newFragment.show(ft, DIALOG_TAG_ERROR);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows the same toast as showMessage; a null activity is ignored.
     */
    public static void showError(Activity activity, String text) {
        if (activity != null) {
            showToast(activity, text);
        }
    }

    public static void showMessage(Activity activity, String text) {
        if (activity != null) {
            showToast(activity, text);
        }
    }

    /**
     * Masks the size bits of screenLayout; large and xlarge pass because the size constants
     * increase with screen size.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Uses the system display metrics, not an app context's; at density 2.0, 16dp gives 32px.
     */
    public static float dpToPx(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * metrics.density;
    }

    /**
     * Converts in dip units, so the result ignores font scale, and the cast truncates: 15 at
     * density 1.5 gives 22.5, returned as 22.
     */
    public static int textSize(int size) {
        Resources r = Resources.getSystem();

        return (int)
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        size,
                        r.getDisplayMetrics()
                );
    }

    /**
     * Needs a focused view for its window token; with no focus it does nothing, and any exception
     * while hiding is logged.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Depth-first walk that adds children before the node itself, so a root and its child that
     * share the id come back as [child, root]; it finds every match, not just the first, and
     * returns an empty list when nothing matches.
     */
    public static List<View> getViewsById(View v, int id) {
        List<View> result = new LinkedList<>();
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, c = vg.getChildCount(); i < c; i++) {
                result.addAll(getViewsById(vg.getChildAt(i), id));
            }
        }
        if (v.getId() == id) {
            result.add(v);
        }
        return result;
    }

    /**
     * Hidden views use GONE, so they take no layout space; an empty varargs does nothing.
     */
    public static void setVisibility(boolean visible, View... views) {
        for (View view : views) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adapter recycling: reuses convertView as is when present and inflates only when it is null,
     * with the same unchecked cast as inflate.
     */
    public static <T extends View> T inflateUsingConvertView(Context context, View convertView, int layoutId) {
        if (convertView == null) {
            return inflate(context, layoutId);
        } else {
            return (T) convertView;
        }
    }

    /**
     * Ellipsizes the text to the view's current width and reports whether it changed, which only
     * makes sense after layout has set the width.
     */
    public static boolean hasLargeText(TextView textView) {
        if (textView == null) {
            return false;
        }
        String trimmedText = TextUtils.ellipsize(textView.getText(),
                textView.getPaint(), textView.getWidth(), TextUtils.TruncateAt.END).toString();
        return !trimmedText.equals(textView.getText().toString());
    }

    /**
     * Screen width in pixels from the system display metrics, which follow the current
     * orientation.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

}
