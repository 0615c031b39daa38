/*
 * Routes many different click actions through one View.OnClickListener class: each instance stores
 * a kind number and two objects, and onClick casts them to whatever types the chosen branch
 * expects. Kinds 0 to 13 each map to a fixed handler, and any other kind falls through to the
 * support chat menu tap. Callers must pair each kind with matching target and argument types,
 * because a mismatch only surfaces as a ClassCastException when the view is clicked.
 */
package com.zalvetec.sgonline;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalvetec.sgonline.api.response.ChatMenuItem;

/**
 * Shared click listener that forwards a click to one of several handlers, chosen by {@code kind},
 * passing along the two objects it was created with.
 */
public final class ClickRouter implements View.OnClickListener {

    /**
     * Selects the branch in onClick; any value outside 0 to 13 goes to the default branch.
     */
    public final int kind;
    /**
     * Usually the object whose method handles the click, cast per branch.
     */
    public final Object target;
    /**
     * Extra data for the handler, such as a dialog, key string, view holder or menu item, cast per
     * branch.
     */
    public final Object argument;

    public ClickRouter(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                LoginCallback.proceedToAdminCheck((LoginCallback) target, (androidx.appcompat.app.AlertDialog) argument, v);
                return;
            case 1:
                Mpin.Sheet.onKeyClick((Mpin.Sheet) target, (String) argument, v);
                return;
            case 2:
                Mpin.Sheet.onCancelClick((Mpin.Sheet) target, (Mpin.Cancelled) argument, v);
                return;
            case 3:
                Mpin.Sheet.onActionClick((Mpin.Sheet) target, (Runnable) argument, v);
                return;
            case 4:
                ((PlayGamesActivity.BidAdapter) target).invokeDeleteBid(
                        (PlayGamesActivity.BidAdapter.VH) argument, v);
                return;
            case 5:
                ((SelectJackpotGameActivity.BetTypeAdapter) target).onItemClick(
                        (SelectJackpotGameActivity.BetTypeAdapter.VH) argument, v);
                return;
            case 6:
                ((SelectKgGameActivity.BetTypeAdapter) target).handleItemClick(
                        (SelectKgGameActivity.BetTypeAdapter.VH) argument, v);
                return;
            case 7:
                ((SelectKsGameActivity.BetTypeAdapter) target).handleItemClick(
                        (SelectKsGameActivity.BetTypeAdapter.VH) argument, v);
                return;
            // Dismisses the dialog first, then switches the drawer to the R.id.nav_enotice screen.
            case 8:
                ((androidx.appcompat.app.AlertDialog) argument).dismiss();
                ((DrawerActivity) target).displaySelectedScreen(R.id.nav_enotice);
                return;
            case 9:
                FestivalPopup.stopAndDismiss((ConfettiView) target, (Dialog) argument, v);
                return;
            case 10:
                PassbookActivity.toggleMaxLines((TextView) target, (TextView) argument);
                return;
            // The filter kind is set before chips() and load(false) so both see the new value.
            case 11:
                ((PassbookActivity) target).kind = (String) argument;
                ((PassbookActivity) target).chips();
                ((PassbookActivity) target).load(false);
                return;
            // After a haptic tick, fills the points field with the preset value and puts the
            // cursor at its end.
            case 12:
                Haptics.tick(v);
                ((SetGamePoint) target).editTextPoints.setText((String) argument);
                ((SetGamePoint) target).editTextPoints.setSelection(((String) argument).length());
                return;
            case 13:
                ShareCard.onCopyClick((Context) target, (String) argument, v);
                return;
            // Any unlisted kind, including negative ones, lands here and casts target to
            // SupportChatActivity.
            default:
                SupportChatActivity.menuItemTap((SupportChatActivity) target, (ChatMenuItem) argument, v);
                return;
        }
    }
}
