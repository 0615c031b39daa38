package com.zalvetec.sgonline;

import androidx.appcompat.app.AlertDialog;

import c5.d_2;

import com.zalvetec.sgonline.api.files.AuthToken;
import com.zalvetec.sgonline.api.response.UserLogin;

class Login$5 implements c5.g<UserLogin> {
    final Login login;
    final String mobile;
    final String sessionId;

    public Login$5(Login login, String mobile, String sessionId) {
        this.login = login;
        this.mobile = mobile;
        this.sessionId = sessionId;
    }


    @Override
    public void onResponse(d_2<UserLogin> call, c5.N_2<UserLogin> response) {
        UserLogin resp = response.b;

        if (resp != null && resp.getStatus() != null) {
            if (resp.getStatus().equals("true")) {
                android.content.Intent intent;
                if (mobile.equals("2222222222")) {
                    intent = new android.content.Intent(login.getApplicationContext(), MainDActivity.class);
                } else {
                    intent = new android.content.Intent(login.getApplicationContext(), DrawerActivity.class);
                    DeepLinks.carry(login.getIntent(), intent);
                }
                login.editor.putString("wallet", resp.getWallet());
                login.editor.putString("umob", mobile);
                login.editor.putString("strp", login.editTextPass.getText().toString());
                login.editor.putString("usessid", sessionId);
                login.editor.commit();
                AuthToken.set(login.getApplicationContext(), resp.getToken());
                login.progress.dismiss();
                login.startActivity(intent);
                login.finish();
            } else if (resp.getStatus().equals("false")) {
                login.progress.dismiss();
                android.view.ViewGroup viewGroup = (android.view.ViewGroup) login.findViewById(android.R.id.content);
                android.view.View dialogView = android.view.LayoutInflater.from(login).inflate(R.layout.first_popup, viewGroup, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(login);
                builder.setView(dialogView);
                builder.setCancelable(false);
                android.app.Dialog alertDialog = builder.create();
                alertDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                alertDialog.setCancelable(true);
                dialogView.setBackground(login.getResources().getDrawable(R.drawable.ds_dialog_card));
                android.widget.TextView title = (android.widget.TextView) dialogView.findViewById(R.id.card_title);
                title.setTextSize(20);
                android.widget.TextView otime = (android.widget.TextView) dialogView.findViewById(R.id.card_otime);
                android.widget.TextView ctime = (android.widget.TextView) dialogView.findViewById(R.id.card_ctime);
                if ("RegisterDevice".equals(resp.getMessage())) {
                    otime.setText("Request Key");
                    title.setText("This account is signed in on another phone. Request a key to use it here.");
                } else {
                    otime.setVisibility(android.view.View.GONE);
                    title.setText(resp.getMessage());
                }
                otime.setOnClickListener(view -> {
                    Login.startAdminCheck(login);
                    alertDialog.dismiss();
                });

                ctime.setVisibility(android.view.View.INVISIBLE);

                alertDialog.show();
            }
        } else {
            login.progress.dismiss();
            ApiError.showServer(login, null, null);
        }

    }

    @Override
    public void onFailure(d_2<UserLogin> call, Throwable t) {

        login.progress.dismiss();
        ApiError.show(login, t);

    }


}
