/*
 * Lets one listener class serve both buttons of a ResultDialog. Id 0 calls onOkClick and any other
 * id calls onCloseClick; both receive the dialog, the stored Runnable and the clicked view.
 */
package com.zalvetec.sgonline;

import android.view.View;

public final class ResultDialogClickListener implements View.OnClickListener {
    public final int id;
    public final ResultDialog dialog;
    /**
     * Passed unchanged to either handler; whether it may be null is up to those handlers.
     */
    public final Runnable callback;

    public ResultDialogClickListener(ResultDialog dialog, Runnable callback, int id) {
        this.id = id;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                ResultDialog.onOkClick(this.dialog, this.callback, view);
                return;
            default:
                ResultDialog.onCloseClick(this.dialog, this.callback, view);
                return;
        }
    }
}
