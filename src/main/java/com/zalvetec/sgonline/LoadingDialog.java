package com.zalvetec.sgonline;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

/** The app's progress dialog (layout dialog_loading): a spinner with one line of text, the message. */
public class LoadingDialog extends ProgressDialog {

    private CharSequence text;
    private TextView label;

    public LoadingDialog(Context context) {
        super(context);
        text = context.getString(R.string.loading_wait);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The own layout replaces ProgressDialog's.
        setContentView(R.layout.dialog_loading);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        label = findViewById(R.id.loading_text);
        label.setText(text);
    }

    @Override
    public void setMessage(CharSequence message) {
        text = message;
        if (label != null) label.setText(message);
    }
}
