package com.prilafen.connect.Util;

import android.app.Activity;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * A non-cancellable dialog holding a spinning ProgressBar. DismissDialog does nothing when the
 * dialog was never started.
 */
public class LoadingDialog {

    private Activity activity;
    private AlertDialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds and shows a new dialog and keeps only the newest one in dialog, so pair
     * every start with one dismiss.
     */
    public void StartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(new ProgressBar(activity));
        builder.setCancelable(false);

        dialog = builder.create();
        dialog.show();
    }

    public void DismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
