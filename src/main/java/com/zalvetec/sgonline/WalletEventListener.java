package com.zalvetec.sgonline;

/** Forwards wallet events to {@link DrawerActivity} or {@link PassbookActivity}, selected by {@code kind}. */
public final class WalletEventListener implements WalletBus.Listener {
    public final int kind;
    /**
     * Kind 0 needs a DrawerActivity and every other kind a PassbookActivity; otherwise each event
     * throws ClassCastException.
     */
    public final ShreeActivity activity;
    public WalletEventListener(ShreeActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onWalletEvent(WalletBus.Event e) {
        switch (kind) {
            case 0: ((DrawerActivity) activity).walletListener.onWalletEvent(e); return;
            default: ((PassbookActivity) activity).walletListener.onWalletEvent(e); return; }
    }
}
