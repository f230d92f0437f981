/*
 * Starts a system fingerprint scan with this object as its listener and turns the three outcomes
 * into calls on a FingerprintAuthCallback: success becomes onSuccess, while an unrecognised finger
 * and a system error both become onError.
 */
package com.evdelia.applockmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Runs one fingerprint authentication and reports its outcome to a FingerprintAuthCallback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintAuthCallback {
        void onSuccess();

        void onError(String messsage);
    }

    private final FingerprintAuthCallback callback;

    public FingerprintHandler(Context context, FingerprintAuthCallback callback) {
        this.callback = callback;
    }

    /**
     * A null handler makes the system deliver the callbacks below on the main thread's looper.
     */
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        callback.onError(errString.toString());
    }

    /**
     * Raised for a finger that was read but not matched; the scan keeps running, so a later finger
     * can still reach onAuthenticationSucceeded.
     */
    @Override
    public void onAuthenticationFailed() {
        callback.onError("Fingerprint authentication failed.");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onSuccess();
    }
}
