/*
 * An indeterminate progress dialog whose message is the title set before it is shown.
 */
package me.garsavio.G7Annotation.Dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog with the title as its message.
 */
public class ProgressDialogFragment extends DialogFragment {
    private String mTitle;

    /**
     * Returns this, so it can be chained straight into show().
     */
    public ProgressDialogFragment setTitle(String title) {
        mTitle = title;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate means a spinner with no percentage.
        dialog.setIndeterminate(true);
        dialog.setMessage(mTitle);
        return dialog;
    }
}
