/*
 * Builds a plain alert with a fixed title and message and one positive button. The button has a
 * null listener, so pressing it only dismisses the dialog.
 */
package com.garsavio.cardioface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shown when a run ends with no rate.
 */
public class AlertDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new dialog is built on every onCreateDialog, so it comes back unchanged after the
        // fragment is recreated.
        return new AlertDialog.Builder(getActivity())
                .setTitle("测量失败")
                .setMessage("没有测到心率，请保持稳定后再试一次")
                .setPositiveButton("确定", null)
                .create();
    }
}
