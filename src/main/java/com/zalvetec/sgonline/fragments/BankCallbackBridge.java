package com.zalvetec.sgonline.fragments;

/**
 * Sends both request callbacks to static handlers on BankFragment$3 and passes the owner along
 * unchanged.
 */
public final class BankCallbackBridge implements request.ResultListener, request.ErrorListener {
    public final BankFragment$3 owner;

    public BankCallbackBridge(BankFragment$3 owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(request.Result purchase) {
        BankFragment$3.handleResult(owner, purchase);
    }

    @Override
    public void onError(String message) {
        BankFragment$3.handleError(owner, message);
    }
}
