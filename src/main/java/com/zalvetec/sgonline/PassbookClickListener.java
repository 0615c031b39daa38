package com.zalvetec.sgonline;

import android.view.View;

public final class PassbookClickListener implements View.OnClickListener {
    public final int action;
    public final PassbookActivity passbook;
    public PassbookClickListener(PassbookActivity passbook, int action) {
        this.action = action;
        this.passbook = passbook;
    }
    @Override
    public final void onClick(View v) {
        // Action codes are 0 back, 1 seven days, 2 thirty days and 3 ninety days. Any other value
        // opens the custom range picker.
        switch (this.action) {
            case 0:
                PassbookActivity.onBackClicked(this.passbook, v);
                return;
            case 1:
                PassbookActivity.onSevenDaysClicked(this.passbook, v);
                return;
            case 2:
                PassbookActivity.onThirtyDaysClicked(this.passbook, v);
                return;
            case 3:
                PassbookActivity.onNinetyDaysClicked(this.passbook, v);
                return;
            default:
                PassbookActivity.onCustomRangeClicked(this.passbook, v);
                return;
        }
    }
}
