/*
 * Routes editor actions from the text fields of a SetGamePoint to one of six handlers picked by
 * the id. It returns that handler's boolean, which tells the TextView whether the action was
 * consumed.
 */
package com.zalvetec.sgonline;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SetGamePointEditorListener implements TextView.OnEditorActionListener {
    public final int id;
    public final SetGamePoint activity;

    public SetGamePointEditorListener(SetGamePoint activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Ids 0 to 4 each have their own handler. 5 and any other value go to bulkEditorAction.
        switch (this.id) {
            case 0:
                return this.activity.numberEditorAction(textView, actionId, keyEvent);
            case 1:
                return this.activity.pointsEditorAction(textView, actionId, keyEvent);
            case 2:
                return this.activity.choiceMidEditorAction(textView, actionId, keyEvent);
            case 3:
                return this.activity.closeAnkEditorAction(textView, actionId, keyEvent);
            case 4:
                return this.activity.choiceRightEditorAction(textView, actionId, keyEvent);
            default:
                return this.activity.bulkEditorAction(textView, actionId, keyEvent);
        }
    }
}
