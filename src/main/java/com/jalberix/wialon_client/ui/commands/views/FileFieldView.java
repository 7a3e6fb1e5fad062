/*
 * Form field that picks a local file and uploads it before the form can use it. Tapping the browse
 * text opens an external picker activity, and the chosen path comes back through onActivityResult
 * into the text view, which is also the value the required validator checks. prepareValue then
 * uploads the file to the unit's "cmd_files" area and reports the remote path, or the error code,
 * to the stored listener on the UI thread.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.commands.validation.RequiredValidator;
import com.jalberix.wialon_client.ui.views.utils.OnActivityResultListener;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.File;

import ru.bartwell.exfilepicker.ExFilePickerActivity;
import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

public class FileFieldView extends FieldView implements OnActivityResultListener {

    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int FILE_PICKER_RESULT = 101;
    private final Unit unit;
    private TextView fileTextView;
    /**
     * Kept from the last prepareValue call so the upload callbacks know whom to notify.
     */
    private OnValuePreparedListener valuePreparedListener;

    public FileFieldView(Context context, Unit unit) {
        super(context);
        this.unit = unit;
        init(context);
    }

    private void init(Context context) {
        //create the button which should display the file dialog
        fileTextView = new TextView(context);
        fileTextView.setHint(R.string.commands_browse);
        fileTextView.setTextColor(getResources().getColor(R.color.primary_color));
        fileTextView.setPadding(0, 8, 0, 8);
        fileTextView.setOnClickListener(new FileTextViewClickListener());
        addView(fileTextView, 0, createDefaultLParams());

        //a file should be selected, hence the field is required
        String errorMessage = getResources().getString(R.string.commands_error_empty_field);
        addValidator(new RequiredValidator(errorMessage));
    }

    @Override
    public String getValue() {
        return fileTextView.getText().toString();
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        final String path = fileTextView.getText().toString();
        // Stored before any check so the upload callbacks can reach it; an empty path or a file
        // absent on disk fails at once without uploading.
        this.valuePreparedListener = valuePreparedListener;
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            if (file.exists()) {
                uploadFile(file);
                return;
            }
        }
        valuePreparedListener.onFailure("The file does not exists", this);
    }

    private void uploadFile(File file) {
        // The listener receives the remote name, not the local path: picking "/sdcard/a.bin"
        // reports "cmd_files/a.bin" on success.
        unit.filePut(1, "cmd_files", file,
                0, 10000, new UploadFileListener(String.format("%s/%s", "cmd_files", file.getName())));
    }

    @Override
    public View getInputView() {
        return fileTextView;
    }

    private void notifyInUiThread(final String response, final boolean successful) {
        // Listener calls are posted to the UI thread of the hosting activity, to which the view's
        // context is cast.
        final Activity context = (Activity) getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (successful) {
                    valuePreparedListener.onValuePrepared(response, FileFieldView.this);
                } else {
                    valuePreparedListener.onFailure(response, FileFieldView.this);
                }
            }
        });
    }

    @Override
    protected void onValidationError(String errorMessage) {
        showErrorTextView(true, errorMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code with non-null data is handled, and of the selected items
        // only the first name is used.
        if (requestCode == FILE_PICKER_RESULT && data != null) {
            ExFilePickerParcelObject object = data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
            if (object.count > 0) {
                // The picker's path and the first name are joined with no separator added between
                // them.
                final String path = object.path + object.names.get(0);
                fileTextView.setText(path);
            }
        }
    }

    private class FileTextViewClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Clears an earlier "required" error as soon as the user goes to pick a file.
            hideErrorTextView();
            // The picker's result goes to the hosting activity, which must pass it on to
            // onActivityResult for the path to appear here.
            Intent intent = new Intent(getContext(), ExFilePickerActivity.class);
            intent.putExtra("OnlyOneItem", true);
            intent.putExtra("DisableNewFolderButton", true);
            intent.putExtra("ViewType", 1);
            intent.putExtra("EnableCancelButton", true);
            ((Activity) getContext()).startActivityForResult(intent, FILE_PICKER_RESULT);
        }
    }

    private class UploadFileListener extends ResponseHandler {

        private final String path;

        UploadFileListener(String path) {
            this.path = path;
        }

        @Override
        public void onSuccess(String result) {
            // Reports the remote path built at upload time, not the server's response body.
            super.onSuccess(result);
            notifyInUiThread(path, true);
        }

        @Override
        public void onFailure(int errorCode, Throwable throwable) {
            super.onFailure(errorCode, throwable);
            // On failure the listener gets only the numeric error code as text.
            notifyInUiThread(String.valueOf(errorCode), false);
        }
    }
}
