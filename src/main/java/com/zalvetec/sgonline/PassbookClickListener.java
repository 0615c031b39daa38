/*
 * One click handler shared by the passbook controls, with the action code fixed at construction: 0
 * closes the screen, 1 to 3 choose 7, 30 or 90 days, and any other code opens pickRange.
 */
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
        switch (this.action) {
            case 0:
                this.passbook.finish();
                return;
            case 1:
                // days is set before chips() and load(false) so both see the new range.
                this.passbook.days = 7; this.passbook.chips(); this.passbook.load(false);
                return;
            case 2:
                this.passbook.days = 30; this.passbook.chips(); this.passbook.load(false);
                return;
            case 3:
                this.passbook.days = 90; this.passbook.chips(); this.passbook.load(false);
                return;
            default:
                this.passbook.pickRange();
                return;
        }
    }
}
