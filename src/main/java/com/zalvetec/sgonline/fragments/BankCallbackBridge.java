package com.zalvetec.sgonline.fragments;

/**
 * Sends both request callbacks to static handlers on BankFragment and passes the owner along
 * unchanged.
 */
public final class BankCallbackBridge implements request.ResultListener, request.ErrorListener {
    public final BankFragment owner;

    public BankCallbackBridge(BankFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(request.Result purchase) {
        BankFragment.handleResult(owner, purchase);
    }

    @Override
    public void onError(String message) {
        BankFragment.handleError(owner, message);
    }
}
