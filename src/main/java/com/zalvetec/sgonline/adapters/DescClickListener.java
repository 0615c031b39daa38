package com.zalvetec.sgonline.adapters;

import android.view.View;

import java.util.List;

/** Click listener dispatching actions on a transaction description. */
public final class DescClickListener implements View.OnClickListener {
    public final int kind;
    public final AdapterTransactions adapter;
    public final AdapterTransactions.Desc desc;
    public final List items;

    /**
     * The argument order picks the kind: adapter, desc, items gives kind 0 (share).
     */
    public DescClickListener(AdapterTransactions adapter, AdapterTransactions.Desc desc, List items) {
        kind = 0; this.adapter = adapter; this.desc = desc; this.items = items;
    }

    /**
     * Adapter, items, desc gives kind 1 (open).
     */
    public DescClickListener(AdapterTransactions adapter, List items, AdapterTransactions.Desc desc) {
        kind = 1; this.adapter = adapter; this.items = items; this.desc = desc;
    }

    @Override public void onClick(View v) {
        // Kind 0 shares the receipt; any other kind opens it.
        switch (kind) {
            case 0:
                AdapterTransactions.shareReceipt(v, desc, adapter, items);
                break;
            default:
                AdapterTransactions.openReceipt(v, desc, adapter, items);
        }
    }
}
