/*
 * Runs one of eleven unrelated actions, chosen by kind, by casting the single target to the type
 * that action needs, from login navigation and MPIN prompts to clock repaints, confetti and wallet
 * event dispatch.
 */
package com.zalvetec.sgonline;

/** Runnable that calls one of several targets, selected by {@code kind}; {@code target} is cast to the matching type. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public DispatchRunnable(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override public final void run() {
        switch (kind) {
            case 0: ConfPasswordActivity.ResponseCallback.navigateToLogin((ConfPasswordActivity.ResponseCallback) target); return;
            case 1: Login.AuthCallback.promptForMpin((Login.AuthCallback) target); return;
            case 2: Mpin.Sheet.dismissIfShowing((Mpin.Sheet) target); return;
            case 3: SplashActivity.ConfigCallback.proceedIfActive((SplashActivity.ConfigCallback) target); return;
            case 4: UpdateVersionCallback.dismissed((UpdateVersionCallback) target); return;
            case 5: ((BetClock) target).paint(); return;
            case 6: ChartActivity.updateScrollButtons((ChartActivity) target); return;
            case 7: ((ConfettiView) target).start(); return;
            case 8: ((Login) target).forgotMpin(); return;
            case 9: SupportFab.loadConfig((SupportFab) target); return;
            // Kind 10 or more, or a negative kind, treats target as a wallet event; a target of
            // the wrong type for its kind throws ClassCastException.
            default: WalletBus.dispatch((WalletBus.Event) target); return; }
    }
}
