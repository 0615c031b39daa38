package com.zalvetec.sgonline;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import c5.d_2;

import com.zalvetec.sgonline.api.response.AddMoney;

class Login$4 implements c5.g<AddMoney> {
    final Login login;
    final TextView errorView;
    final AlertDialog dialog;

    public Login$4(Login login, TextView errorView, AlertDialog dialog) {
        this.login = login;
        this.errorView = errorView;
        this.dialog = dialog;
    }


    @Override
    public void onResponse(d_2<AddMoney> call, c5.N_2<AddMoney> response) {
        login.progress.dismiss();
        AddMoney resp = response.b;
        if (resp != null && resp.getStatus() != null && resp.getStatus().equals("true")) {
            dialog.dismiss();
            /* Code accepted: now choose + confirm the new MPIN. */
            Mpin.setDialog(login, () -> ResultDialog.success(login)
                    .title(login.getString(R.string.mpin_changed_title))
                    .message(login.getString(R.string.mpin_changed_body))
                    .button(login.getString(android.R.string.ok), () -> {
                        /* MPIN changed: offer the MPIN prompt again. */
                        Login.resetMpinShown(login);
                        Login.showMpinPrompt(login);
                    }).show(), null);
        } else {
            errorView.setText(resp != null && resp.getMessage() != null ? resp.getMessage()
                    : login.getString(R.string.mpin_forgot_bad_otp));
        }
    }

    @Override
    public void onFailure(d_2<AddMoney> call, Throwable t) {
        String msg = ApiError.message(login, t);
        login.progress.dismiss();
        errorView.setText(msg.isEmpty() ? login.getString(R.string.mpin_forgot_send_failed) : msg);
    }
}
