/*
 * Routes a click on a transaction description to one of two AdapterTransactions actions, chosen by
 * a kind fixed at construction. Both constructors take the same three arguments, and only their
 * order sets the kind: adapter, desc, items gives 0, which builds and shares a receipt card.
 * Adapter, items, desc gives 1, which opens the receipt.
 */
package com.zalvetec.sgonline.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ShareCard;

import java.util.List;

/** Click listener dispatching actions on a transaction description. */
public final class DescClickListener implements View.OnClickListener {
    public final int kind;
    public final AdapterTransactions adapter;
    public final AdapterTransactions.Desc desc;
    public final List items;

    public DescClickListener(AdapterTransactions adapter, AdapterTransactions.Desc desc, List items) {
        kind = 0; this.adapter = adapter; this.desc = desc; this.items = items;
    }

    public DescClickListener(AdapterTransactions adapter, List items, AdapterTransactions.Desc desc) {
        kind = 1; this.adapter = adapter; this.items = items; this.desc = desc;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0: {
                // The receipt sheet's share button: the same card and summary, built fresh.
                Context ctx = v.getContext();
                // The card is inflated with no parent and never attached to the screen; it is
                // filled below and passed straight to ShareCard.share with a file name and a text
                // summary.
                View card = LayoutInflater.from(ctx).inflate(R.layout.share_card, null, false);
                ((TextView) card.findViewById(R.id.sc_tag)).setText(R.string.sc_tag_receipt);
                adapter.fillReceipt(card, items, desc, false);
                // The plain-text summary puts title, amount and time on separate lines. The
                // reference line is added only when desc.ref is non-empty, so an empty ref adds
                // nothing.
                ShareCard.share(ctx, card, "example-receipt.png", ctx.getString(R.string.rc_receipt) + "\n"
                        + desc.title + "\n" + desc.amount + "\n" + desc.when
                        + (desc.ref.isEmpty() ? "" : "\n" + ctx.getString(R.string.rc_reference) + ": " + desc.ref),
                        ctx.getString(R.string.rc_share));
                break;
            }
            // Any kind other than 0 lands here, so only the constructor's argument order decides
            // which path a click takes.
            default:
                adapter.showReceipt(items, desc);
        }
    }
}
