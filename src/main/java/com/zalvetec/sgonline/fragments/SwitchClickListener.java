/*
 * Forwards a view click to one of two static handlers chosen by kind: 0 calls
 * AddMoneyFragment.onAppClick with a fragment and two strings, and any other value calls
 * VoiceNoteDialog.typeInstead with a host, a bottom sheet and a file. The fields are cast only at
 * click time, so callers must pass objects that match the kind.
 */
package com.zalvetec.sgonline.fragments;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvetec.sgonline.livechat.VoiceNoteDialog;

import java.io.File;

import voicenote.VoiceNoteHost;

/** Click listener that forwards to one of several handlers, chosen by kind. */
public final class SwitchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target, arg, extra;

    public SwitchClickListener(Object target, Object arg, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                AddMoneyFragment.onAppClick((AddMoneyFragment) target, (String) arg, (String) extra, v);
                break;
            default:
                VoiceNoteDialog.typeInstead((VoiceNoteHost) target, (BottomSheetDialog) arg, (File) extra, v);
                break;
        }
    }
}
