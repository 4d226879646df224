/*
 * Wraps one ProgressDialog for the life of the owning screen.
 */
package lv.inbox.mailapp.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal spinner over the whole screen while a page or a request loads. show and hide may be
 * called any number of times, in any order.
 */
public class FullScreenLoadingProgress {
    private final ProgressDialog progressDialog;

    public FullScreenLoadingProgress(Context context) {
        progressDialog = new ProgressDialog(context);
        // Not cancelable, so back and outside taps cannot dismiss the dialog; only hide does.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    /**
     * Exposes the dialog so callers can set a message or other options directly.
     */
    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void show() {
        // The guards make repeated show or hide calls no-ops instead of stacking or re-dismissing
        // the dialog.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hide() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
