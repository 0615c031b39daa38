package com.zalvetec.sgonline;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Receipt and share cards: label/value rows, and the card rendered to a PNG for the share sheet.
 * The image goes through the FileProvider at "&lt;package&gt;.fileprovider" (cache directory).
 */
public final class ShareCard {

    private ShareCard() {
    }

    /** Adds a label/value row; an empty value adds none. A copyable row copies its value on tap. */
    public static void addRow(Context ctx, LinearLayout rows, String label, String value, boolean copyable) {
        if (value == null || value.trim().isEmpty()) return;
        LinearLayout row = new LinearLayout(ctx);
        int pad = Math.round(6 * ctx.getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);
        TextView labelView = new TextView(ctx);
        labelView.setText(label);
        labelView.setTextColor(ctx.getColor(R.color.ds_on_surface_variant));
        TextView valueView = new TextView(ctx);
        valueView.setText(value);
        valueView.setTextColor(ctx.getColor(R.color.ds_on_surface));
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setGravity(Gravity.END);
        row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(valueView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        if (copyable) row.setOnClickListener(new ClickRouter(13, ctx, value));
        rows.addView(row);
    }

    /** Tap on a copyable row: the value goes to the clipboard. */
    static void onCopyClick(Context ctx, String value, View v) {
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(value, value));
        Toast.makeText(ctx, R.string.rc_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the share sheet with the text and the card as "fileName". A card never laid out is
     * measured at screen width first. If the image can't be made, the text goes alone.
     */
    public static void share(Context ctx, View card, String fileName, String text, String title) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        try {
            if (card.getWidth() == 0) {
                card.measure(View.MeasureSpec.makeMeasureSpec(ctx.getResources().getDisplayMetrics().widthPixels,
                        View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                card.layout(0, 0, card.getMeasuredWidth(), card.getMeasuredHeight());
            }
            Bitmap bmp = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
            card.draw(new Canvas(bmp));
            File f = new File(ctx.getCacheDir(), fileName);
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
            send.setType("image/png").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_STREAM, uri);
        } catch (Exception e) {
            // no image: the text is shared alone
        }
        ctx.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
