package com.zalvetec.sgonline;

/** Runs one of the deferred {@link SetGamePoint} actions, selected by {@code kind}. */
public final class SetGamePointTask implements Runnable {
    public final int kind;
    public final SetGamePoint point;
    public SetGamePointTask(SetGamePoint point, int kind) { this.kind = kind; this.point = point; }
    /**
     * Any kind other than 0, 1 or 2 falls to the default and opens the add-money screen.
     */
    @Override public final void run() {
        switch (kind) {
            case 0: point.focusFirstEmptyField(); return;
            case 1: point.finish(); return;
            case 2: point.openHistory(); return;
            default: point.openAddMoney(); return; }
    }
}
