package com.zalvetec.sgonline;

import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Renders the review sheet's bid list as a height-capped RecyclerView with alternating row
 * backgrounds.
 *
 * <p>{@link #attach} sizes the RecyclerView itself: it grows with the list up to
 * {@link #MAX_ROWS} rows' worth of height, then stops growing and scrolls.
 */
public class BidReviewAdapter extends RecyclerView.Adapter<BidReviewAdapter.VH> {

    private static final int ROW_DP = 40;
    private static final int MAX_ROWS = 6;
    private static final int STRIPE = 0x1A2456A2;       // alternate row tint

    private final List<String[]> bids;                  // [num, pts]

    public BidReviewAdapter(List<String[]> bids) { this.bids = bids; }

    /** Caps the RecyclerView's height to exactly what MAX_ROWS rows need (or fewer rows'
     *  worth if the list is shorter) and wires up an adapter + layout manager. */
    public static void attach(RecyclerView rv, List<String[]> bids) {
        float density = rv.getContext().getResources().getDisplayMetrics().density;
        int rowPx = Math.round(ROW_DP * density);
        ViewGroup.LayoutParams lp = rv.getLayoutParams();
        // Example: at density 2.0 rowPx is 80. Ten bids cap at 6 rows, giving 480 px. An empty
        // list still gets one row's height, 80 px.
        lp.height = rowPx * Math.max(1, Math.min(bids.size(), MAX_ROWS));
        rv.setLayoutParams(lp);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setAdapter(new BidReviewAdapter(bids));
    }

    /** Up to 360dp wide, keeping a 28dp margin on narrower screens. */
    public static void sizeDialog(Dialog d) {
        Window w = d.getWindow();
        if (w == null) return;
        float density = d.getContext().getResources().getDisplayMetrics().density;
        int screen = d.getContext().getResources().getDisplayMetrics().widthPixels;
        int want = Math.round(360 * density);
        // Example: at density 3.0 and 1080 px wide, want is 1080 and the margin cap is 1080 - 84 =
        // 996, so the width is 996.
        w.setLayout(Math.min(want, screen - Math.round(28 * density)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bid_review, parent, false);
        // Rows always span the full width of the list.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_DP);
        }
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(lp);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        String[] row = bids.get(position);
        // Rows with fewer than two entries show blank text instead of throwing.
        h.num.setText(row.length > 0 ? row[0] : "");
        h.pts.setText(row.length > 1 ? row[1] : "");
        // Even rows are cleared explicitly, because a recycled view keeps the background of its
        // previous row.
        h.itemView.setBackgroundColor(position % 2 == 1 ? STRIPE : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() { return bids.size(); }

    public static class VH extends RecyclerView.ViewHolder {
        final TextView num, pts;
        public VH(View v) {
            super(v);
            num = v.findViewById(R.id.bid_num);
            pts = v.findViewById(R.id.bid_pts);
        }
    }
}
