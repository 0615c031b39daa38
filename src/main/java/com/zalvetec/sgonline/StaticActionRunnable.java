package com.zalvetec.sgonline;

/** Runnable for static actions that need no target; {@code kind} selects the action. */
public final class StaticActionRunnable implements Runnable {
    public final int kind;
    public StaticActionRunnable(int kind) { this.kind = kind; }
    /**
     * Holds no target, so every action is static; kinds other than 0 to 2 run
     * ResultDialog.cancelKeep.
     */
    @Override public final void run() {
        switch (kind) {
            case 0: ConfPasswordActivity.ResponseCallback.noop(); return;
            case 1: System.exit(0); return;
            case 2: System.exit(0); return;
            default: ResultDialog.cancelKeep(); return; }
    }
}
