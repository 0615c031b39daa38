/*
 * Runnable that calls one OTPActivity method when run, chosen by `kind`: 0 calls
 * backToRegistration, 1 calls backToLogin, and any other value calls resendOtp.
 */
package com.zalvetec.sgonline;

public final class OtpRunnable implements Runnable {
    public final int kind;
    public final OTPActivity target;

    public OtpRunnable(OTPActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                target.backToRegistration();
                return;
            }
            case 1: {
                target.backToLogin();
                return;
            }
            default:
                target.resendOtp();
        }
    }
}
